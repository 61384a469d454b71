/*
 * Restores system settings from the server. The cloud backup record comes from problemResolver,
 * and its data id is used to fetch the stored record as JSON. The inner "data" object is applied
 * through SettingsSync, and any attachment URL is first downloaded to a local zip that is passed
 * in as a ZipReader. step2 advances through 1 and 101 to 104, onProgress maps each step onto 0 to
 * 100, and a JSONException is logged rather than thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.sync.SettingsSync;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.zip.SettingPackagePaths;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.zip.ZipReader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统设置数据从服务器上 恢复 到本地。
 */
public class SettingRestoreTask extends SyncStepTask {
	private static final String TAG = null;

	private SettingsSync settingProvider;
	private ZipReader settingReader;
	/**
	 * Cached after the first successful lookup, so a repeated buildTrackType returns the same
	 * record without asking problemResolver again.
	 */
	private ProfilesBackupInfo cloudBean;

	public SettingRestoreTask() {
		super(SyncDataType.SyncDataKind.SETTING);
	}

	@Override
	protected void doWork() throws SyncException, IOException {
		startTime = System.currentTimeMillis();
		setStep2(1);
		try {
			// 1、准备数据
			setStep2(101);
			settingProvider = new SettingsSync();
			ProfilesBackupInfo setting = buildTrackType();
			Long mDataId = setting.getDataId();

			// 2、下载到本地备份		
			setStep2(102);
			
			JSONObject dataByIdJson = requestData(mDataId);
			restoreSettings(dataByIdJson);
			// 3、提交最终状态
			setStep2(104);

		} catch (JSONException ex) {
			Log.w(TAG, "build json error :" + ex.getMessage(), ex);
		} finally {
			if (settingReader != null) {
				settingReader.close();
				settingReader.delete();
			}
			elapsedTime = System.currentTimeMillis() - startTime;
		}
		// Codes 0 and 110 count as success, and result is an inherited field not assigned in this
		// class.
		if (result == 0 || result == 110) {
			setStep2(Integer.MAX_VALUE);
		}
	}

	// 恢复云端数据到本地系统配置中
	private void restoreSettings(JSONObject dataByIdJson) throws JSONException, IOException {
		String dataValue = dataByIdJson.optString("data_value");
		// An empty or missing data_value aborts with IllegalArgumentException, which doWork does
		// not catch, so the finally cleanup runs and the exception propagates.
		if (TextUtils.isEmpty(dataValue)) {
			throw new IllegalArgumentException("dataValue don't null");
		}
		String attachment = dataByIdJson.optString("attachment");
		Long contextLength = dataByIdJson.optLong("size");

		// 3、提取下载文件路径
		setStep2(103);
		JSONObject dataValueJson = new JSONObject(dataValue);

		JSONObject allSetting = dataValueJson.optJSONObject("data");

		// With no "data" object nothing is downloaded or restored, and only an error is logged.
		if (allSetting == null) {
			LogUtil2.logError("SettingProtocol.ITEM_DATA is null");
		} else {
			// Without an attachment settingReader stays null, and restoreSettings receives null as
			// the reader.
			if (!TextUtils.isEmpty(attachment)) {
				String packageFilePath = downloadPackage(attachment, contextLength);
				settingReader = new ZipReader(packageFilePath);
			}
			settingProvider.restoreSettings(allSetting, settingReader);
		}
	}

	/**
	 * 下载系统设置备份文件并包装为zip
	 * 
	 * @param url
	 *            下载地址。
	 * @param contextLength
	 *            文件长度
	 * @return 本地zip文件路径。
	 * @throws IOException
	 */
	private String downloadPackage(String url, Long contextLength) throws IOException {
		// 下载器下载压缩包到本地
		UriRoller.RollingUriRoller roller = new UriRoller.RollingUriRoller(url);
		HttpEntity httpEntity = getRequestSender().sendGet(roller).getEntity();
		InputStream is = null;
		String packageFilePath = null;
		try {
			// 继续下载
			is = AndroidHttpClient.getUngzippedContent(httpEntity);
			packageFilePath = SettingPackagePaths.createPackageFilePath();
			// This output stream is closed by copyStream, not here.
			OutputStream os = new FileOutputStream(packageFilePath);
			
			copyStream(is, os, contextLength);
			
		} finally {
			IoUtil.closeQuietly(is);
		}
		return packageFilePath;
	}

	/**
	 * 将input中的数据复制到output中。
	 * 
	 * @param is
	 *            input
	 * @param os
	 *            output
	 */
	private void copyStream(InputStream is, OutputStream os, long contextLength) throws IOException {
		
		if(is == null || os == null){
			return;
		}
		try {
			final int bufferSize = 2048;
			final byte buffer[] = new byte[bufferSize];
			int size = is.read(buffer, 0, bufferSize);
			long readCountSize = size;
			// Progress is the running byte count over the expected size from the record's "size"
			// field, so 4096 of 8192 bytes gives 0.5, which step 103 maps to 15 + 40 = 55.
			while (size > 0) {
				os.write(buffer, 0, size);
				onProgress((float)readCountSize / contextLength);
				size = is.read(buffer, 0, bufferSize);
				readCountSize += size;
			}
			os.flush();
		} finally {
			// Both streams are closed here even on failure, so callers must not reuse them.
			IoUtil.closeQuietly(is, os);
		}
	}

	private JSONObject requestData(Long dataId) throws IOException, JSONException {
		String url = "v1/getdata?data_id=" + dataId;
		LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
		// Queries the config server for the record by id, and the response is parsed as a JSON
		// object whose data_value, attachment and size fields restoreSettings reads.
		HttpRequest2 roller = new HttpRequest2(ServerAddresses.getConfigAddresses(), url, lenovoId,"contact.sync-service.example");
		// 请求完成！读取服务器返回的JSON结果
		String responseString = fetchString(roller, false);
		JSONObject dataJson = new JSONObject(responseString);
		return dataJson;
	}

	private ProfilesBackupInfo buildTrackType() {
		// The resolver is asked only while nothing is cached, and if it is absent or returns null
		// the restore cannot proceed.
		if (cloudBean == null && problemResolver != null) {
			cloudBean = (ProfilesBackupInfo) problemResolver.resolve("PROBLEM_GET_SETTING_CLOUD_BEAN", null);
		}
		if (cloudBean == null) {
			throw new IllegalArgumentException("Cant find SettingCloudBean, can't do restore task!");
		}

		return cloudBean;
	}
	


	@Override
	protected void onProgress(float progress) {
		switch (step2) {
		case 1:
			reportProgress(0.0f);
			break;
		case 101:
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
			Log.w(TAG, "notifyStepProgress stepProgress paramter ERROR");
			break;
		}
	}

}
