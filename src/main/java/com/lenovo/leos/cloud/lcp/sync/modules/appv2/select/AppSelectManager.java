/*
 * Keeps the stored list of selectable apps in line with the latest local or cloud app list. One
 * instance, built when the class loads, owns an AppSelectStore. saveLocalItems and saveCloudItems
 * each clear the stored items and then save the new list, converted to AppSelectItem.
 * removeSelectItem deletes the rows of one package. Every store failure is logged as a warning and
 * never reaches the caller.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.select;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppSelectManager {
	private static final AppSelectManager INSTANCE = new AppSelectManager();
	private Context context = ContextUtil.getContext();
	/**
	 * The context is only handed to AppSelectStore, whose constructor does not use it.
	 */
	private AppSelectStore store = new AppSelectStore(context);

	private AppSelectManager() {
	}

	public static AppSelectManager getInstance() {
		return INSTANCE;
	}

	public void removeSelectItem(String packageName) {
		try {
			store.deleteByPackageName(packageName);
		} catch (Exception e) {
			LogUtil2.logWarning(e);
		}
	}

	/**
	 * A null or empty result leaves the stored items as they are instead of clearing them.
	 * Otherwise the old items are cleared first. If a conversion or the save then fails, only a
	 * warning is logged, and the store can be left empty.
	 */
	public void saveCloudItems(List<CloudAppInfo> result) {
		if (result != null && result.size() != 0) {
			try {
				clearItems();
				List<AppSelectItem> selectItems = new ArrayList<AppSelectItem>();
				for (CloudAppInfo appInfo : result) {
					selectItems.add(toSelectItem(appInfo));
				}
				store.saveItems(selectItems);

			} catch (Exception e) {
				LogUtil2.logWarning(e);
			}
		}

	}

	public void saveLocalItems(List<LocalAppInfo> result) {
		if (result != null && result.size() != 0) {
			try {
				clearItems();
				List<AppSelectItem> selectItems = new ArrayList<AppSelectItem>();
				for (LocalAppInfo appInfo : result) {
					selectItems.add(toSelectItem(appInfo));
				}
				store.saveItems(selectItems);
			} catch (Exception e) {
				LogUtil2.logWarning(e);
			}
		}
	}

	/**
	 * Catches its own failures, so a failed clear still lets the save run, and the new items land
	 * next to the old ones.
	 */
	private void clearItems() {
		try {
			store.clearAll();
		} catch (Exception e) {
			LogUtil2.logWarning(e);
		}
	}

	/**
	 * A local item gets its status code, data directories, backup time and signature MD5.
	 * Cloud-only fields such as the URLs and the version stay null, 0 or false.
	 */
	private AppSelectItem toSelectItem(LocalAppInfo info) {
		AppSelectItem appTaskInfo = new AppSelectItem();
		appTaskInfo.packageName = info.getPackageName();
		appTaskInfo.appStatus = info.getStatus().getValue();
		appTaskInfo.dataBackupTime = info.getBackupTime();
		appTaskInfo.dataSize = info.getAppDataSize();
		appTaskInfo.excludeDataDir = info.getExcludeDataDir();
		appTaskInfo.dataDir = info.getDataDir();
		appTaskInfo.appName = info.getAppName();
		appTaskInfo.checkSum = info.getSignatureMd5();
		return appTaskInfo;
	}

	/**
	 * Most values come from info.getVersion(). realSize takes the raw data size and dataSize the
	 * zipped size. appStatus stays 0.
	 */
	private AppSelectItem toSelectItem(CloudAppInfo info) {
		AppSelectItem item = new AppSelectItem();
		item.packageName = info.getPackageName();
		item.appName = info.getAppName();
		item.iconUrl = info.getIconUrl();
		item.dataUrl = info.getDataUrl();
		item.realSize = info.getAppDataSize();
		item.dataSize = info.getZippedAppDataSize();
		item.backupEnabled = info.getVersion().isBackup();
		item.checkSum = info.getVersion().getMd5();
		item.appSize = info.getVersion().getSize();
		item.timestamp = info.getVersion().getTimestamp();
		item.appUrl = info.getVersion().getUrl();
		item.match = info.getVersion().getMatch();
		item.versionCode = info.getVersion().getVersionCode();
		item.versionName = info.getVersion().getVersionName();
		return item;
	}
}
