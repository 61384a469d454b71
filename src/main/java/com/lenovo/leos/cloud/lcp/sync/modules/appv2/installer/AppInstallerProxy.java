/*
 * Installs or uninstalls an APK by trying a chain of strategies in a fixed order until one reports
 * success. install reads the archive's package name and version code and loosens file modes for
 * files under the data directory. It then hands off to a synchronized fallback routine. That
 * routine first reuses the last strategy created, then tries the permission-based silent
 * installer, the root installer and finally the broadcast-based store installer. The one created
 * last is kept in a shared field. Uninstall follows the same order but stops before the store
 * step.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class AppInstallerProxy {

	/**
	 * Holds the most recently created strategy, which is tried first on the next call; it is
	 * replaced each time a fallback is tried, even when that fallback fails.
	 */
	private AppInstaller installer = null;

	/**
	 * 静默安装APK
	 */
	public int install(Context context, File apkfile) {
		String apkfilepath = apkfile.getPath();
		// The archive is parsed without installing it; a null result means the file could not be
		// read as a package, which is reported as 4.
		PackageInfo mPkgInfo = context.getPackageManager().getPackageArchiveInfo(apkfilepath, PackageManager.GET_ACTIVITIES);
		if (mPkgInfo != null) {
			String packageName = mPkgInfo.packageName;
			String versionCode = String.valueOf(mPkgInfo.versionCode);
			// File modes are adjusted before any strategy runs so the file can be read by the
			// installing process; chmodApk changes nothing for paths outside the data directory.
			chmodApk(apkfile);
			return installWithFallback(context, apkfilepath, packageName, versionCode);
		}
		return 4;
	}

	private synchronized int installWithFallback(Context context, String apkfilepath, String packageName, String versionCode) {
		LogUtil2.logInfoWithTag("AppInstallerProxy", apkfilepath + "," + packageName + "," + versionCode);
		// -999 is returned unchanged when no strategy was cached and none of the environment
		// checks below pass.
		int result = -999;
		if (installer != null) {
			result = installer.install(apkfilepath, packageName, versionCode);
		}
		LogUtil2.logInfoWithTag("AppInstallerProxy", "appInstaller install result:" + result);
		// Only 1 counts as success; any other code moves on to the next strategy.
		if (1 == result) {
			return result;
		}

		boolean bPermission = hasInstallPermission(context);
		if (bPermission) {
			LogUtil2.logInfoWithTag("AppInstallerProxy", "LeSyncSlientAppInstaller create");
			installer = new SilentAppInstaller(context);
			result = installer.install(apkfilepath, packageName, versionCode);
			LogUtil2.logInfoWithTag("AppInstallerProxy", "LeSyncSlientAppInstaller install result:" + result);
			if (result == 1) {
				return result;
			}
		}

		boolean bHasRoot = RootUtils.getInstance().isRooted();
		if (bHasRoot) {
			LogUtil2.logInfoWithTag("AppInstallerProxy", "LeSyncRootAppInstaller create");
			installer = new RootAppInstaller(context);
			result = installer.install(apkfilepath, packageName, versionCode);
			LogUtil2.logInfoWithTag("AppInstallerProxy", "LeSyncRootAppInstaller install result:" + result);
			if (result == 1) {
				return result;
			}
		}

		// The store installer is the last resort, so its result is returned whether or not it
		// succeeded.
		boolean bStore = isLeStoreAvailable(context);
		if (bStore) {
			LogUtil2.logInfoWithTag("AppInstallerProxy", "LeStoreAppInstaller create");
			installer = new LeStoreAppInstaller(context);
			result = installer.install(apkfilepath, packageName, versionCode);
			LogUtil2.logInfoWithTag("AppInstallerProxy", "LeStoreAppInstaller install result:" + result);
		}
		return result;
	}

	private boolean isLeStoreAvailable(Context context) {
		return LocalAppUtils.hasReceiver(context, "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL");
	}

	private boolean hasInstallPermission(Context context) {
		int state = context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES");
		return state == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 静默卸载
	 */
	public synchronized boolean uninstall(Context context, String packageName) throws IOException {
		boolean result = false;
		if (installer != null) {
			result = installer.uninstall(packageName);
		}
		// Fallbacks run only when there was no cached strategy or it returned false; there is no
		// store step, and LeStoreAppInstaller's uninstall always returns false anyway.
		if (!result) {
			boolean bPermission = hasInstallPermission(context);
			if (bPermission) {
				installer = new SilentAppInstaller(context);
				result = installer.uninstall(packageName);
				LogUtil2.logInfoWithTag("AppInstallerProxy", "LeSyncSlientAppInstaller unInstall result:" + result);
				if (result) {
					return result;
				}
			}

			boolean bHasRoot = RootUtils.getInstance().isRooted();
			if (bHasRoot) {
				LogUtil2.logInfoWithTag("AppInstallerProxy", "LeSyncRootAppInstaller create");
				installer = new RootAppInstaller(context);
				result = installer.uninstall(packageName);
				LogUtil2.logInfoWithTag("AppInstallerProxy", "LeSyncRootAppInstaller Uninstall result:" + result);
				if (result) {
					return result;
				}
			}
		}
		return result;
	}

	public static void chmodApk(File file){
		String apkPath = file.getPath();
		// Only files under the data directory get new modes: the parent directory becomes 705 and
		// the file 604, so other users can traverse the directory and read the file.
		if(apkPath.startsWith(Environment.getDataDirectory().toString()))
		{
			runCommand("chmod", "705",file.getParent());
			runCommand("chmod","604",file.toString());
		}
	}

	/**
	 * Runs the argument array directly as a process, without a shell, and joins its stdout lines
	 * with no separator. It returns the trimmed text. On IOException it logs and returns whatever
	 * was collected, possibly an empty string.
	 */
	private static String runCommand(String... commands) {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader br = null;
		Runtime aRuntime = Runtime.getRuntime();
		try {
			Process process = aRuntime.exec(commands);
			InputStream inputStream = process.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, Charset.defaultCharset());
			br = new BufferedReader(inputStreamReader);
			String line;
			while ((line = br.readLine()) != null) {
				stringBuilder.append(line);
			}
			br.close();
		} catch (IOException e) {
			Log.w("SerialUtil", "IOException", e);

		}
		return stringBuilder.toString().trim();
	}


}
