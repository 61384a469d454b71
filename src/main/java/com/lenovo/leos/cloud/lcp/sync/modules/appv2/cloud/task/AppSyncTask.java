/*
 * Shared base for app sync tasks. prepare resolves the storage root, loads the app list from
 * AppInfoCache, restores or sets the counts and builds taskBundle, then hands the list to the
 * subclass through initAppList. Subclasses report per-app progress through setCurrentApp, which
 * keeps a package's progress from moving back, stores the app in taskBundle, and drives
 * updateProgress and the listener's sub-progress. Error codes collected by recordError are reduced
 * to one code by getMostFrequentError. taskBundle exists only after initCounts, so setCurrentApp
 * and setInstallFlags need prepare to have run first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.exception.NetworkException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.cache.AppInfoCache;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.select.AppSelectManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.AppDataBackup;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.StoragePaths;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CountRecord;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public abstract class AppSyncTask extends AbstractSyncTask {
	/**
	 * Highest percent reported so far; updateProgress never reports a value below it.
	 */
	private int lastPercent = 0;//最后的百分比
	/** 应用选择管理器 */
	protected AppSelectManager appDataManager = AppSelectManager.getInstance();

	protected AppDataBackup appRoot;//备份文件存放目录
	protected String storagePath;//存放路径
	protected Bundle taskBundle;//进度包
	protected String backupDir = "";//断点存放路径
	
	protected long totalSize;//字节总数
	protected int countOfFailed;//操作失败的应用总数
	protected int countOfNotInstall;//未安装的应用总数
	protected long uploadedFlow;//已上传字节数
	protected long startTime;//开始时间
	/** 耗时 */
	protected long duration;
	
	/**
	 * Flow carried over from a resumed run through CountRecord, added to the parent's real_flow in
	 * every progress bundle.
	 */
	protected long realFlow2;//原始流量
	/**
	 * Maps each error code to how many times recordError saw it.
	 */
	protected Map<Integer, Integer> errorCounts = new HashMap<Integer, Integer>();//错误类型MAP
	/**
	 * Last child progress for currentApp, used to keep the same package's progress from going
	 * backwards.
	 */
	private int lastChildCurrent;
	private AppInfo currentApp;
	protected long childUploaded;

	public AppSyncTask(SyncDataType taskId) {
		super(taskId);
	}
	
	/**
	 * Returns the code with the highest count, or 0 when nothing was recorded. Because the test is
	 * strictly greater, a tie keeps whichever code the HashMap yields first; for example {8=2,
	 * 7=1} gives 8. All counts are logged as one warning.
	 */
	protected int getMostFrequentError() {
		int code = 0;
		int maxCount = 0;
		Iterator<Map.Entry<Integer, Integer>> it = errorCounts.entrySet().iterator();
		StringBuilder sb = new StringBuilder();
		sb.append("checkErrorResult:");
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> entry = it.next();
			sb.append("(code=").append(entry.getKey()).append(",num=")
					.append(entry.getValue()).append("),");
			if (entry.getValue() > maxCount) {
				code = entry.getKey();
				maxCount = entry.getValue();
			}
		}
		LogUtil2.logWarning(sb.toString());
		return code;
	}
	
	/**
	 * A code seen for the first time starts at 1; otherwise its stored count goes up by one.
	 */
	protected void recordError(int returnCode) {
		Integer count = errorCounts.get(returnCode);
		if (count != null) {
			errorCounts.put(returnCode, ++count);
		} else {
			errorCounts.put(returnCode, 1);
		}
	}
	
	/**
	 * check the task cancelled by the user
	 * @throws CancellationException (extends RuntimeException)
	 */
	protected void checkCancelled2() {
		// Sets result to 1 before throwing, so a caller that catches the unchecked
		// CancellationException still sees the cancel code.
		if(isCancelled()){
			result = 1;
			throw new CancellationException();
		}
	}
	
	protected Object getProblemValue(String key){
		// Yields null when no problemResolver is set, so callers must handle null.
		return problemResolver!=null? problemResolver.resolve(key, null):null;
	}
	
	@Override
	protected void notifyStart() {
		super.notifyStart();
		//reset the step count to 100
		setStep(100);
		// Starts the bar from zero successes; lastPercent then keeps later reports at or above
		// this value.
		updateProgress(totalCount, 0, 0);
	}
	
	@Override
	protected void trackIfNeeded() {
		// Only a fully successful run stores the finish time.
		if(result == 0) {
			Prefs.putLong("APP_LAST_TASK_TIME", System.currentTimeMillis());
		}
		super.trackIfNeeded();
	}
	
	@Override
	public Bundle buildProgressBundle() {
		Bundle bundle = super.buildProgressBundle();
		bundle.putInt("countOfTotal", totalCount);
		bundle.putInt("countOfFailed", countOfFailed);
		// Both flow keys read the parent's real_flow before the next line overwrites it, so the
		// two keys end up equal.
		bundle.putLong("gzip_flow", realFlow2 + bundle.getLong("real_flow"));
		bundle.putLong("real_flow", realFlow2 +  bundle.getLong("real_flow"));
		bundle.putInt("countOfNotInstall", countOfNotInstall);
		// These are copied after the base keys, so a taskBundle value with the same name wins;
		// countOfAdd is written last, so it always reflects successCount.
		if(taskBundle != null){
			bundle.putAll(taskBundle);
		}
		bundle.putInt("countOfAdd", successCount);
		return bundle;
	}
	
	protected void updateProgress(int totalCount,int successCount,long childCurrent) {
		// When every app is done this reports 99 rather than 100, leaving the final step to the
		// base task.
		if(successCount == totalCount) {
			super.reportProgress(99.0F);
		} else {
			// childCurrent runs from 0 to 100 within the current app and is scaled to one app's
			// share. For example, totalCount 4, successCount 1 and childCurrent 50 give 25 + 12 =
			// 37.
			int per = (int)(100 * successCount / totalCount + childCurrent / totalCount);
			/*保持后面的百分比一定比前面的大*/
			if(per < lastPercent) {
				per = lastPercent;
			}
			lastPercent = per;
			reportProgress(per);
		}
	}
	
	/**
	 * 设置各种进度
	 * @param app
	 * @param childCurrent
	 */
	protected void setCurrentApp(AppInfo app, int childCurrent) {
		
		// Only a repeat of the same package is clamped; a new package may start lower.
		if(currentApp != null && currentApp.getPackageName().equals(app.getPackageName()) && childCurrent < lastChildCurrent){
			childCurrent = lastChildCurrent;
		}
		this.currentApp = app;
		lastChildCurrent = childCurrent;
		taskBundle.putParcelable("currentApp", app);
		taskBundle.putInt("KEY_CHILD_CURRENT", childCurrent);
		updateProgress(totalCount, successCount, childCurrent);

		if (progressListener != null) {
			progressListener.onSubProgress(childCurrent, 100, buildProgressBundle());
		}
	}

	@Override
	protected boolean shouldTrack() {
		return true;
	}
	
	@Override
	protected int getChangeNumber(){
		return successCount;
	}
	
	protected void initRoot(){
		// A String answer from the resolver overrides storagePath; an empty or missing value falls
		// back to the default path.
		Object pathObj = getProblemValue("PROBLEM_RETURN_STORAGE");
		if(pathObj!=null && pathObj instanceof String){
			storagePath = (String) pathObj;
		}
		if(TextUtils.isEmpty(storagePath)){
			storagePath = StoragePaths.getDefaultPath();
		}
		appRoot = new AppDataBackup(storagePath);
	}
	
	protected void checkAppList(Collection<? extends AppInfo> appList){
		// An empty list aborts the task with NetworkException before any counts are set.
		if (appList == null || appList.size() == 0) {
			throw new NetworkException("argument appList is null");
		}
	}
	
	@Override
	protected void prepare() {
		// initRoot runs first so that subclasses see appRoot and storagePath. initCounts must come
		// before initAppList because it creates taskBundle and sets totalCount.
		initRoot();
		
		List<AppInfo> appList = AppInfoCache.getApps();
		checkAppList(appList);
		
		initCounts(appList.size(), appList.get(0));
		
		initAppList(appList);
	}
	
	protected abstract void initAppList(List<AppInfo> appList);
	
	protected void initCounts(int size, AppInfo app){
		// A CountRecord from the resolver means a resumed run: the totals, success count and flow
		// are restored instead of taking the list size.
		Object obj = problemResolver.resolve(
				"PROBLEM_RESOVLER_LAST_COUNT", null);
		if (obj != null) {
			CountRecord lrc = (CountRecord) obj;
			totalCount = lrc.getTotalCount();
			successCount = lrc.getAddCount();
			realFlow2 = lrc.getRealFlow();
		} else {
			totalCount = size;
		}
		
		// A fresh bundle is built on each prepare and seeded with the total; adjustUrl receives
		// the first app of the list.
		taskBundle = new Bundle();
		taskBundle.putInt("countOfTotal", totalCount);
		adjustUrl(app);
	}
	
	protected void setInstallFlags(boolean installing, boolean highspeed) {
		taskBundle.putBoolean("KEY_IS_INSTALLING", installing);
		taskBundle.putBoolean("KEY_IS_HIGHSPEED", highspeed);
	}
	
	protected abstract void adjustUrl(AppInfo app);
}
