/*
 * Declares the account operations the rest of the program depends on, covering server address
 * lookup, login state and identity queries, so callers need not know which account provider
 * answers them.
 */
package com.lenovo.leos.cloud.lcp.a.d.account;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

public interface AccountService {
	
	public String[] getServerAddresses(String sid);
	
	public String[] getServerAddresses(String sid, Locale locale);
	
	public String getRegistLocation(String st, String rid);
    
    public void showAccountPage(Activity activity, String contactRid);
	
	public String getStData(Context context, String reamId, boolean fromServer);
	
	public String getDeviceId(Context ctx);
	
	public String getUserName(Context context);
	
	public int getLoginStatus(Context context);

	public String getUserId(Context context);

}
