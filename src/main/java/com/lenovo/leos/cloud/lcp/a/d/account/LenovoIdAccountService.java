/*
 * Implements AccountService by delegating each call to LenovoIDApi or ServerAddressManager, using
 * the application context taken from ContextUtil at construction. The constructor initialises
 * LenovoIDApi and registers a logout listener, so an instance must exist before logout broadcasts
 * are sent.
 */
package com.lenovo.leos.cloud.lcp.a.d.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.lsf.lds.ServerAddressManager;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnLogoutFinishListener;

import java.util.Locale;

public class LenovoIdAccountService implements AccountService {
	
	/**
	 * Registered with LenovoIDApi in the constructor; when a logout completes it forwards to
	 * broadcastLogout.
	 */
	private OnLogoutFinishListener logoutListener = new OnLogoutFinishListener() {
		@Override
		public void onLogoutFinish() {
			broadcastLogout();
		}
	};
	
	private Context context;

	public LenovoIdAccountService() {
		context = ContextUtil.getContext();
		LenovoIDApi.init(context, null, null);
		LenovoIDApi.setLogoutFinishListener(logoutListener);
	}

	@Override
    public String[] getServerAddresses(String sid) {
	    return ServerAddressManager.getServerAddresses(context, sid);
    }
	
	@Override
	public String[] getServerAddresses(String sid, Locale locale) {
	    return ServerAddressManager.getServerAddresses(context, sid, locale);
    }
	
	@Override
	public String getRegistLocation(String st, String rid) {
		return LenovoIDApi.getRegistLogcation(context, st, rid);
	}

	@Override
	public void showAccountPage(Activity activity, String contactRid) {
		LenovoIDApi.showAccountPage(activity, contactRid);
	}

	@Override
	public String getStData(Context context, String reamId, boolean fromServer) {
		return LenovoIDApi.getStData(context, reamId, fromServer);
	}

	@Override
	public String getDeviceId(Context ctx) {
		// Uses the context captured in the constructor; the ctx argument is not read.
		return LenovoIDApi.getDeviceId(context);
	}
	
	@Override
	public String getUserName(Context context) {
		return LenovoIDApi.getUserName(context);
	}
	
	@Override
	public int getLoginStatus(Context context) {
		LOGIN_STATUS status = LenovoIDApi.getStatus(context);
		// Collapses the library status to two codes: ONLINE gives 2, and any other status,
		// including null, gives 1.
		return (LOGIN_STATUS.ONLINE == status) ? 2 : 1;
	}

	@Override
	public String getUserId(Context context) {
		return LenovoIDApi.getUserId(context);
	}
	
	private void broadcastLogout() {
	    try {
	        String pkgname = ContextUtil.getContext().getPackageName();
	        // The action is prefixed with the package name, so receivers must register for this
	        // exact package-prefixed action string.
	        Intent loginAction = new Intent(pkgname + ".android.intent.action.LENOVOUSER_STATUS");
	        ContextUtil.getContext().sendBroadcast(loginAction);
	    } catch (Exception e) {
	        // Errors are printed and swallowed, so a broadcast failure never propagates back into
	        // the logout callback.
	        e.printStackTrace();
	    }
	}
}
