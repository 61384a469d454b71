/*
 * Installs an app by handing it to an external store through a broadcast, then blocks until the
 * outcome is known. install checks once whether any receiver handles the install action, registers
 * InstallReceiver, sends the file path, package name and version code, then waits in
 * waitForResult. The wait ends on a matching result broadcast, when the package shows up as
 * installed, or when time runs out. The receiver and the loop share waiting, installResult,
 * permissionGranted and the pending package and version, which install resets before each attempt.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;

import java.io.IOException;

public class LeStoreAppInstaller implements AppInstaller {

	private Context context;
	/**
	 * Cached result of the receiver lookup; it stays -1 until isStoreAvailable first runs, so the
	 * lookup happens at most once per instance.
	 */
	private int storeState = -1; 	// 1 available, 0 unavailable
	private BroadcastReceiver receiver;

	/**
	 * Set by sendInstallIntent and compared against incoming broadcasts, so results for other
	 * packages or versions are ignored.
	 */
	private String pendingPackageName = null;
	private String pendingVersionCode = null;
	boolean waiting = true;
	boolean permissionGranted = false;
	int installResult = -999;

	public LeStoreAppInstaller(Context context) {
		this.context = context;
		this.receiver = new InstallReceiver();
	}

	@Override
	public int install(String filepath,String packageName,String versionCode) {
		if(TextUtils.isEmpty(filepath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)){
			throw new IllegalArgumentException();
		}
		int result;
		if (!isStoreAvailable()) {
			result = -999;
		} else {
			// Reset before each attempt so leftover values from an earlier call cannot end the new
			// wait early or be returned as its result.
			waiting = true;
			installResult = -999;
			permissionGranted = false;
			// Registered before the broadcast is sent so a quick reply is not missed; receivers
			// registered without a handler get broadcasts on the main thread, so this blocking
			// call must not run there.
			registerReceiver();

			sendInstallIntent(filepath, packageName, versionCode);

			result = waitForResult();

			// Unregistered only after the wait, so broadcasts can arrive for the whole waiting
			// period.
			unregisterReceiver();
		}

		return result;
	}

	private boolean isStoreAvailable() {
		boolean isAvailable = false;
		if (-1 == storeState) {
			isAvailable = LocalAppUtils.hasReceiver(context, "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL");
			storeState = isAvailable ? 1 : 0;
		} else {
			isAvailable = (storeState == 1) ? true : false;
		}
		return isAvailable;
	}

	private void sendInstallIntent(String filepath,String packageName,String versionCode) {
		pendingPackageName = packageName;
		pendingVersionCode = versionCode;

		Intent installIntent = new Intent("com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL");
		installIntent.putExtra("filepath", filepath);
		installIntent.putExtra("packagename", packageName);
		installIntent.putExtra("versioncode", versionCode);
		context.sendBroadcast(installIntent);
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED");
		intentFilter.addAction("com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_FAIL");
		intentFilter.addAction("com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_PERMISSION");
		context.registerReceiver(receiver, intentFilter);
	}

	private void unregisterReceiver() {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// In case unregisterReceiver not yet register receiver, it will cause IllegalArgumentException error.
			e.printStackTrace();
		}
	}

	private int waitForResult() {
		int i=0;
		// Each pass sleeps 100 ms and polls the package manager; the loop stops after 600 passes
		// (about 60 s), or once i reaches 60 (about 6 s) if no permission-granted broadcast has
		// arrived yet.
		while (waiting && i++<600 && !(i>=60 && !permissionGranted)) {
			try {
				Thread.sleep(100);
				boolean bInstalled = LocalAppUtils.isPackageInstalled(context, pendingPackageName, pendingVersionCode);
				if (bInstalled) {
					// Polling catches a finished install even if the store's result broadcast
					// never arrives.
					installResult =  1;
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Log.i("DEBUG_TAG", "LeStore status bLeStorePermissionGranted:" + permissionGranted);
		return installResult;
	}

	private void onInstallResult(int result, String packageName,String versionCode) {
		if(packageName.equals(pendingPackageName) && versionCode.equals(pendingVersionCode)){
			waiting = false;
			installResult = result;
		}
	}

	private void setPermissionGranted(boolean granted) {
		permissionGranted = granted;
	}

	private class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				String intentAction = intent.getAction();
				String packageName = intent.getStringExtra("packagename");
				String versionCode = intent.getStringExtra("versioncode");
				Log.d("AppInstaller", " ########LeStoreAppInstallerBrodcastReceiver, action:" + intentAction+",packageName:"+packageName+",versionCode:"+versionCode);
				if ("com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_PERMISSION".equals(intentAction)) {
					int permission = intent.getIntExtra("permission", -1);
					// Only 0 counts as granted; a missing extra reads as -1 and so denies.
					setPermissionGranted(permission == 0 ? true : false);
				} else {
					int resultCode = intent.getIntExtra("resultcode", -999);
					// Results without both identifiers are dropped because they cannot be matched
					// to the pending install.
					if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(versionCode)){
						onInstallResult(resultCode,packageName,versionCode);
					}
				}
			}
		}
	}

	@Override
	public boolean uninstall(String packageName) throws IOException {
		return false;
	}

	
}
