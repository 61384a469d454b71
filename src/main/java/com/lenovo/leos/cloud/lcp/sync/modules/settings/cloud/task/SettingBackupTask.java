/*
 * Backs up system settings to the server. Settings are packed into a zip through SettingsSync, the
 * returned JSON is attached as metadata, and the zip is uploaded through the profiles file API.
 * doWork advances step2 through 1 and 101 to 104, and onProgress maps each step's fraction onto an
 * overall 0 to 100 scale. The zip writer is closed and deleted in a finally block whether or not
 * the upload succeeds.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.b.stream.DataSource;
import com.lenovo.leos.cloud.lcp.b.stream.FileDataSource;
import com.lenovo.leos.cloud.lcp.b.stream.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.sync.SettingsSync;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.zip.ZipWriter;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 系统设置备份数据到服务器。
 */
public class SettingBackupTask extends SyncStepTask {
	private ZipWriter settingPackager;
	private SettingsSync settingProvider;
	
	public SettingBackupTask() {
		super(SyncDataType.SyncDataCategory.SETTING);
	}

	@Override
	public void doWork() throws CancelException, IOException {
		startTime = System.currentTimeMillis();
		settingPackager = new ZipWriter();
		settingProvider = new SettingsSync();
		setStep2(1);
		try {
			// 1、准备数据
			setStep2(101);
			
			FileDataSource<MetaInfo> settingUploadEntity = buildTrackType();

			// 2、请求上传实体
			setStep2(102);
			
			@SuppressWarnings("unchecked")
			ProfilesFileAPIImpl<DataSource<MetaInfo>> appConfigApi = ProfilesFileAPIImpl
					.getInstance(context);
			
			// 3、上传数据包
			setStep2(103);
			// The upload reports progress through progressBridge, which forwards current over
			// total as a fraction into step 103's band of 15 to 95.
			result = appConfigApi.upload(progressBridge, settingUploadEntity);
			Log.d("####", "upload result:" + result);

			// 4、完成，清理配置
			setStep2(104);
		} finally {
			settingPackager.close();
			settingPackager.delete();
			elapsedTime = System.currentTimeMillis() - startTime;
		}
		// Codes 0 and 110 both count as success, and the switch to Integer.MAX_VALUE first reports
		// 100 for step 104, then falls into onProgress's default branch.
		if (result == 0 || result == 110) {
			setStep2(Integer.MAX_VALUE);
		}
	}
	
	private FileDataSource<MetaInfo> buildTrackType() throws IOException {
		ProfilesMetaInfo meta = new ProfilesMetaInfo("settingAppConfig");
		
		// 准备上传数据
		JSONObject json = settingProvider.backupSettings(settingPackager);
		// The writer is closed here so the zip is complete before its path is wrapped, and doWork
		// closes it again in finally.
		settingPackager.close();
		
		onProgress(0.5f);
		
		meta.set("data", json);
		File file = new File(settingPackager.getFilePath());
		FileDataSource<MetaInfo> dataSource = new FileDataSource<MetaInfo>(file, meta, "application/zip");
		return dataSource;
	}
	
	private SyncListener progressBridge = new SyncListener() {

		@Override
		public void onProgress(long current, long total,Bundle bundle) {
			SettingBackupTask.this.onProgress((float)current / total);
			
		}

		@Override
		public void onSubProgress(long current, long total,Bundle bundle) {
			
		}

		@Override
		public void onStart(Bundle bundle) {
			
		}

		@Override
		public void onFinish(Bundle bundle) {
			
		}
	};

	@Override
	protected void onProgress(float progress) {
		switch (step2) {
		case 1:
			reportProgress(0.0f);
			break;
		case 101:
			// Each step owns a band: 101 covers 0 to 5, 102 covers 5 to 15 and 103 covers 15 to
			// 95, so half of step 103 reports 15 + 40 = 55.
			reportProgress(5 * progress);
			break;
		
		case 102:
			reportProgress(5 + 10 * progress);
			break;

		case 103:
			reportProgress(15 + 80 * progress);
			break;

		case 104:
			reportProgress(100.0f);
			break;

		default:
			Log.w("SettingBackupTask", "notifyStepProgress stepProgress paramter ERROR");
			break;
		}
	}

}
