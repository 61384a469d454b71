/*
 * Backs up locally selected apps to the cloud. The inherited prepare fills localApps through
 * initAppList. doWork then opens the "appdata" bucket, optionally asks the server which new apps
 * it already holds, posts the app list to v3/applink, and walks every app in turn. For each app
 * the apk is uploaded unless its status is EXISTS or BACKUPED, and app data with a nonzero size is
 * zipped under appRoot and uploaded. The inherited result field is the shared status: each step
 * tests it, and any nonzero value stops the run except 8 for a missing apk, which is recorded and
 * skipped. Upload listeners feed updateUploadProgress, which turns bytes into flow counters and a
 * per-app percent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.auth.CosClient;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.cache.AppInfoCache;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.AppSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.CloudUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotManager;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkObserver;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ModuleDirs;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkStrategyUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpace;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.FileOdometerStore;
import com.lenovo.leos.cloud.lcp.util.DelegatingTransferListener;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.TimeoutGuard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupTask extends AppSyncTask {

	private CosClient uploader;
	
	private List<LocalAppInfo> localApps;
	/** apk 不存在而跳过的应用 */
	private List<LocalAppInfo> successfulApps;
	/**
	 * Bytes already counted for lastApp, so each progress callback adds only the new delta to the
	 * flow counters.
	 */
	private long lastUploaded;
	/**
	 * Estimated apk size of the app whose data zip is uploading. It is added to the zip bytes so
	 * that data progress continues from where the apk share ends.
	 */
	private long currentAppSize = 0;
	private AppInfo lastApp;
	
	public AppBackupTask() {
		super(SyncDataType.SyncDataCategory.APP);
		// Directory for per-app breakpoint files that let an interrupted apk upload resume; it is
		// created up front.
		backupDir = ModuleDirs.getModuleDir("app") + "backup" + File.separator;

		File breakfile = new File(backupDir);
		if (!breakfile.exists()) {
			breakfile.mkdirs();
		}
		successfulApps = new ArrayList<LocalAppInfo>();
	}

	@Override
	protected void doWork() throws SyncException, SyncException2, IOException, JSONException {
		/*记录开始的时间*/
		startTime = System.currentTimeMillis();
		//start off with first application
		setCurrentApp(localApps.get(0), 0);
		// Saves the full list as the local selection; the selection is then pruned as each app
		// succeeds.
		appDataManager.saveLocalItems(localApps);
		//start listening network
		observer.startListening(NetworkStrategyUtil.isEnabled(NetworkStrategyUtil.TYPE_FIRST));
		// Each stage may set result instead of throwing, and every later stage tests it.
		initUploader();
		checkCancelled();
		computeCheckSums();
		checkCancelled();
		try {
			linkAndUpload();
		} finally {
			// Temporary thread directories under appRoot are removed even when an upload throws or
			// the task is cancelled.
			appRoot.cleanThreadDirs();
		}
	}
	
	private void initUploader() throws IOException, SyncException, JSONException {
		observer.runWithRetry(new NetworkObserver.Retryable() {
			
			@Override
			public Object call() throws IOException,CancelException,ServerException {
				int result = 0;
				try {
					 uploader = PilotManager.getInstance().openBucket("appdata");
				} catch (Exception e) {
					LogUtil2.logWarning(e);
					result = ErrorCodeMapper.getErrorCode(e);
				}
				// Recoverable codes become an IOException so runWithRetry treats them as network
				// failures. An unrecoverable nonzero code is written to the task's result (the
				// local variable shadows that field), which makes linkAndUpload skip its work.
				if (ErrorCodeMapper.isRecoverableCode(result)) {
					throw new IOException(
							"Network error,result="+result);
				}
				if (result != 0) {
					/* 不可恢复的错误，终止同步这一数据类型 */
					AppBackupTask.this.result = result;
				}
				return null;
			}
		});
	}
	
	private void computeCheckSums() throws IOException, SyncException, JSONException {
		updateProgress(totalCount, successCount, 0);
		// The server check runs only when the first app is LOCAL_NEW_APP, and the list it returns
		// replaces localApps for the later steps.
		if (localApps.get(0).getStatus() == AppStatus.LOCAL_NEW_APP) {
			//首个应用为本地新应用时，先做校验
			long startTime = System.currentTimeMillis();
			LogUtil2.logInfo("app_backup_task:checkSum start");
			localApps = (List<LocalAppInfo>) observer.runWithRetry(new NetworkObserver.Retryable() {

				@Override
				public Object call() throws IOException,CancelException,ServerException {
					List<LocalAppInfo> appInfos = null;
					int result = 0;
					try {
						appInfos = AppBackupUtil.matchExistingApps(localApps);
					} catch (Exception e) {
						LogUtil2.logWarning(e);
						result = ErrorCodeMapper.getErrorCode(e);
					}
					if (result != 0) {
						if (ErrorCodeMapper.isRecoverableCode(result)) {
							throw new IOException(
									"Network error,result="+result);
						}
						/* 返回一些不可恢复的错误，直接终止同步这一数据类型 */
						AppBackupTask.this.result = result;
					}
					return appInfos;
				}
			});
			// Here result is the task field, not the closure's local variable.
			LogUtil2.logInfo("app_backup_task:checkSum end=" + (System.currentTimeMillis() - startTime)+", result=" + result);
		}
	}

	private void linkAndUpload() throws IOException, SyncException, JSONException {
		// Skipped entirely when opening the bucket or the server check already failed.
		if (result == 0) {
			runAppLink();
			if(result==0){
				checkCancelled();
				backupEachApp();
				updateProgress(totalCount, successCount, 0);
			}
		}
	}
	
	private void runAppLink() throws IOException, SyncException, JSONException {
		long startTime = System.currentTimeMillis();
		LogUtil2.logInfo("app_backup_task:link start");
		// The link call's code becomes the task result; only recoverable codes are retried.
		result = (Integer) observer.runWithRetry(new NetworkObserver.Retryable() {
			@Override
			public Object call() throws IOException,CancelException,ServerException {
				int result = sendAppLink(localApps);
				if (ErrorCodeMapper.isRecoverableCode(result)) {
					throw new IOException("Network error,result="+result);
				}
				return result;
			}
		});

		LogUtil2.logInfo("app_backup_task:link end=" + (System.currentTimeMillis() - startTime) + ",result=" + result);
	}
	
	private int sendAppLink(List<LocalAppInfo> appInfos) throws IOException, CancelException {
		// The value stays -2 when the JSON fails to build or parse or the server's result is
		// nonzero. optInt yields 0 when the field is absent, which counts as success.
		int result = -2;
		try {
			JSONObject data = AppBackupUtil.buildAppListJson(appInfos);
			if (data != null) {
				checkCancelled();
				String appUrl = "v3/applink";
				UriRoller uri = CloudUtils.createRequest(appUrl);
				String respStr = postData(uri, data.toString()
						.getBytes(), false);
				JSONObject json = new JSONObject(respStr);
				int code = json.optInt("result");
				if (code == 0) {
					result = 0;
				}
			} else {
				// Nothing to link counts as success.
				result = 0;
			}
		} catch (JSONException e) {
			LogUtil2.logWarning(e);
		}
		return result;
	}
	
	private void backupEachApp() throws IOException, SyncException, JSONException{
		// Apps are processed in order; the result check at the top of each pass and the returns
		// below stop the loop at the first hard failure.
		for (final LocalAppInfo appInfo : localApps) {
			if(result != 0){
				return;
			}
			LogUtil2.logInfo("app_backup_task:" + appInfo.getPackageName()+","+appInfo.getAppName() +"," + 
					appInfo.getVersionCode() + ","+appInfo.getStatus().getValue() + "," + appInfo.getSize() + "," + appInfo.getAppDataSize());
			childUploaded = 0;
			//当前pilot是否是用于加速的
			setInstallFlags(false, false);
			checkCancelled();
			// Shows 2 percent for the app as soon as it starts.
			setCurrentApp(appInfo, 2);
			uploadOrLink(appInfo);
			checkCancelled();
			if (result != 0) {
				// uploadAppFile returns 8 when the apk is missing. The app is counted as an error,
				// dropped from the selection and the cache, and moved to 100 percent, and result
				// is cleared so the next app runs; successCount is not raised.
				if(result==8){
					//apk文件不存在时，单独处理，并且同步继续
					recordError(result);
					successfulApps.add(appInfo);
					appDataManager.removeSelectItem(appInfo.getPackageName());
					AppInfoCache.removeApp(appInfo);
					setCurrentApp(appInfo, 100);
					result = 0;
					continue;
				}
				setCurrentApp(appInfo, 100);
				return;
			}
			zipAndUpload(appInfo);
			checkCancelled();
			// Only when both the apk and the data succeed is the app removed from the selection
			// and cache and counted.
			if(result == 0){
				appDataManager.removeSelectItem(appInfo.getPackageName());
				AppInfoCache.removeApp(appInfo);
				setCurrentApp(appInfo, 100);
				successCount++;
			} else{
				setCurrentApp(appInfo, 100);
				return;
			}
		}
		updateProgress(totalCount, successCount, 0);
		//只有一个应用时，取出现最多的错误码作为结果
		if (localApps.size() == 1) {
			result = getMostFrequentError();
			appDataManager.saveLocalItems(successfulApps);
		}
	}
	
	private void uploadOrLink(final LocalAppInfo appInfo) throws IOException, SyncException, JSONException {
		// Apps the server already holds skip the apk upload and only show simulated progress.
		if (appInfo.getStatus() == AppStatus.EXISTS || 
				appInfo.getStatus() == AppStatus.BACKUPED) {
			reportExistingProgress(appInfo);
		} else {
			long startTime = System.currentTimeMillis();
			LogUtil2.logInfo("app_backup_task:up app start");
			result = (Integer) observer.runWithRetry(new NetworkObserver.Retryable() {
				
				@Override
				public Object call() throws IOException, CancelException, ServerException {
					int result = uploadAppFile(appInfo);
					if (ErrorCodeMapper.isRecoverableCode(result)) {
						throw new IOException("Network error,result="+result);
					}
					return result;
				}
			});
			
			LogUtil2.logInfo("app_backup_task:up end=" + (System.currentTimeMillis() - startTime) + ",result="+result);
		}
	}
	
	private void reportExistingProgress(LocalAppInfo appInfo) throws CancelException {
		checkCancelled();
		// Marks the item as high speed for listeners.
		setInstallFlags(false, true);
		long appSize = AppBackupUtil.estimateAppSize(appInfo);
		long totalSize = AppBackupUtil.estimateTotalSize(appInfo);
		// Steps to 50 and then 98 percent of the apk's share of the app; for example, an apk of 40
		// in a total of 100 shows 20, then 39.
		setCurrentApp(appInfo, (int)(appSize*50/totalSize));
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		setCurrentApp(appInfo, (int)(appSize*98/totalSize));
	}
	
	private void zipAndUpload(final LocalAppInfo appInfo) throws IOException, SyncException, JSONException {
		//have app data needs to upload 
		if (appInfo.getAppDataSize() > 0) {
			currentAppSize = AppBackupUtil.estimateAppSize(appInfo);
			checkCancelled();
			final File zipPath = zipApp(appInfo);
			// If zipping fails, any partial zip is deleted and result carries the failure code.
			if (result == 0) {
				uploadZip(appInfo, zipPath);
			} else if (zipPath != null) {
				FileUtil.deleteIfExists(zipPath.getAbsolutePath());
			}
			checkCancelled();
		}
	}
	
	private File zipApp(final LocalAppInfo info){
		File zipPath = null;
		if (!AppBackupUtil.hasEnoughSpace(storagePath, info)) {
			//空间不足
			result = 7;
		} else {
			long startTime = System.currentTimeMillis();
			LogUtil2.logInfo("app_backup_task:zip start");
			try {
				// this.startTime is the task's start time, not the local timer above.
				zipPath = AppBackupUtil.zipAppData(appRoot, info, this.startTime);
			} catch (IOException e) {
				// This is the same isCancelled() check that checkCancelled2 treats as cancellation,
				// so the IOException then maps to 1.
				result = isCancelled()?
						1:
							ErrorCodeMapper.getErrorCode(e);
				LogUtil2.logWarning(e);
			}
			LogUtil2.logInfo("app_backup_task:zip end=" + (System.currentTimeMillis() - startTime) + ",result="+result);
		}
		return zipPath;
	}
	
	private void uploadZip(final LocalAppInfo appInfo, final File zipFile) throws IOException, SyncException, JSONException {
		if (result == 0) {
			long startTime = System.currentTimeMillis();
			LogUtil2.logInfo("app_backup_task:up zip start");
			try {
				checkCancelled();
				result = (Integer) observer.runWithRetry(new NetworkObserver.Retryable() {
					
					@Override
					public Object call() throws IOException,CancelException,ServerException{
						int result = uploadZipFile(zipFile, appInfo);
						if (ErrorCodeMapper.isRecoverableCode(result)) {
							throw new IOException("Network error,result="+result);
						}
						return result;
					}
				});
			} finally {
				// The zip is deleted whether the upload succeeds, fails or throws.
				FileUtil.deleteRecursively(zipFile);
			}
			LogUtil2.logInfo("app_backup_task:up zip=" + (System.currentTimeMillis() - startTime) + ",result="+result);
		}
	}
	
	private int uploadZipFile(final File zipFile, final LocalAppInfo appInfo) throws CancelException{
		long startTime = System.currentTimeMillis();
		checkCancelled();
		FileInputPipe zipPipe = new FileInputPipe(zipFile);
		zipPipe.setProgressListener(createUploadPipe(appInfo));
		long onTime = System.currentTimeMillis();
		LogUtil2.logDebug("AppBackupTask", "prepare pilot time :"+(onTime - startTime));
		UploadFuture future = uploader.upload(zipPipe, AppBackupUtil.buildCallbackData(appInfo));
		// Registered so that cancelFutures, for example from the upload timeout, can reach this
		// upload while getResult blocks.
		addFuture(future);
		UploadFuture.TaskResult taskResult = future.getResult();
		removeFuture(future);
		long offTime = System.currentTimeMillis();
		LogUtil2.logDebug("AppBackupTask", "finish upload pilot time :" + (offTime - onTime) +", "+appInfo.getPackageName());
		// hasCapacity means success (0); otherwise parseResult maps the outcome to a code.
		return taskResult.hasCapacity() ? 0 : parseResult(taskResult);
	}
	
	private int uploadAppFile(LocalAppInfo info) throws CancelException{
		int result = 0;
		// Resets this app's progress before the apk upload starts.
		updateUploadProgress(info, 0, false);
		File apk = info.getApkFile();
		if(apk !=null && apk.exists()) {
			checkCancelled();
        	String fileName = AppBackupUtil.buildBreakpointFile(backupDir, info);
        	// The odometer store keeps the upload position in the breakpoint file, so a retry can
        	// resume instead of restarting.
        	FileInputPipe apkPipe = new FileInputPipe(apk,null,new FileOdometerStore(fileName));
        	apkPipe.setProgressListener(createUploadPipe(info));
        	UploadFuture future = BlockUploader.create().upload(apkPipe, AppBackupUtil.buildUploadHeaders(info));
        	addFuture(future);
        	UploadFuture.TaskResult taskResult = future.getResult();          
        	removeFuture(future);
        	if (!taskResult.hasCapacity()) {
        		result = parseResult(taskResult);
        	
        	}
		} else {
			LogUtil2.logError("app_backup_task: apk is null or not exists !");
			// backupEachApp handles 8 as a skip rather than a failure.
			result = 8;
		}
        return result;
	}

	private void updateUploadProgress(AppInfo info, long uploaded, boolean isHighSpeed) {
		// Throws CancellationException from inside the transfer callbacks, which ends the upload
		// when the task is cancelled.
		checkCancelled2();
		//the app differs from that of last time, reset the uploaded counter
		if(!info.equals(lastApp)){
			lastUploaded = 0;
			lastApp = info;
		}
    	// Only growth since the last call is added to the flow counters; for example, lastUploaded
    	// 1000 and currentAppSize 1000 with 500 zip bytes adds 500.
    	long del = currentAppSize + uploaded - lastUploaded;
    	uploadedFlow += del;
    	realFlow2 += del;
    	lastUploaded = currentAppSize + uploaded;
    	//childCurrent: progress of child item for application apk with zip file of data
    	long childCurrent =(currentAppSize + uploaded)*100/
    			AppBackupUtil.estimateTotalSize(info);
    	setInstallFlags(false, isHighSpeed);
    	// childCurrent is a percent of the app's estimated total size; for example, 1000 + 500 of
    	// 3000 gives 50, and setCurrentApp keeps it from going back for the same package.
    	setCurrentApp(info, (int)childCurrent);
	}
	
	@Override
	protected void trackIfNeeded(){
		// The duration and the listener shutdown happen before the base tracking call.
		duration = System.currentTimeMillis() - startTime;
		NetworkStrategyUtil.setDisabled(NetworkStrategyUtil.TYPE_FIRST);
		observer.stopListening();
		super.trackIfNeeded();
		// Refreshes user space only if at least one app was backed up.
		if(successCount > 0){
			UserSpace.resetUserSpace();
		}
	}
	
	private SyncListener createUploadPipe(final LocalAppInfo appInfo) {
		// Wraps the per-app listener in a guard with a 1*60*1000 timeout; on timeout every
		// registered upload future is cancelled.
		return new DelegatingTransferListener(new AppUploadListener(appInfo), 1 * 60 * 1000,
				new TimeoutGuard.TimeoutListener() {
					
			@Override
			public void onTimeout(TimeoutGuard guard) {
				LogUtil2.logError("app data upload timeout, cancel !!!");
				cancelFutures();
			}
		});
	}

	@Override
	protected void initAppList(List<AppInfo> appList) {
		
		// Each entry must be a LocalAppInfo, or the cast fails.
		localApps = new ArrayList<LocalAppInfo>(totalCount);
		for (AppInfo appInfo : appList) {
				LocalAppInfo prop = (LocalAppInfo) appInfo;
				// Apps without a status are treated as new, so the server check in
				// computeCheckSums applies to them.
				if(appInfo.getStatus()==null){
					appInfo.setStatus(AppStatus.LOCAL_NEW_APP);
				}
				// totalSize sums the estimated total size of every app.
				totalSize += AppBackupUtil.estimateTotalSize(appInfo);
				localApps.add(prop);
		}
		checkAppList(localApps);
	}

	@Override
	protected void adjustUrl(AppInfo app) {
		// Applies only when a track type is set and the first app carries data; for example,
		// V1_APP_BACKUP_DEFAULT_FINISH would become V1_APP_DATA_BACKUP_DEFAULT_FINISH.
		if(!TextUtils.isEmpty(trackType) && app.getAppDataSize()>0){
			try{
				trackType = trackType.replaceFirst("APP_BACKUP", "APP_DATA_BACKUP");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Forwards only byte progress to updateUploadProgress; start, sub-progress and finish events
	 * are ignored.
	 */
	private class AppUploadListener implements SyncListener {
		private AppInfo app;
		
		public AppUploadListener(AppInfo app) {
			this.app = app;
		}

		@Override
		public void onStart(Bundle bundle) {
		}

		@Override
		public void onProgress(long current, long total, Bundle bundle) {
			updateUploadProgress(app, current, false);
		}

		@Override
		public void onSubProgress(long current, long total, Bundle bundle) {
		}

		@Override
		public void onFinish(Bundle bundle) {
		}
		
	}

	@Override
	protected String getDefaultTrackType() {
		return "V1_APP_BACKUP_DEFAULT_FINISH";
	}
	
}
