/*
 * Chooses, once per process in its static initializer, which calendar content provider addresses
 * the birthday and reminder DAOs use. It first asks SyncMetadataProviderDao whether a sync table
 * exists; if so it tries the sync-package (V2) birthday and event URIs, then the app-package (V1)
 * ones, and once either works it prepares a temporary directory on external storage. The public
 * static fields record the outcome for other code; if nothing succeeds, the V1 URIs stay in place
 * with providerReady false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.File;

/**
 * 统一日历的生日数据库访问，辅助V1,V2接口变通
 */
public class ReminderUris {

    private static String birthdayUriV1Str = "content://" + CalendarPackages.getAppPackage() + "/birthday";
    private static String birthdayUriV2Str = "content://" + CalendarPackages.getSyncPackage() + "/birthday";

    private static String reminderUriV1Str = "content://" + CalendarPackages.getAppPackage() + "/event";
    private static String reminderUriV2Str = "content://" + CalendarPackages.getSyncPackage() + "/event";

    // Calendar客户端Sync接口的临时文件目录
    public static String cacheSubDir = "/Android/data/com.lenovo.calendar/cache/tmp";

    /**
     * These default to V1 and are replaced only when both V2 URIs answer a query.
     */
    public static Uri birthdayUri = Uri.parse(birthdayUriV1Str);
    public static Uri reminderUri = Uri.parse(reminderUriV1Str);

    public static boolean isV2 = false;
    // 是否完成初始化
    public static boolean providerReady = false;
    // 是否存在sync表
    public static boolean providerAvailable = false;
    // 临时文件目录，无SD卡时为null
    public static String cacheDir = null;

    /**
     * 检查版本数据库是否可用，优先使用V2接口，否则回退到V1接口
     */
    static {

        // Without a sync table no provider probe runs, so providerReady stays false and cacheDir
        // stays null.
        providerAvailable = hasSyncTable();

        if (providerAvailable) {

            Context ctx = ContextUtil.getContext();
            ContentResolver cr = ctx.getContentResolver();

            Uri birthUriV2 = Uri.parse(birthdayUriV2Str);
            Uri reminderUriV2 = Uri.parse(reminderUriV2Str);

            // Both V2 URIs must answer before switching, so birthday and reminder access never mix
            // versions.
            if (canQuery(cr, birthUriV2) && canQuery(cr, reminderUriV2)) {
                LogUtil2.logInfo("生日提醒ContentProvider V2接口初始化成功");
                // V2
                birthdayUri = birthUriV2;
                reminderUri = reminderUriV2;
                isV2 = true;
                providerReady = true;
            } else if (canQuery(cr, birthdayUri) && canQuery(cr, reminderUri)) {
                LogUtil2.logInfo("生日提醒ContentProvider V1接口初始化成功");
                providerReady = true;
            }

            if (providerReady) {
                cacheDir = ensureCacheDir();
            }
        }
    }

    private static boolean hasSyncTable() {
        SyncMetadataDao dao = new SyncMetadataProviderDao();
        int tableState = dao.queryVersion();
        // queryVersion returns 1 or 2 when the table exists, so any positive state counts; the
        // call also sets SyncMetadata.contentCrcEnabled when the ex1 column is present.
        return tableState > 0;
    }

    private static boolean canQuery(ContentResolver cr, Uri uri) {
        Cursor cursor = null;
        boolean result = false;
        try {
            // A non-null cursor is taken as proof the URI is served; a null cursor or any
            // exception counts as unusable.
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                result = true;
            }
        } catch (Exception e) {
            // provider不可用
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static String ensureCacheDir() {

        String dirPath = null;
        try {
            // Only mounted external storage yields a directory; otherwise, or on any error, null
            // is returned.
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                // The path is the storage root plus cacheSubDir; mkdirs creates missing parents
                // and its result is not checked.
                dirPath = sdCardDir + cacheSubDir;
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } else {
                dirPath = null;
            }
        } catch (Throwable e) {
            LogUtil2.logError(e);
            dirPath = null;
        }
        return dirPath;
    }

}
