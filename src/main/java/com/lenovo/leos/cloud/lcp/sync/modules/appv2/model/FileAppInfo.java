/*
 * Describes an installed app whose recorded APK path is not a usable file. It searches that path's
 * directory for a sibling whose archive declares the same package. The constructor runs the search
 * after the base class setup and throws IOException when nothing matches;
 * LocalAppInfo.createAppInfo catches that and falls back. On success, the found archive supplies
 * packageInfo and applicationInfo, and getSize reports the found file's length.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileAppInfo extends LocalAppInfo implements FileFilter {


	private String fileNamePrefix;
	private File apkFile;
	private static final Pattern namePattern;

	static {
		namePattern = Pattern.compile("([a-zA-Z0-9_\\.]+)");
	}

	public FileAppInfo(Context context, ApplicationInfo mApplicationInfo) throws IOException {
		super(context, mApplicationInfo);
		locateApk(context);
	}

	void locateApk(Context context) throws IOException {
		File f = new File(applicationInfo.publicSourceDir);
		File dir = f.getParentFile();
		Matcher m = namePattern.matcher(f.getName());
		// The prefix is the leading run of letters, digits, underscores and dots, so
		// "com.example.app-1.apk" yields "com.example.app". accept then keeps only files whose
		// names start with it.
		if (m.find() && m.groupCount() > 0) {
			fileNamePrefix = m.group(1);
		}
		Log.d("FileAppInfo", "Found file name = " + fileNamePrefix);
		File[] files = dir.listFiles(this);
		PackageManager manager = context.getPackageManager();
		String packageName = applicationInfo.packageName;
		if (files != null) {
			// Only a match whose archive holds this app's package is used.
			for (File candidate : files) {
				PackageInfo info = manager.getPackageArchiveInfo(candidate.getPath(), PackageManager.GET_ACTIVITIES);
				if (info != null && packageName != null && packageName.equals(info.packageName)) {
					apkFile = candidate;
					packageInfo = info;
					break;
				}
			}
		}
		if (apkFile != null) {
			// Adopting the archive's ApplicationInfo together with its PackageInfo means version
			// code and name come from the found file.
			applicationInfo = packageInfo.applicationInfo;
			if (f.exists()) {
				// The size field is set from the original path only if that path exists; getSize
				// ignores this field and reads the found file.
				size = f.length();
			}
		} else {
			throw new IOException("Not found " + fileNamePrefix + " apk file!");
		}
	}

	@Override
	public boolean accept(File pathname) {
		String name = pathname.getName();
		return name != null && name.startsWith(fileNamePrefix);
	}

	@Override
	public long getSize() {
		return apkFile.length();
	}

	@Override
	public File getApkFile() {
		return apkFile;
	}
}
