package com.lenovo.RPSFeedback.sdk.model.local;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The system and app version a message comes from.
 */
public class SoftEnvironment {
	String osVersion;
	String packageName;
	String versionName;
	int versionCode;

	public SoftEnvironment(Context context) {
		osVersion = Build.VERSION.RELEASE;
		packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = -1;
		}
	}
}
