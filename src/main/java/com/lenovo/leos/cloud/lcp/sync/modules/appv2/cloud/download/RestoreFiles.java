package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.download;

import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.AppDataBackup;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.StoragePaths;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ModuleDirs;

import java.io.File;
import java.io.IOException;

/**
 * Where a restore keeps the downloaded apk and data archive, and how the archive goes into the
 * installed app (root only).
 */
public final class RestoreFiles {

	private static AppDataBackup files() {
		return new AppDataBackup(StoragePaths.getDefaultPath());
	}

	public static File getApkTempFile(String packageName) {
		return files().getApkFile(packageName);
	}

	/** The archive where AppDataBackup's restore looks for it. */
	public static File getDataTempFile(String packageName) {
		return files().getTarFile(packageName);
	}

	/** Where an archive waits when it could not go into the app. */
	public static File getDataTargetFile(AppInfo app) {
		File dir = new File(ModuleDirs.getModuleDir("app") + "data");
		dir.mkdirs();
		return new File(dir, app.getPackageName() + ".tar.gz");
	}

	/** Whether the app's data folder belongs to uid; false when the root shell can't tell. */
	public static boolean isDataOwnedByUid(String packageName, int uid) throws IOException {
		String dir = "/data/data/" + packageName;
		return RootUtils.getInstance().runCommand("[ \"$(stat -c %u " + dir + ")\" = \"" + uid + "\" ]");
	}

	/** Puts the archive in place and extracts it into the installed app's data folder. */
	public static void moveDataFile(AppInfo app, File temp) throws IOException {
		AppDataBackup files = files();
		File tar = files.getTarFile(app.getPackageName());
		if (!temp.equals(tar) && !temp.renameTo(tar)) {
			throw new IOException("cannot move " + temp);
		}
		int uid;
		try {
			uid = ContextUtil.getContext().getPackageManager().getApplicationInfo(app.getPackageName(), 0).uid;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IOException(e);
		}
		if (!files.restoreApp(app.getPackageName(), uid)) {
			throw new IOException("data restore failed for " + app.getPackageName());
		}
	}
}
