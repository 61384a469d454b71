/*
 * Shared helpers for birthday sync. They build account-bound requests to the calendar server and
 * check its JSON replies, and map photo URIs into the reminder cache directory. They also update
 * per-birthday sync metadata to record where the current photo is saved, compute checksums over
 * all reminders or birthdays, and gate sync on provider availability. Much of the state they read
 * or change lives in ReminderUris and BirthdayCacheManager.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.AuthException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.BirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ContentBirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderUris;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Birthday;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.CalendarEvent;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayUtils {

    public static JSONObject parseResponse(String responseData)
            throws SyncException {
        JSONObject json;
        int result;
        // A body that is not JSON or lacks an integer result is reported as AuthException rather
        // than a plain sync failure. Any nonzero result becomes a SyncException carrying the error
        // text, which may be empty.
        try {
            json = new JSONObject(responseData);
            result = json.getInt("result");
        } catch (JSONException e) {
            throw new AuthException(e);
        }
        if (result != 0) {
            String error = json.optString("error");
            throw new SyncException(error);
        }
        return json;
    }

    public static final HttpRequest2 createRequest(String buzzURL) {
        String requestUrl = buzzURL;
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        // Each call creates a new request bound to the current account id and the calendar server
        // addresses, with the given path resolved against them.
        HttpRequest2 roller = new HttpRequest2(
                ServerAddresses.getCalendarAddresses(), requestUrl,
                lenovoId, "sync.service.example");
        return roller;
    }

    public static String nullToEmpty(String source) {
        return source == null ? "" : source;
    }

    public static File getPhotoFile(String photoUri) {
        File file = null;
        // An empty URI, or one that is just the separator, gives null, as does an unset cache
        // directory.
        if (TextUtils.isEmpty(photoUri) || photoUri.equals(File.separator)) {
            return file;
        }
        String dirPath = ReminderUris.cacheDir;
        if (dirPath != null) {
            String photoName = photoUri;
            // Only the last path segment is kept, so a/b/c.jpg maps to c.jpg inside the cache
            // directory; a URI with no separator is used whole.
            int index = photoUri.lastIndexOf(File.separator);
            if (index > -1) {
                photoName = photoUri.substring(index + 1);
            }
            String fullFilePath = dirPath + File.separator + photoName;
            file = new File(fullFilePath);
        }
        return file;
    }

    public static String getPhotoPath(String photoUri) {
        File file = getPhotoFile(photoUri);
        // Returns an empty string when no file can be derived; in the V2 layout only the file name
        // is returned, otherwise the absolute path.
        return file == null ? "" : ReminderUris.isV2 ? file.getName() : file.getAbsolutePath();
    }

    /**
     * 标记本地保存成功
     */
    public static void markLocalSynced(String currentUser, Birthday birthDay) {
        // Across the three mark methods, extra1 holds the photo URI saved remotely and extra2 the
        // one saved locally; here the remote slot is cleared. Nothing is written if no metadata
        // exists for this user and local id.
        SyncMetadata syncMeta = BirthdayCacheManager.findCalendarMetadata(currentUser, birthDay.getLocalId());
        if (syncMeta != null) {
            syncMeta.setExtra1("");
            syncMeta.setExtra2(birthDay.getPhotoUri());
            BirthdayCacheManager.cacheMetadata(syncMeta);
        }
    }

    /**
     * 标记远程保存成功
     */
    public static void markRemoteSynced(String currentUser, Birthday birthDay) {
        SyncMetadata syncMeta = BirthdayCacheManager.findCalendarMetadata(currentUser, birthDay.getLocalId());
        if (syncMeta != null) {
            syncMeta.setExtra1(birthDay.getPhotoUri());
            syncMeta.setExtra2("");
            BirthdayCacheManager.cacheMetadata(syncMeta);
        }
    }

    /**
     * 标记远程和本地均保存成功
     */
    public static void markBothSynced(String currentUser, Birthday birthDay) {
        SyncMetadata syncMeta = BirthdayCacheManager.findCalendarMetadata(currentUser, birthDay.getLocalId());
        if (syncMeta != null) {
            syncMeta.setExtra1(birthDay.getPhotoUri());
            syncMeta.setExtra2(birthDay.getPhotoUri());
            BirthdayCacheManager.cacheMetadata(syncMeta);
        }
    }

    /**
     * 生成生日代办记录的摘要信息
     */
    public static String encodeBirthdayRecords() {
        StringBuilder sb = new StringBuilder();
        ReminderDao dao = new ReminderProviderDao();
        // Hash strings are joined in the order getAll returns the rows, so the same rows in
        // another order give a different checksum. With no rows the result is an empty string
        // instead of a checksum.
        List<CalendarEvent> datas = dao.getAll();
        if (datas != null && !datas.isEmpty()) {
            for (CalendarEvent item : datas) {
                sb.append(item.toHashString());
            }
            return ChecksumUtils.checksum(sb.toString().getBytes());
        } else {
            return "";
        }
    }
    
    /**
     * 生成生日信息的摘要信息
     */
    public static String encodeBirthdayInfos() {
        StringBuilder sb = new StringBuilder();
        BirthdayDao dao = new ContentBirthdayDao();
        // Uses the same scheme as encodeBirthdayRecords, applied to the birthdays found by the
        // content DAO.
        List<Birthday> datas = dao.findAll();
        if (datas != null && !datas.isEmpty()) {
            for (Birthday item : datas) {
                sb.append(item.toHashString());
            }
            return ChecksumUtils.checksum(sb.toString().getBytes());
        } else {
            return "";
        }
    }
    
    /**
     * 判断生日同步是否可以使用
     */
    public static boolean isBirthdaySyncAvailable() {
        // Both flags must hold for sync to proceed; the missing table is checked first, so it is
        // the one logged when both fail.
        if (!ReminderUris.providerAvailable) {
            LogUtil2.logInfo("没有私有数据库表，退出生日代办同步操作");
            return false;
        }

        if (!ReminderUris.providerReady) {
            LogUtil2.logInfo("没有可以使用的ContentProvider，退出生日代办同步操作");
            return false;
        }

        return true;
    }
}
