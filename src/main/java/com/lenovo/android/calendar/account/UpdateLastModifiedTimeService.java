/*
 * Works out the millisecond offset between the device clock and the server clock, and realigns
 * each birthday row's net_last_modified_time to it. Each intent runs on the IntentService worker
 * thread. The work happens only while the saved "time_offset_of_net" preference is 0: it fetches
 * server time, saves the new offset, then rewrites every birthday row whose local-minus-net
 * difference is not equal to the offset. Once a nonzero offset is saved, later starts do nothing.
 */
package com.lenovo.android.calendar.account;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.api.CloudApiClient;

import java.io.IOException;
import java.util.Calendar;

public class UpdateLastModifiedTimeService extends IntentService {
    /**
     * Device time minus server time in milliseconds. 0 is treated as not yet known.
     */
    private long timeOffset = 0;
    private String logTag = "UpdateLastModifiedTimeService";

    public UpdateLastModifiedTimeService() {
        super("UpdateLastModifiedTimeService");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent arg0) {
        Log.i(logTag, "UpdateLastModifiedTimeService is started.");
        
        timeOffset = PreferenceUtil.getLong(this, "time_offset_of_net", 0L);
        // An offset that happens to be exactly 0 is fetched again on every start.
        if(timeOffset == 0) {
            fetchTimeOffset();
            // If fetchTimeOffset fails, timeOffset is still 0 here, and the update runs with an
            // offset of 0.
            updateNetLastModifiedTimes();
        }
    }
    
    private void updateNetLastModifiedTimes() {
        // Selects only rows that are out of line. For example, with an offset of 5000 the clause
        // is "5000!= local_last_modified_time-net_last_modified_time".
        final String selection = timeOffset + "!= local_last_modified_time-net_last_modified_time";
        Cursor cursor = getContentResolver().query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, null, selection, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                long lmtOfLocal = cursor.getLong(cursor.getColumnIndex("local_last_modified_time"));
                // Example: local 1,000,000 and offset 5,000 give net 995,000. The difference then
                // equals the offset, so the row no longer matches the selection.
                values.put("net_last_modified_time", lmtOfLocal - timeOffset);
                // Each row is updated through its own item URI, built from the birthday URI and
                // the row's _id.
                Uri uri = Uri.parse(CalendarContract2.BirthdayUris.APP_BIRTHDAY + "/"
                        + cursor.getLong(cursor.getColumnIndex("_id")));
                getContentResolver().update(uri, values, null, null);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void fetchTimeOffset() {
        try {
            long lmtOfNet = CloudApiClient.getInstance().fetchServerTime();
            Calendar calendar =  Calendar.getInstance();
            long lmtOfLocal = calendar.getTimeInMillis();
            // Example: device 1,000,500 and server 1,000,000 give an offset of 500, which is
            // positive when the device clock is ahead. The request's network delay is included in
            // the result.
            timeOffset = lmtOfLocal - lmtOfNet;
            Log.i(logTag, "getLastModifyTime " + timeOffset);
            // Saving a nonzero value makes later service starts skip the work.
            PreferenceUtil.putLong(this, "time_offset_of_net", timeOffset);
        } catch (IOException e) {
            Log.e(logTag, "Get last modify time io exception");
            e.printStackTrace();
        } catch (SyncException e) {
            Log.e(logTag, "Get last modify time io BusinessException");
            e.printStackTrace();
        }
    }
}
