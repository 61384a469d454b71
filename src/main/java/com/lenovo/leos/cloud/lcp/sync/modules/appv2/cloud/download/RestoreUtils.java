/*
 * Static helpers for sizing and checking app restores. needsInstall compares the local version
 * code with the cloud one, and getNeedSize, sizeOf and totalSizeOf build byte counts from it.
 * hasEnoughSpace checks free storage before a restore, and getBreakpointFile builds the resume
 * file name for each download.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.download;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RestoreUtils {
    /**
     * 获取一组应用所占空间大小
     */
    public static long totalSizeOf(Context context, List<CloudAppInfo> list) {
        long totalSize = 0;
        for (CloudAppInfo info : list) {
            totalSize += sizeOf(context, info);
        }
        return totalSize;
    }

    /**
     * 获取单个应用所占空间大小
     */
    public static long sizeOf(Context context, AppInfo info) {
        long size = getNeedSize(context, info);
        // A zero need means the same version is installed and there is no data, so the APK size is
        // used instead to keep the count above zero.
        if (size == 0) {
            size = info.getSize();
        }
        return size;
    }

    public static long getNeedSize(Context context, AppInfo info) {
        if (!needsInstall(context, info)) {
            return info.getZippedAppDataSize();
        } else {
            // Install needed: APK plus zipped data, for example 30 MB + 10 MB = 40 MB.
            return info.getSize() + info.getZippedAppDataSize();
        }
    }

    /**
     * 检查应用是否需要安装
     */
    public static boolean needsInstall(Context context, AppInfo appItem) {
        String pn = appItem.getPackageName();

        LocalAppInfo localApp = LocalAppUtils.loadAppInfo(context, pn);
        // Any version difference counts, older or newer, as does a missing local app.
        return localApp == null || localApp.getVersionCode() != appItem.getVersionCode();
    }

    /**
     * 判断是否有足够的空间满足应用恢复需求（另需预留100MB）
     */
    public static boolean hasEnoughSpace(String root, CloudAppInfo appItem) {
        // The zipped data is counted twice during download; for example APK 30 MB, zipped 10 MB
        // and data 25 MB need 50 MB to download and 55 MB to restore.
        long needDownloadSize = appItem.getSize() + 2 * appItem.getZippedAppDataSize();
        long needRestoreSize = appItem.getSize() + appItem.getAppDataSize();
        String dafaultStorage = ExternalStorage.getExternalStorageMountedPath();
        // On the default storage both needs plus the 100 MB reserve must fit in one place;
        // otherwise each storage is checked on its own.
        if (dafaultStorage != null && dafaultStorage.equals(root)) {
            return ExternalStorage.getAvailableSpace(root) > (needDownloadSize + needRestoreSize) + 104857600L;
        } else {
            return ExternalStorage.getAvailableSpace(root) > needDownloadSize + 104857600L && ExternalStorage.getAvailableSpace(dafaultStorage) > needRestoreSize + 104857600L;
        }

    }

    /**
     * 获取断点文件路径
     */
    public static String getBreakpointFile(String breakFilePath, AppInfo app, boolean isData) {
        // The name holds today's date and the isData flag printed as true or false, so a
        // breakpoint from an earlier day is not reused, and an app's APK and data breakpoints
        // differ.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateStr = sdf.format(new Date());
        String breakpointFile = breakFilePath
                + isData + dateStr + "-" + app.getPackageName() + app.getSize() + ".break";
        return breakpointFile;
    }
}
