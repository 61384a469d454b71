/*
 * Static helpers for backing up apps: they ask the cloud which local apps it already knows and tag
 * each one with that status, turn the tagged list into the upload JSON, estimate sizes, tar an
 * app's data, and build the breakpoint file name, the upload headers and the callback fields.
 * buildAppListJson depends on the statuses that matchExistingApps sets, since it keeps only EXISTS
 * and BACKUPED apps. zipAppData records the archive size on the app, and estimateTotalSize later
 * reads it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.app;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.exception.ServerException2;
import com.lenovo.leos.cloud.lcp.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.AppDataBackup;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupUtil {

	/**
	 * Sets statuses on the caller's list and returns that same list, not a copy.
	 */
	public static List<LocalAppInfo> matchExistingApps(List<LocalAppInfo> needBackups) throws IOException {
		List<LocalAppInfo> checkSumList = new ArrayList<LocalAppInfo>();
		List<LocalAppInfo> tempList = needBackups;

		CloudAppManagerImpl appCenter = new CloudAppManagerImpl();
		Map<AppStatus, List<AppInfo>> checkResults = appCenter.checkLocalApps(needBackups);
		List<AppInfo> backupedAppInfos = checkResults.get(AppStatus.BACKUPED);
		List<AppInfo> existAppInfos = checkResults.get(AppStatus.EXISTS);
		List<AppInfo> notExsistAppInfos = checkResults.get(AppStatus.NOT_EXISTS);
		List<AppInfo> appInfos = new ArrayList<AppInfo>();

		if (backupedAppInfos != null) {
			appInfos.addAll(backupedAppInfos);
		}

		if (existAppInfos != null) {
			appInfos.addAll(existAppInfos);
		}

		if (notExsistAppInfos != null) {
			appInfos.addAll(notExsistAppInfos);
		}

		for (AppInfo appInfo : appInfos) {
			// The cast assumes checkLocalApps hands back LocalAppInfo objects, and it throws
			// ClassCastException otherwise.
			checkSumList.add((LocalAppInfo) appInfo);
		}

		// For each local app, the first result with the same package name supplies its status.
		// That result is then removed, so duplicate package names in the input consume separate
		// results. Apps with no match keep their status unchanged.
		for (int i = 0; i < tempList.size(); i++) {
			LocalAppInfo temp = tempList.get(i);

			for (int j = 0; j < checkSumList.size(); j++) {
				LocalAppInfo checkSumAppInfo = checkSumList.get(j);

				if (temp.getPackageName().equals(checkSumAppInfo.getPackageName())) {
					checkSumList.remove(checkSumAppInfo);
					temp.setStatus(checkSumAppInfo.getStatus());
					break;
				}
			}
		}

		return tempList;
	}

	public static JSONObject buildAppListJson(List<LocalAppInfo> listApps) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		int linkNum = 0;

		for (LocalAppInfo app : listApps) {
			if (app.getStatus() == AppStatus.EXISTS || app.getStatus() == AppStatus.BACKUPED) {
				array.put(app.toJson());
				linkNum++;
			}
		}

		LogUtil2.logInfo("app_backup_task:num" + listApps.size() + ",link num=" + linkNum);

		// When no app qualifies, the method returns null rather than an empty object, so callers
		// must check for null. With three apps of which one is EXISTS, the applist holds one
		// entry.
		if (linkNum > 0) {
			json.put("applist", array);
		} else {
			json = null;
		}

		return json;
	}

	public static boolean hasEnoughSpace(String directory, LocalAppInfo currentApp) {
		// Free space must be strictly greater than twice the data size: 40 MB of data needs more
		// than 80 MB free.
		long needSpace = currentApp.getAppDataSize() * 2L;
		return ExternalStorage.getAvailableSpace(directory) > needSpace;
	}

	/**
	 * 估算app大小
	 */
	public static long estimateAppSize(AppInfo appItem) {
		long appSize = appItem.getSize();

		if (appItem.getStatus() == AppStatus.EXISTS || appItem.getStatus() == AppStatus.BACKUPED || appSize == 0) {
			appSize = 1000; // 已存在的app和app大小未知的， 给定一个值
		}
		return appSize;
	}

	/**
	 * 估计应用apk和数据大小
	 */
	public static long estimateTotalSize(AppInfo appItem) {
		// Adds whatever zipped data size zipAppData stored on the item to the estimated apk size.
		long appSize = estimateAppSize(appItem);
		long appDataSize = appItem.getZippedAppDataSize();
		return appSize + appDataSize;
	}

	public static File zipAppData(AppDataBackup backupUtil, LocalAppInfo appItem, long time) throws IOException {
		long startZip = System.currentTimeMillis();
		File appDataFile = backupUtil.getThreadTarFile(appItem.getPackageName(), String.valueOf(time));

		// A leftover archive is removed first, so the existence and length checks below reflect
		// only this backup run.
		if (appDataFile.exists()) {
			appDataFile.delete();
		}

		// The method fails if backupApp returns false or if the archive is missing or empty. The
		// message includes the elapsed milliseconds.
		if (!backupUtil.backupApp(appItem, String.valueOf(time)) || !appDataFile.exists() || appDataFile.length() == 0) {
			throw new ServerException2("error:zip app data, time=" + (System.currentTimeMillis() - startZip));
		}

		// Records the archive size on the app, and estimateTotalSize reads it back.
		appItem.setZippedAppDataSize(appDataFile.length());
		LogUtil2.logDebug("AppBackupTaskUtil", "zip app data time :" + (System.currentTimeMillis() - startZip)
				+ ",zipedSize=" + appDataFile.length());
		return appDataFile;
	}

	/**
	 * 生成断点文件路径。
	 * 使用包名+应用大小，来确定这是同一个文件。
	 */
	public static String buildBreakpointFile(String breakFilePath, AppInfo app) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String dateStr = sdf.format(new Date());
		// The package name and size are joined with no separator. For a path /x/, package
		// com.example.app and size 12345, the name is /x/<yyyyMMdd>-com.example.app12345.break. A
		// different day therefore yields a different file.
		String breakpointFile = breakFilePath + dateStr + "-" + app.getPackageName() + "" + app.getSize() + ".break";
		return breakpointFile;
	}

	/**
	 * 创建应用上传的请求头
	 */
	public static Map<String, String> buildUploadHeaders(LocalAppInfo app) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Apk-Length", Long.toString(app.getSize()));
		headers.put("X-Apk-PublicKey", app.getSignatureMd5());
		headers.put("X-Apk-Dpi", LocalAppUtils.getDensity());
		String name = app.getAppName();
		try {
			//中文名称编码后上传
			name = URLEncoder.encode(name, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// never happen
			e.printStackTrace();
		}
		headers.put("X-Apk-Name", name);

		// 忽略繁体中文
		if (Locale.CHINA.equals(Locale.getDefault())) {
			headers.put("X-Apk-Name-" + LocalAppUtils.toLocaleTag(Locale.SIMPLIFIED_CHINESE), name);
		}
		String versionName = app.getVersionName();
		// A null or empty version name is sent as "0".
		if (TextUtils.isEmpty(versionName)) {
			versionName = "0";
		}
		headers.put("X-APK-Version-Name", versionName);
		headers.put("X-APK-Version-Code", String.valueOf(app.getVersionCode()));
		return headers;
	}

	/**
	 * 创建回调数据
	 */
	public static Map<String, String> buildCallbackData(LocalAppInfo appItem) {
		Map<String, String> callbackdata = new HashMap<String, String>();
		callbackdata.put("callback_packageName", appItem.getPackageName()); //包名
		callbackdata.put("callback_versionCode", "" + appItem.getVersionCode());//版本号
		callbackdata.put("callback_publicKey", "" + appItem.getSignatureMd5()); //签名信息
		callbackdata.put("callback_realSize", "" + appItem.getAppDataSize());// app data大小
		return callbackdata;
	}
}
