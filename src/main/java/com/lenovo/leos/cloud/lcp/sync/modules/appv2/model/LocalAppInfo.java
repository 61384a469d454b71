/*
 * Describes an app installed on the device, built from the platform's ApplicationInfo, with its
 * label, APK size, PackageInfo and an MD5 of its signing key. createAppInfo picks this class when
 * the recorded APK path is a non-empty file; otherwise it tries FileAppInfo and falls back here if
 * that search throws. The signature MD5 is cached per package in a static table shared by all
 * instances, so it is normally computed once per package per process. Instances carry platform
 * objects, status, name, signature hash, data sizes and data directories through a Parcel, and
 * toJson sends package name, version code and signature hash.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.StringUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.ApkSignature;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.HexUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.PackageSignatures;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAppInfo extends AppInfo implements Parcelable {
	protected PackageInfo packageInfo;
	protected Resources resources;
    private String signatureMd5;
    private String dataDir;
    private String excludeDataDir;
	/**
	 * Hashtable is synchronized, so constructors on different threads can share it. Entries are
	 * never removed, and md5Of returns "" rather than null, which Hashtable would reject.
	 */
	private static Map<String, String> signatureCache = new Hashtable<String, String>();

	/**
	 * createFromParcel delegates to the Parcel constructor, and newArray delegates to createArray.
	 */
	public static final Parcelable.Creator<LocalAppInfo> CREATOR = new Parcelable.Creator() {
		public LocalAppInfo createFromParcel(Parcel parcel) {
			return readFromParcel(parcel);
		}

		public Object[] newArray(int size) {
			return createArray(size);
		}

		public LocalAppInfo[] createArray(int size) {
			return new LocalAppInfo[size];
		}

		public LocalAppInfo readFromParcel(Parcel src) {
			return new LocalAppInfo(src);
		}
	};

	/**
	 * Copies only the name, platform objects, signature hash and data directories. Status, sizes
	 * and every other field stay at their defaults.
	 */
	public LocalAppInfo(LocalAppInfo appInfo) {
		this.appName = StringUtils.normalize(appInfo.getAppName());
		this.applicationInfo = appInfo.getApplicationInfo();
		this.packageInfo = appInfo.getPackageInfo();
		this.signatureMd5 = appInfo.getSignatureMd5();
        this.dataDir =appInfo.getDataDir();
        this.excludeDataDir=appInfo.getExcludeDataDir();
	}

	public LocalAppInfo() {
	}

	public static boolean hasApkFile(ApplicationInfo applicationInfo) {
		File f = new File(applicationInfo.publicSourceDir);
		// A missing path, a directory, or a zero-length file all count as having no APK.
		return f.isFile() && f.length() > 0;
	}

	public static LocalAppInfo createAppInfo(Context context, ApplicationInfo mApplicationInfo) {
		LocalAppInfo appInfo;
		if (hasApkFile(mApplicationInfo)) {
			appInfo = new LocalAppInfo(context, mApplicationInfo);
		} else {
			try {
				appInfo = new FileAppInfo(context, mApplicationInfo);
			} catch (IOException e) {
				e.printStackTrace();
				appInfo = new LocalAppInfo(context, mApplicationInfo);
			}
		}
		return appInfo;
	}

	public LocalAppInfo(Context context, ApplicationInfo mApplicationInfo) {
		applicationInfo = mApplicationInfo;
		PackageManager packageManager = context.getPackageManager();
		appName = StringUtils.normalize((String) packageManager.getApplicationLabel(applicationInfo));

		File file = new File(applicationInfo.publicSourceDir);
		if (file.exists()) {
			size = file.length();
		}

		// An exception in the signature step also skips the PackageInfo lookup, leaving
		// packageInfo null, so getVersionCode returns 0 and getVersionName returns "".
		try {
			signatureMd5 = loadSignatureMd5(context, packageManager);
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
		}catch (Exception e){
		    LogUtil2.logWarning(e);
        }
	}

	private String loadSignatureMd5(Context context, PackageManager packageManager) {
		String signatureMd5 = signatureCache.get(applicationInfo.packageName);
		// An empty cached value counts as a miss, so a package whose key could not be read is
		// recomputed on every construction.
		if (TextUtils.isEmpty(signatureMd5)) {
			signatureMd5 = computeSignatureMd5(context, packageManager);
			signatureCache.put(applicationInfo.packageName, signatureMd5);
		}
		return signatureMd5;
	}

	private String computeSignatureMd5(Context context, PackageManager packageManager) {
        String pk = null;
        Signature[] signs= PackageSignatures.getSignatures(context, getPackageName());
        // with several signers the key is taken from the APK file itself
        if(signs!=null && signs.length>1){
            pk = ApkSignature.getSignature(applicationInfo.publicSourceDir);
        }else{
            // The single-signer key comes from the installed package's certificates. A failure is
            // logged and leaves pk null, which md5Of turns into "".
            try {
                pk = PackageSignatures.getSignatureKey(context,getPackageName());
            }catch (Exception e){
                LogUtil2.logWarning(e);
            }
        }
		return md5Of(pk);
	}
	
	public String getDataDir() {
		return dataDir;
	}

	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

    public String getExcludeDataDir() {
        return excludeDataDir;
    }

    public void setExcludeDataDir(String excludeDataDir) {
        this.excludeDataDir = excludeDataDir;
    }

	public String getPackageName() {
		// Uses the platform object's package name, and falls back to the base field only when
		// applicationInfo is null.
		return applicationInfo != null ? applicationInfo.packageName : super.getPackageName();
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	@Override
	public String getVersionName() {
		String result = getPackageInfo()==null?"":getPackageInfo().versionName;
		return result==null?"":result;
	}

	@Override
	public int getVersionCode() {
		return getPackageInfo()==null?0:getPackageInfo().versionCode;
	}
	
	/**
	 * Reads the current file length on each call, returning 0 when there is no applicationInfo or
	 * no file at the path.
	 */
	public long getSize() {
		long length = 0L;
		if (applicationInfo != null) {
			File file = new File(applicationInfo.publicSourceDir);
			if (file.exists()) {
				length = file.length();
			}
		}
		return length;
	}
	
	public String getSignatureMd5() {
		return signatureMd5;
	}
	
	/**
	 * Hashes the key string's bytes in the default charset. Null or empty input, or no MD5
	 * provider, yields "" instead of a hash.
	 */
	private String md5Of(String str) {
		String result = "";
		if (TextUtils.isEmpty(str)) {
			return result;
		}
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		md5.update(str.getBytes());
		result = HexUtils.toHex(md5.digest());
		return result;
	}

	public JSONObject toJson() {
		JSONObject bean = new JSONObject();
		try {
			bean.put("pn", getPackageName());
			bean.put("vc", getVersionCode());
			bean.put("pk", getSignatureMd5());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	public File getApkFile() {
		File file = null;
		if (applicationInfo != null) {
			file = new File(applicationInfo.publicSourceDir);
		}
		return file;
	}

	public boolean isSupported() {
		return LocalAppUtils.isSystemApp(applicationInfo);
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The read order must mirror writeToParcel. Size, flags and resources are not parcelled, and
	 * getSize recomputes the size from applicationInfo's path.
	 */
	public LocalAppInfo(Parcel parcel) {
		ClassLoader classLoader = Version.class.getClassLoader();
		applicationInfo = parcel.readParcelable(classLoader);
		packageInfo = parcel.readParcelable(classLoader);
		appStatus = (AppStatus) parcel.readSerializable();
		appName = parcel.readString();
		signatureMd5 = parcel.readString();
		appDataSize = parcel.readLong();
		zippedAppDataSize = parcel.readLong();
		dataDir = parcel.readString();
		excludeDataDir = parcel.readString();
	}

	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeParcelable(applicationInfo, 0);
		parcel.writeParcelable(packageInfo, 1);
		parcel.writeSerializable(appStatus);
		parcel.writeString(appName);
		parcel.writeString(signatureMd5);
		// Null sizes are written as 0, so they read back as 0 and not null.
		parcel.writeLong(appDataSize == null ? 0 : appDataSize);
		parcel.writeLong(zippedAppDataSize == null ? 0 : zippedAppDataSize);
		parcel.writeString(dataDir);
		parcel.writeString(excludeDataDir);
	}

	@Override
	public String toString() {
		return "LocalAppInfo [mAppInfo=" + applicationInfo + ", packageInfo=" + packageInfo + ", res=" + resources
				+ "]";
	}
}
