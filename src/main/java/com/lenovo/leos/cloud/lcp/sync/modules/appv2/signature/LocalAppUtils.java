/*
 * Helpers for installed apps and for APK files kept by the sync module. getLocalAppInfo returns
 * app info for a package, giving copies from a cache of weak references and falling back to the
 * PackageManager. findApkFile looks for an APK of an exact byte size, first under the device data
 * directory and then on each storage that ExternalStorage.FstabReader lists. Other methods tell
 * system apps apart and check whether a package or a broadcast receiver is present.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalAppUtils {
	private static final String TAG = "LocalAppUtils";
    /**
     * Maps a package name to a weakly held LocalAppInfo. An entry whose object has been collected,
     * or whose size is 0, is removed at its next lookup.
     */
    private static Map<String, WeakReference<LocalAppInfo>> appInfoCache = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();

    public static String getDensity() {
    	return density;
    }
    
    /**
     * Nothing in this class assigns density again, so getDensity returns "mdpi".
     */
    private static String density = "mdpi";

    private static boolean loaded = false;

    /**
     * Deletes only an existing regular file. A null, missing or directory argument does nothing,
     * and the result of delete is ignored.
     */
    public static void deleteApkFile(File appFile) {
        if (appFile != null) {
            if (appFile.exists() && appFile.isFile()) {
                appFile.delete();
            }
        }
    }

    private LocalAppUtils() {
    }

    private static int iconWidth = 48;

    private static int iconHeight = 48;

    /**
     * Locale("en", "US") gives "en-US", and Locale("fr") with no country gives "fr".
     */
    public static String toLocaleTag(Locale locale) {
        String tag = locale.getLanguage();
        String country = locale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            tag = tag + '-' + country;
        }
        return tag;
    }

    private static void cacheAppInfo(String pName, LocalAppInfo ai) {
        appInfoCache.put(pName, new WeakReference<LocalAppInfo>(ai));
    }

    /**
     * Counts as a system app when the FLAG_SYSTEM bit is set, when the public source path starts
     * with /system, or when isIgnoredApk matches that path. A null path only makes the last two
     * checks false.
     */
    public static boolean isSystemApp(ApplicationInfo appInfo) {
        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        } else {
            if (appInfo.publicSourceDir != null && appInfo.publicSourceDir.startsWith("/system")) {
                return true;
            }
            String apkFilePath = appInfo.publicSourceDir;
            if (isIgnoredApk(apkFilePath)) {
                return true;
            }
        }
        return false;
    }

    /*
     * apk under a '/vendor' dir is ignored if a matching .odex file exists
     */
    public static boolean isIgnoredApk(String apkFilePath) {
    	// The text after the last dot is replaced by .odex, so /vendor/app/Foo.apk gives
    	// /vendor/app/Foo.odex. A path with no dot, or with its dot at index 0, yields no .odex
    	// path and is not ignored.
    	boolean isIgnored = false;
    	
        if (!TextUtils.isEmpty(apkFilePath)) {
            if (apkFilePath.contains("/vendor")) {
            	String odexPath = null;
				int iExtPoint = apkFilePath.lastIndexOf(".");
				if(-1 != iExtPoint) {
					odexPath = apkFilePath.substring(0, iExtPoint);
				}
        		if(!TextUtils.isEmpty(odexPath)) {
					odexPath = odexPath + ".odex";
					File odexFile = new File(odexPath);
					if(null != odexFile && true == odexFile.exists()) {
						Log.d("backup_adana", "odexPath ok");
						isIgnored = true;
					}
				}
        		

            }
        }
        return isIgnored;
    }

    /**
     * A usable cached entry comes back wrapped in a new LocalAppInfo built from it, not as the
     * cached object itself. On a miss the info is loaded, cached and returned. The result is null
     * when context is null or the package is not found.
     */
    public static LocalAppInfo getLocalAppInfo(Context context, String pName) {
        if (appInfoCache.containsKey(pName)) {
            WeakReference<LocalAppInfo> cachedRef = appInfoCache.get(pName);
            if (cachedRef != null) {
                LocalAppInfo cachedInfo = cachedRef.get();
                if (cachedInfo != null && !isSizeZero(cachedInfo)) {
                    return new LocalAppInfo(cachedInfo);
                } else {
                    appInfoCache.remove(pName);
                }

            } else {
                appInfoCache.remove(pName);
            }
        }
        if (context != null) {
            final LocalAppInfo ai = loadAppInfo(context, pName);
            if (ai != null) {
                cacheAppInfo(pName, ai);
                // The returned object is the same one placed in the cache, so its data size is 0
                // there too.
                ai.setAppDataSize(0l);
                return ai;
            }
        }
        return null;
    }

    public static boolean isSizeZero(LocalAppInfo info) {
        return info.getSize() == 0;
    }

    /**
     * An unknown package gives null instead of an exception.
     */
    public static LocalAppInfo loadAppInfo(Context context, String packageName) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            final LocalAppInfo appInfo1 = LocalAppInfo.createAppInfo(context, appInfo);
            return appInfo1;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Looks for "<packageName>.apk" under CLOUD_APPS_PATH with exactly appSize bytes, so
     * com.example.app with 1024 means a file com.example.app.apk of length 1024.
     */
    public static File getCloudApkFile(String packageName, long appSize) {
        String apkName = packageName + ".apk";
        String apkPath = CLOUD_APPS_PATH;
        return findApkFile(apkPath, apkName, appSize);
    }
    /**
     * A relative path, resolved against the device data directory and against each storage root.
     */
    private static final String CLOUD_APPS_PATH = "data/com.lenovo.leos.cloud.sync/apps";

    /**
     * The storages are searched when the data-directory search gives null or an empty file, and
     * that result is passed on as their fallback. So null comes back when no file of the exact
     * size exists anywhere. With appSize 0, an empty data-directory file can come back.
     */
    public static File findApkFile(String apkDirPath, String apkName, long appSize) {
        File myFile = findApkInDataDir(apkDirPath, apkName, appSize);
        if (myFile == null || !myFile.exists() || myFile.length() == 0) {
            myFile = findApkInStorages(apkDirPath, apkName, appSize, myFile);
        }
        return myFile;
    }

    /**
     * A file of any other size counts as not found.
     */
    private static File findApkInDataDir(String apkDirPath, String apkName, long appSize) {
        File fileDir = getDataSubDir(apkDirPath);
        if (fileDir.exists()) {
            File myFile = new File(fileDir, apkName);
            if (myFile.exists()) {
            	if(myFile.length()==appSize){
            		return myFile;
            	}
            }
        }
        return null;
    }

    /**
     * @param apkDirPath 安装包在存储卡上的相对路径
     * @param apkName    安装包的名称
     * @param appSize    安装包的大小
     * @param myFile     未找到大小一致的安装包时返回的默认文件
     * @return 找到的安装包，否则为 myFile
     */
    public static File findApkInStorages(String apkDirPath, String apkName, long appSize, File myFile) {
        // Storages are tried in the order loadStorages lists them, and the first file with exactly
        // appSize bytes wins. A null or empty list returns myFile.
        ExternalStorage.FstabReader fsReader = new ExternalStorage.FstabReader();
    	//动态获取外置卡和内置卡路径
        List<ExternalStorage.StorageInfo> storageInfoList = fsReader.loadStorages();
        if (storageInfoList != null && storageInfoList.size() > 0) {
            for (ExternalStorage.StorageInfo row : storageInfoList) {
            	//row.path为sdcard路径
            	//判断sdcard存放程序根路径是否存在
                File dirFile = new File(row.path, apkDirPath);
                if (dirFile.exists()) {
                    File file = new File(dirFile, apkName);
                    if (file.exists()) {
                        //判断文件大小
                        if (file.length() == appSize) {
                            return file;
                        }
                    }

                }
            }
        }
        return myFile;
    }

    public static File getDataSubDir(String subPath) {
        return new File(Environment.getDataDirectory(), subPath);
    }

    /*
     * 判断是否有广播接收者
     */
    public static boolean hasReceiver(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfos = null;
        if (packageManager != null) {
            resolveInfos = packageManager.queryBroadcastReceivers(intent, 1);
        }
        // A null PackageManager and an empty result both give false.
        if (resolveInfos == null || resolveInfos.size() <= 0) {
            return false;
        }
        return true;
    }

    public static File getApkFile(CloudAppInfo appItem) {
    	// The version's size is used as the expected APK length, so a local copy of any other size
    	// is not found.
    	return getCloudApkFile(appItem.getPackageName(), appItem.getVersion().getSize());
    }
    
    /**
     * version is compared with the installed versionCode as a decimal string, so "42" matches
     * versionCode 42 but "v42" never does. A null version skips the check, and a missing package
     * gives false.
     */
    public static boolean isPackageInstalled(Context ctx, String pkg, String version) {
    	boolean installed = false;
    	try {
    		PackageManager pm = ctx.getPackageManager();
    		if (pm != null) {
    			PackageInfo pi = pm.getPackageInfo(pkg, 0);
    			if (pi != null) {
    				if (version != null) {
    					if (String.valueOf(pi.versionCode).equals(version)) {
    						//Equal Version
    						installed = true;
    					}
    				} else { //No Version check
    					installed = true;
    				}
    			}
    		}
    	} catch (PackageManager.NameNotFoundException e) {
    		//Not Installed
    		Log.d(TAG, "APP not installed");
    	}
    	return installed;
    }
}
