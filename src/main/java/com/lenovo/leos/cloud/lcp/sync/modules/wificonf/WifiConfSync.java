package com.lenovo.leos.cloud.lcp.sync.modules.wificonf;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConf;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConfGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.exception.ResultException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.RecognitionException;

/**
 * Two-way sync of the Wi-Fi networks: the system's wpa_supplicant file against the cloud profile
 * "LeSyWifiKey". A side changed since the last sync (the file's time against the one persisted,
 * the cloud version against the one persisted) goes to the other; when both changed, the networks
 * are merged by ssid and the side modified last wins for a network both hold.
 */
public class WifiConfSync extends AbstractSyncTask {
	/** The system's Wi-Fi configuration; only root may read it on a phone. */
	static String confPath = "/data/misc/wifi/wpa_supplicant.conf";

	public WifiConfSync() {
		super(SyncDataType.SyncTaskType.WIFICONF);
	}

	/** The device side: the conf file, written with its top-level lines and the given time. */
	static class LocalWifiConf extends WifiConfFileBase {
		long lastModify = new File(confPath).lastModified();
		int confVersion;

		@Override
		public void setLastModify(long val) {
			lastModify = val;
		}

		@Override
		public void setConfVersion(int val) {
			confVersion = val;
		}

		@Override
		public void saveWifiConf(WifiConf conf) throws IOException {
			writeWifiConfFile(conf, confPath, true);
			AppCacheUtil.setFileTime(confPath, lastModify);
		}
	}

	@Override
	protected void doWork() throws SyncException, IOException {
		LocalWifiConf local = new LocalWifiConf();
		CloudWifiConfSync cloud = new CloudWifiConfSync();
		try {
			WifiConf localConf = local.readWifiConfFile(confPath);
			boolean localChanged = localConf != null
					&& AppCacheUtil.compareSeconds(local.lastModify, AppCacheUtil.WifiConfPrefs.getPersistedTimeStamp()) != 0;
			int syncedVersion = AppCacheUtil.WifiConfPrefs.getConfVersion();
			boolean cloudChanged = cloud.getConfVersion() != syncedVersion;
			WifiConf cloudConf = cloudChanged ? cloud.loadWifiConf() : null;
			if (!localChanged && cloudConf == null) {
				return;
			}
			WifiConf result = localConf == null ? cloudConf : localConf;
			if (cloudConf != null && localConf != null) {
				// the local file keeps its top-level lines; its networks become the sync's result
				List<WifiConfGroup> groups = !localChanged ? new ArrayList<WifiConfGroup>(cloudConf.groups())
						: AppCacheUtil.compareSeconds(cloud.getLastModify(), local.lastModify) > 0
								? merge(cloudConf.groups(), localConf.groups())
								: merge(localConf.groups(), cloudConf.groups());
				localConf.groups().clear();
				localConf.groups().addAll(groups);
			}
			long stamp = System.currentTimeMillis();
			int version = cloud.getConfVersion();
			if (cloudConf != null) {
				local.setLastModify(stamp);
				local.setConfVersion(version);
				local.saveWifiConf(result);
			}
			if (localChanged) {
				version = Math.max(version, syncedVersion) + 1;
				cloud.setLastModify(stamp);
				cloud.setConfVersion(version);
				cloud.saveWifiConf(result);
			}
			AppCacheUtil.WifiConfPrefs.setPersistedTimeStamp(new File(confPath).lastModified());
			AppCacheUtil.WifiConfPrefs.setConfVersion(version);
		} catch (RecognitionException e) {
			throw new ResultException(43, "wifi conf not readable: " + e);
		}
	}

	/** The winner's networks, then the loser's networks whose ssid the winner lacks. */
	static List<WifiConfGroup> merge(List<WifiConfGroup> winner, List<WifiConfGroup> loser) {
		List<WifiConfGroup> merged = new ArrayList<WifiConfGroup>(winner);
		for (WifiConfGroup group : loser) {
			boolean held = false;
			for (WifiConfGroup mine : winner) {
				held |= mine.getName().equals(group.getName()) && String.valueOf(mine.get("ssid")).equals(group.get("ssid"));
			}
			if (!held) {
				merged.add(group);
			}
		}
		return merged;
	}
}
