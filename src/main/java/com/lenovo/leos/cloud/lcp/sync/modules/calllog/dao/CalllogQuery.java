package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.model.CallLog;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

/**
 * Reads and writes the device's call log (CallLog.Calls) for the call-log backup and restore.
 */
public class CalllogQuery {

    /** Visits the calls of a traversal; returning false stops it. */
    public interface CalllogFilter {
        boolean matchesPhone(CallLog calllog, int cur, int total);
    }

    private final ContentResolver resolver = ContextUtil.getContext().getContentResolver();

    /** The number of calls the selection matches, as text ("" when the provider fails). */
    public String queryCount(String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(Calls.CONTENT_URI, new String[] { Calls._ID }, selection, args, null);
            return cursor == null ? "" : String.valueOf(cursor.getCount());
        } catch (Exception e) {
            LogUtil2.logError(e);
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void traverse(CalllogFilter filter, String selection, String[] args) {
        Cursor cursor = resolver.query(Calls.CONTENT_URI, null, selection, args, Calls.DATE + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            int total = cursor.getCount();
            for (int cur = 0; cursor.moveToNext(); cur++) {
                if (!filter.matchesPhone(read(cursor), cur, total)) {
                    return;
                }
            }
        } finally {
            cursor.close();
        }
    }

    /** Inserts the call; gives its new id, or "" when the insert fails. */
    public String insert(CallLog calllog) {
        try {
            Uri uri = resolver.insert(Calls.CONTENT_URI, toValues(calllog));
            return uri == null ? "" : String.valueOf(ContentUris.parseId(uri));
        } catch (Exception e) {
            LogUtil2.logError(e);
            return "";
        }
    }

    /** Writes the call over the row of its localId. */
    public void update(CallLog calllog) {
        resolver.update(ContentUris.withAppendedId(Calls.CONTENT_URI, calllog.localId), toValues(calllog), null, null);
    }

    private static ContentValues toValues(CallLog calllog) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, calllog.number);
        values.put(Calls.DATE, calllog.date);
        values.put(Calls.DURATION, calllog.duration);
        values.put(Calls.TYPE, calllog.type);
        values.put(Calls.NEW, calllog.isNew);
        values.put(Calls.IS_READ, calllog.isRead);
        values.put(Calls.NUMBER_PRESENTATION, calllog.presentation);
        return values;
    }

    private static CallLog read(Cursor c) {
        CallLog calllog = new CallLog();
        calllog.localId = c.getInt(c.getColumnIndexOrThrow(Calls._ID));
        calllog.clientId = calllog.localId;
        calllog.number = c.getString(c.getColumnIndexOrThrow(Calls.NUMBER));
        calllog.date = c.getLong(c.getColumnIndexOrThrow(Calls.DATE));
        calllog.duration = c.getLong(c.getColumnIndexOrThrow(Calls.DURATION));
        calllog.type = c.getInt(c.getColumnIndexOrThrow(Calls.TYPE));
        calllog.isNew = c.getInt(c.getColumnIndexOrThrow(Calls.NEW));
        calllog.isRead = c.getInt(c.getColumnIndexOrThrow(Calls.IS_READ));
        calllog.presentation = c.getInt(c.getColumnIndexOrThrow(Calls.NUMBER_PRESENTATION));
        calllog.cachedName = c.getString(c.getColumnIndexOrThrow(Calls.CACHED_NAME));
        calllog.cachedNumberLabel = c.getString(c.getColumnIndexOrThrow(Calls.CACHED_NUMBER_LABEL));
        calllog.cachedNumberType = c.getInt(c.getColumnIndexOrThrow(Calls.CACHED_NUMBER_TYPE));
        return calllog;
    }
}
