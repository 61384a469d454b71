/*
 * Restores a list of cloud apps one at a time. For each app it checks free space, downloads the
 * APK when the local copy is missing or has a different version, downloads the zipped app data if
 * there is any, installs the APK and then moves the data into place. doWork sets up tracking and
 * network listening and then runs the loop, which stops at the first non-zero value in the
 * inherited result field. Downloads write to resumable pipes whose ProgressCallback feeds
 * updateProgress, which shares baseProgress, childUploaded and totalSize2 across the APK and data
 * phases of one app. Outcomes go to problemResolver when one is attached.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.download;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.CurrentUriHolder;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.auth.CosClient;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.FileOdometerStore;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.cache.AppInfoCache;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.AppSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkObserver;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ModuleDirs;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkStrategyUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AppRestoreTask extends AppSyncTask {
    /**
     * In updateProgress downloaded bytes fill at most 98 of an app's progress; 99 is set when the
     * download ends and 100 after the app is fully restored.
     */
    private static long DEFAULT_PROGRESS_WEIGHT = 98L; // 总进度的98%
    private AppInstallerProxy appInstaller; // 应用安装类
    private CosClient downloader; // 云端下载类
    private List<CloudAppInfo> appList;
    /**
     * updateProgress divides by this, so it must be set from RestoreUtils.sizeOf before any
     * progress callback for the app arrives.
     */
    private long totalSize2; // 当前应用需要恢复的大小，用于计算单个应用的进度
    /**
     * Lets updateProgress notice when callbacks switch to a different app, so it can reset the
     * per-app counters.
     */
    private AppInfo lastAppInfo;
    /**
     * Holds the APK bytes already counted when the data download starts, so the data phase carries
     * on the same bar instead of restarting at zero.
     */
    private long baseProgress; // 进度基准值
    /**
     * Set by downloadData before its transfer starts; the first updateProgress call after that
     * takes childUploaded into baseProgress and clears this flag.
     */
    private boolean isDataPhase = false; // 是否刚进入数据包下载阶段

    /**
     * 复原
     */
    public AppRestoreTask() {
        super(SyncDataType.SyncDataKind.APP);
        // Breakpoint files for resumed downloads are written under this directory, so it is
        // created before any download.
        backupDir = ModuleDirs.getModuleDir("app") + "restore" + File.separator;
        File breakfile = new File(backupDir);
        if (!breakfile.exists()) {
            breakfile.mkdirs();
        }
        appInstaller = new AppInstallerProxy();
		// A single downloader serves every APK and data download of this task.
		downloader = CosClient.forBucket((String) null);
    }

    @Override
    protected void doWork() throws SyncException, SyncException2, IOException, JSONException {
        // Order matters: the first app is shown at 0, cloud items are saved, network listening
        // starts before any retried download, and the total size is known before the loop;
        // cancellation is checked between the steps.
        startTime = System.currentTimeMillis();
        setCurrentApp(appList.get(0), 0);
        appDataManager.saveCloudItems(appList);
        observer.startListening(NetworkStrategyUtil.isEnabled(NetworkStrategyUtil.TYPE_FIRST));
        checkCancelled();
        computeTotalSize();
        checkCancelled();
        restoreAppList();
    }

    /**
     * 计算需要复原总的大小
     */
    private void computeTotalSize() {
        // The total is the sum of RestoreUtils.sizeOf for every app, which counts only the parts
        // that will actually be downloaded.
        totalSize = RestoreUtils.totalSizeOf(context, appList);
    }

    /**
     * 复原应用列表
     */
    private void restoreAppList() throws IOException, SyncException, JSONException {
        // Publishes the overall progress with the current success count before any app starts.
        updateProgress(totalCount, successCount, 0L);
        for (CloudAppInfo appItem : appList) {
            // result holds the outcome of the previous app, so any non-zero code ends the run and
            // later apps are left untouched.
            if (result != 0) {
                // 出现错误则停止
                break;
            }
            LogUtil2.logInfo("app_restore_task:" +
                    "info," + appItem.getPackageName() +
                    "," + appItem.getVersionCode() +
                    "," + appItem.getSize() +
                    "," + appItem.getZippedAppDataSize());

            //本次需要恢复的项目长度
            totalSize2 = RestoreUtils.sizeOf(context, appItem);
            // 进度更新相关复位（针对应用恢复）
            resetProgress(appItem);
            checkCancelled();
            // Setting 1 triggers the overall progress update for the new app before its downloads
            // begin.
            setCurrentApp(appItem, 1); // 保证总进度更新
            // Space is checked before downloading anything; failure sets code 7 and stops the
            // whole restore.
            if (!RestoreUtils.hasEnoughSpace(storagePath, appItem)) {
                result = 7;//No_space
                updateProgress(totalCount, successCount, 0L);
                break;
            }

            restoreApp(appItem);
            // 恢复失败则停止
            if (result != 0) {
                updateProgress(totalCount, successCount, 0L);
                break;
            }
            // Only an app that fully succeeded is removed from the selection and the cache, so
            // after a stopped run the failed and unprocessed apps are still selected.
            appDataManager.removeSelectItem(appItem.getPackageName());
            AppInfoCache.removeApp(appItem);
            setCurrentApp(appItem, 100);
            ++successCount;
        }
    }

    /**
     * 进度更新相关复位（针对应用恢复）
     */
    private void resetProgress(AppInfo appItem) {
        // lastAppInfo is left as it is, so updateProgress still sees the app change and resets the
        // counters again.
        baseProgress = 0;
        childUploaded = 0;
        setInstallFlags(false, false);
    }

    /**
     * 恢复一个应用
     */
    protected void restoreApp(CloudAppInfo appItem) throws IOException, SyncException, JSONException {
        // Cleared so that a flag left over from the previous app cannot shift this app's progress.
        isDataPhase = false;
        File appPath = null;
        File appDataFile = null;
        // 文件下载
        if (RestoreUtils.needsInstall(context, appItem)) {
            checkCancelled();
            appPath = downloadApk(appItem);// 下载应用文件
            checkCancelled();
            if (appPath != null) {
                appDataFile = downloadData(appItem);// 下载数据文件
            }
        } else {
            checkCancelled();
            appDataFile = downloadData(appItem);// 下载数据文件
        }

        // This path is taken when a file was obtained or work was expected; if both downloads gave
        // nothing, installApp returns at once and the code left by the failed download is what
        // gets reported.
        if (appPath != null || appDataFile != null || RestoreUtils.needsInstall(context, appItem) || appItem.getZippedAppDataSize() != 0) {
            // 更新进度，准备安装应用、导入数据
            updateProgress(appItem, -1L);
            installApp(appItem, appPath, appDataFile);
            reportInstallState(result, appItem);
        } else {
            // Reached when the same version is already installed and there is no data, so the app
            // counts as restored without any transfer.
            LogUtil2.logInfo("app_restore_task: not need restore");
            setCurrentApp(appItem, 99);
            updateProgress(appItem, -1L);
            result = 0;
            reportInstallState(result, appItem);
        }
    }

    /**
     * 需要应用升级，下载Apk文件
     */
    private File downloadApk(final CloudAppInfo appItem) throws IOException, SyncException, JSONException {
        // When LocalAppUtils.getApkFile supplies an existing APK it is used as is and no download
        // is made.
        File apkFile = LocalAppUtils.getApkFile(appItem);
        if (apkFile == null) {
            long time = System.currentTimeMillis();
            LogUtil2.logInfo("app_restore_task:app down");
            final String downFileName = getApkTempFile(appItem).getAbsolutePath();
            // Recoverable codes are thrown as IOException so the observer's retry handling treats
            // them as network errors; any other code, including 0, is returned and stored in
            // result.
            result = (Integer) observer.runWithRetry(new NetworkObserver.Retryable() {
                @Override
                public Object call() throws IOException, CancelException,
                        ServerException {
                    int resultCode = downloadApkFile(appItem, downFileName);
                    if (ErrorCodeMapper.isRecoverableCode(resultCode)) {
                        throw new IOException("Network error:result=" + resultCode);
                    } else {
                        return resultCode;
                    }
                }
            });
            // On failure null is returned and result keeps the code, which makes restoreApp skip
            // the data download.
            if (result == 0) {
                apkFile = new File(downFileName);
            } else {
                apkFile = null;
            }
            LogUtil2.logInfo("app_restore_task:app down, time=" + (System.currentTimeMillis() - time) + ",result=" + result);
        }
        return apkFile;
    }

    /**
     * 下载应用安装包，返回下载结果
     */
    public int downloadApkFile(CloudAppInfo appItem, String fileNmae) throws CancelException {
        int result;
        // The APK URL comes from the cloud version record and is also set in CurrentUriHolder
        // before the transfer.
        String downloadUrl = appItem.getVersion().getUrl();

        checkCancelled();
        // 获取应用apk断点文件路径
        String breakpointFile = RestoreUtils.getBreakpointFile(backupDir, appItem, false);
        // 准备应用进度断点存储
        CurrentUriHolder.setCurrentUri(downloadUrl);
        FileOdometerStore fileBaseBreakpointSupport = new FileOdometerStore(breakpointFile);
        // 数据传输的管道，其中包括接收方，回调方和断点文件记录器
        FileOutputPipe outputPipe = new ResumableDownloader(downloadUrl, appItem.getSize(), fileNmae, fileBaseBreakpointSupport, new ProgressCallback(appItem));

        // 开始请求下载
        UploadFuture downloadFuture = downloader.downloadToPipe(outputPipe);
        // The future is registered only while the blocking getResult call runs.
        addFuture(downloadFuture);
        UploadFuture.TaskResult downloadResult = downloadFuture.getResult();
        removeFuture(downloadFuture);
        // On success realFlow2 is credited with the whole APK size, not with the bytes received in
        // this run; other outcomes are mapped to a code by parseResult.
        if (downloadResult.hasCapacity()) {
            realFlow2 += appItem.getSize();
            result = 0;
            return result;
        }
        result = parseResult(downloadResult);
        return result;
    }

    /**
     * 下载应用恢复所需的数据包
     */
    private File downloadData(final CloudAppInfo appItem) throws IOException, SyncException, JSONException {
        File result = null;
        // Apps with no zipped data return null and leave result unchanged.
        if (appItem.getZippedAppDataSize() > 0) {
            isDataPhase = true;
            long time = System.currentTimeMillis();
            LogUtil2.logInfo("app_restore_task:data down");
            final String dataFileName = getDataTempFile(appItem).getAbsolutePath();
            this.result = (Integer) observer.runWithRetry(new NetworkObserver.Retryable() {
                @Override
                public Object call() throws IOException, CancelException,
                        ServerException {
                    int resultCode = downloadDataFile(appItem, dataFileName);
                    if (ErrorCodeMapper.isRecoverableCode(resultCode)) {
                        throw new IOException("Network error,result=" + resultCode);
                    } else {
                        return resultCode;
                    }
                }
            });
            // The local result shadows the field here; on failure null is returned and this.result
            // holds the code.
            if (this.result == 0) {
                result = new File(dataFileName);
            }
            LogUtil2.logInfo("app_restore_task:data down,time=" + (System.currentTimeMillis() - time) + ",result" + this.result);
        }
        return result;
    }

    /**
     * 应用数据包下载
     */
    private int downloadDataFile(CloudAppInfo appItem, String fileName) throws CancelException {
        int result;
        checkCancelled();
        String downloadUrl = appItem.getDataUrl();
        checkCancelled();
        //获取断点文件路径
        String breakpointFile = RestoreUtils.getBreakpointFile(backupDir, appItem, true);
        CurrentUriHolder.setCurrentUri(downloadUrl);
        //准备进度存储
        FileOdometerStore fileBaseBreakpointSupport = new FileOdometerStore(breakpointFile);
        // 进行数据接收方回调注册
        FileOutputPipe outputPipe = new FileOutputPipe(downloadUrl, appItem.getZippedAppDataSize(), fileName, fileBaseBreakpointSupport, new ProgressCallback(appItem));
        UploadFuture downloadFuture = downloader.downloadToPipe(outputPipe);
        addFuture(downloadFuture);
        UploadFuture.TaskResult downloadResult = downloadFuture.getResult();
        removeFuture(downloadFuture);
        // As with the APK, success credits realFlow2 with the full zipped data size.
        if (downloadResult.hasCapacity()) {
            realFlow2 += appItem.getZippedAppDataSize();
            result = 0;
            return result;
        }
        return parseResult(downloadResult);
    }

    /**
     * 存储应用恢复数据包
     */
    private File getDataTempFile(CloudAppInfo app) {
        File temp = RestoreFiles.getDataTempFile(app.getPackageName());
        // Anything left at the temp path is deleted first, so the download writes into an empty
        // target.
        FileUtil.deleteRecursively(temp);
        return temp;
    }

    /**
     * 存储apk文件
     */
    private File getApkTempFile(CloudAppInfo app) {
        File temp = RestoreFiles.getApkTempFile(app.getPackageName());
        // Same clearing as for the data file: the APK target path starts empty before each
        // download.
        FileUtil.deleteRecursively(temp);
        return temp;
    }

    /**
     * 返回应用安装状态，以及应用需安装所需要的云端信息
     * */
    private void reportInstallState(int resultCode, CloudAppInfo appItem) {
        // The report is sent only when a problemResolver is attached, carrying the code and the
        // cloud info.
        if (problemResolver != null) {
            Map<String, Object> problemValue = new HashMap<>();
            problemValue.put("APP_INSTALLER_RESULT_CODE", resultCode);
            problemValue.put("APP_INSTALLER_CLOUD_INFO", appItem);
            problemResolver.resolve("PROBLEM_RETURN_INSTALL_STATE", problemValue);
        }
    }

    /**
     * 安装APK文件，数据还原
     * */
    private void installApp(CloudAppInfo appItem, File appPath, File appDataFile) throws CancelException {
        // When nothing was obtained it returns without touching result, so the download failure
        // code stands.
        if (appPath == null && appDataFile == null) {
            return;
        }

        int result = 0;
        // Space is checked again after the downloads, since they have used storage since the
        // loop's check.
        if (!RestoreUtils.hasEnoughSpace(storagePath, appItem)) {
            result = 7;//No_space
            this.result = result;
        } else if (appPath != null) {
            // 卸载本地版本较新的应用
            LocalAppInfo localApp = LocalAppUtils.loadAppInfo(context, appItem.getPackageName());
            // A newer local version would block installing the older cloud APK, so it is
            // uninstalled first; if that fails the code is 2 and nothing is installed.
            if (localApp != null && localApp.getVersionCode() > appItem.getVersionCode()) {
                if (!uninstallConflictingApp(appItem, appItem.getPackageName(), localApp)) {
                    LogUtil2.logInfo("app_restore_task:unInstallApp error");
                    result = 2;//APP_INSTALL_CONFLICT
                } else {
                    result = installApk(appItem, appPath);
                }
            } else {
                // 安装APK（包括升级），此处传入的已经是apk文件路径
                result = installApk(appItem, appPath);
            }
        }

        // With a data file only, appPath is null, result stays 0 and the data restore goes ahead.
        if (result == 0) {
            restoreData(appItem, appDataFile);
        } else {
            //安装失败时将应用程序数据文件移至补偿目录
            if (appDataFile != null && appDataFile.exists()) {
                appDataFile.renameTo(RestoreFiles.getDataTargetFile(appItem));
            }
        }
    }

    /**
     * 应用数据还原
     * */
    private void restoreData(CloudAppInfo appItem, File appDataFile) {
        // If the app did not end up installed, this returns without reporting; otherwise it
        // reports here, and restoreApp reports again afterwards, so the resolver can get two
        // reports for one app.
        if (appDataFile != null && appDataFile.exists()) {// 是否存在补偿数据
            if (appItem.getZippedAppDataSize() > 0) {
                LocalAppInfo appinfo = LocalAppUtils.loadAppInfo(context, appItem.getPackageName());
                if (appinfo != null) {
                    long restoreDateTime = System.currentTimeMillis();
                    LogUtil2.logInfo("app_restore_task:restore data");
                    if (!restoreDataFile(appItem, appinfo.getApplicationInfo(), appDataFile)) {
                        // 16 is written to the field, so the loop stops after this app.
                        result = 16;//Data_invalid
                    }
                    LogUtil2.logInfo("app_restore_task::restore data,time=" + (System.currentTimeMillis() - restoreDateTime) + ",result=" + result);
                } else {
                    return;//应用安装失败，则直接返回
                }
            }
            reportInstallState(result, appItem);
        }
    }

    /**
     * 还原应用程序数据文件.
     * 若数据文件属于当前的用户信息文件，则默认执行替换操作
     * */
    private boolean restoreDataFile(CloudAppInfo cloudApp, ApplicationInfo info, File temp) {
        boolean restored = true;
        // A missing or empty data file gives false without any file being moved.
        if (temp != null && temp.exists() && temp.length() != 0) {
            try {
                // The data is moved only if RestoreFiles matches it to the installed app's uid;
                // otherwise it goes to the target path and false is returned.
                if (!RestoreFiles.isDataOwnedByUid(cloudApp.getPackageName(), info.uid)) {//检查数据文件是否属于当前用户
                    if (temp.exists()) {// 若数据文件不属于当前用户，则放入补偿目录
                        temp.renameTo(RestoreFiles.getDataTargetFile(cloudApp));
                    }
                    return false;
                }
                RestoreFiles.moveDataFile(cloudApp, temp);
                // After the move, whatever is left at the target path is deleted.
                FileUtil.deleteRecursively(RestoreFiles.getDataTargetFile(cloudApp));
            } catch (IOException e) {
                LogUtil2.logWarning(e);
                // An IOException still returns true, but the code set here (1 or 699, by
                // isCancelled) stops the app loop.
                result = isCancelled() ? 1 : 699;
            }
        } else {
            restored = false;
        }
        return restored;
    }

    /**
     * 卸载已存在版本高于需要安装的程序
     * */
    private boolean uninstallConflictingApp(AppInfo appItem, String pn, LocalAppInfo localApp) {
        boolean result;
        try {
            // An IOException from the installer counts as a failed uninstall, and the uninstall is
            // reported only when it succeeded.
            result = appInstaller.uninstall(context, pn);
            if (result) {
                reportUninstall(appItem, localApp);
            }
        } catch (IOException e) {
            result = false;
            LogUtil2.logWarning(e);
        }
        return result;
    }

    /**
     * Tells the resolver which cloud and local versions were involved when a newer local app was
     * removed.
     */
    private void reportUninstall(AppInfo appItem, LocalAppInfo localApp) {
        if (problemResolver != null) {
            Map<String, Object> problemValue = new HashMap<>();
            problemValue.put("RESOLVER_UNINSTALL_CLOUD_APP_INFO", appItem);
            problemValue.put("RESOLVER_UNINSTALL_LOCAL_APP_INFO", localApp);
            problemResolver.resolve("RESOLVER_UNINSTALL_VERSION_CODE", problemValue);
        }
    }

    /**
     * 安装App
     */
    private int installApk(CloudAppInfo appItem, File downloadFilePath) throws CancelException {

        int result;
        // A non-null path that does not exist gives 8; a null path skips the install and returns
        // 0.
        if (downloadFilePath != null && !downloadFilePath.exists()) {
            result = 8;//Data_file_not_exist
            return result;
        }

        long installTime = System.currentTimeMillis();
        LogUtil2.logInfo("app_restore_task:apk install");
        checkCancelled();
        result = 0;
        if (downloadFilePath != null) {
            // The installer's raw code is stored in taskBundle every time; 1 means success here,
            // so the APK is deleted, and any other code is counted as not installed and returned.
            int resultCode = appInstaller.install(context, downloadFilePath);
            taskBundle.putInt("APP_INSTALLER_RESULT_CODE", resultCode);
            if (resultCode == 1) {
                LocalAppUtils.deleteApkFile(downloadFilePath);
            } else {
                ++countOfNotInstall;
                result = resultCode;
            }
        }
        LogUtil2.logInfo("app_restore_task:apk install,time=" + (System.currentTimeMillis() - installTime) + ",result=" + result);
        return result;
    }

    @Override
    protected void initAppList(List<AppInfo> list) {
        // Each entry is cast to CloudAppInfo, so a list holding another AppInfo kind throws
        // ClassCastException.
        this.appList = new ArrayList<>(totalCount);
        for (AppInfo info : list) {
            CloudAppInfo cloudAppInfo = (CloudAppInfo) info;
            appList.add(cloudAppInfo);
        }
        checkAppList((Collection) appList);
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_APP_RESTORE_DEFAULT_FINISH";
    }

    @Override
    protected void adjustUrl(AppInfo appInfo) {
        // Only apps with app data change the track type: for example V1_APP_RESTORE_DEFAULT_FINISH
        // becomes V1_APP_DATA_RESTORE_DEFAULT_FINISH.
        if (!TextUtils.isEmpty(trackType)) {
            if (appInfo.getAppDataSize() > 0) {
                try {
                    trackType = trackType.replaceFirst("APP_RESTORE", "APP_DATA_RESTORE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 更新进度值
     */
    private void updateProgress(AppInfo appInfo, long downloadedSize) {
        checkCancelled2();

        long childCurrent;

        // A different app from the last call starts from zero.
        if (!appInfo.equals(lastAppInfo)) {
            // 模块初始情况
            childUploaded = 0;
            baseProgress = 0;
            lastAppInfo = appInfo;
        }

        // At the switch to data download the APK bytes become the base, for example 40 MB, and
        // childUploaded starts again from the data bytes.
        if (isDataPhase) {// 开始下载数据包，重设参数
            isDataPhase = false;
            this.baseProgress = childUploaded;
            this.childUploaded = 0;
        }

        // -1 marks the end of the downloads and moves the app to 99 and the install stage.
        if (downloadedSize == -1) {
            // 下载结束
            long previousChildUploaded = childUploaded;
            setInstallFlags(true, false);
            childCurrent = 99;
        } else {
            // 下载进度更新
            setInstallFlags(false, false);
            // uploadedFlow grows only by the bytes since the previous callback.
            uploadedFlow += downloadedSize - childUploaded;
            childUploaded = downloadedSize;
            // For example, with a 40 MB base, 5 MB of data received and totalSize2 of 50 MB, the
            // result is 45 × 98 / 50 = 88.
            childCurrent = ((childUploaded + baseProgress) * DEFAULT_PROGRESS_WEIGHT) / totalSize2;
        }
        setCurrentApp(appInfo, (int) childCurrent);
    }

    @Override
    protected void trackIfNeeded() {
        // The overall duration is fixed here, and the network strategy and listener are shut down
        // before the parent's tracking.
        duration = System.currentTimeMillis() - startTime;
        NetworkStrategyUtil.setDisabled(NetworkStrategyUtil.TYPE_FIRST);
        observer.stopListening();
        super.trackIfNeeded();
    }

    /**
     * Only onProgress does anything: it passes the bytes received so far to updateProgress and
     * ignores the total.
     */
    private class ProgressCallback implements SyncListener {
        private AppInfo app;

        public ProgressCallback(AppInfo app) {
            this.app = app;
        }

        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            updateProgress(app, current);
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
        }
    }
}
