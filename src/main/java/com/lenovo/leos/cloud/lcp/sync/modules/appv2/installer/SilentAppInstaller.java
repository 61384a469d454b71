/*
 * Installs an app silently through SilentInstallerBridge when the app holds INSTALL_PACKAGES,
 * blocking until the bridge reports back. install checks the permission, attaches a fresh
 * InstallObserver to the bridge, starts the install, then sleeps in 100 ms steps until the
 * observer clears waiting or about 60 s pass. The observer and the loop share waiting and
 * installResult; uninstall delegates to the same lazily created bridge.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.observer.SilentInstallerBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.Observable;
import java.util.Observer;

public class SilentAppInstaller implements AppInstaller {

	private SilentInstallerBridge installer;
	boolean waiting = true;
	int installResult = -999;
	private Context context;

	public SilentAppInstaller(Context context) {
		this.context = context;
	}

	@Override
	public int install(String filepath,String packageName,String versionCode) {

		int result;

		try {
			// Empty arguments throw inside the try, so the caller gets 6 rather than an exception,
			// as with any other failure here.
			if(TextUtils.isEmpty(filepath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)){
				throw new IllegalArgumentException();
			}

			if (!hasInstallPermission()) {
				result = -999;
			} else {
				waiting = true;
				installResult = -999;
				startInstall(filepath, packageName);

				result = waitForResult();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = 6;
		}

		return result;
	}

	private void startInstall(String filepath, String packageName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (installer == null) {
			installer = new SilentInstallerBridge(context);
		}

		// Removing earlier observers keeps callbacks attached by previous calls from also writing
		// into the shared result.
		installer.deleteObservers();
		installer.addObserver(new InstallObserver());
		installer.install(filepath,packageName);
	}

	private boolean hasInstallPermission() {
		boolean result;
		int state = context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES");
		result = (state == PackageManager.PERMISSION_GRANTED);

		return result;
	}

	private int waitForResult() {
		int i = 0;
		// There is no polling here; only the observer's callback ends the wait early, otherwise
		// -999 is returned after 600 passes.
		while (waiting && i++<600) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return installResult;
	}

	private void onInstallResult(int result) {
		waiting = false;
		installResult = result;
	}

	private class InstallObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof Bundle) {
				Bundle responseBundle = (Bundle) data;
				// A bundle without resultCode still ends the wait, with -999 as the result.
				int returnCode = responseBundle.getInt("resultCode", -999);
				onInstallResult(returnCode);
			}
		}
	}

	@Override
	public boolean uninstall(String packageName){
		if (installer == null) {
			installer = new SilentInstallerBridge(context);
		}

		return installer.uninstall(packageName);
	}


}
