/*
 * Restores the newest backup on a worker thread and reports the outcome to a Handler. run calls
 * restoreLatest, which picks the backup folder with the largest numeric name. It passes that
 * folder and the progress listener to BackupRestoreUtils.restore, then sends the integer outcome
 * in a message bundle under the key result.
 */
package com.lenovo.android.calendar.common.backup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lenovo.android.calendar.vcalendar.ProgressListener2;

import java.io.File;

public class RestoreThread extends Thread {

    private Handler handler;
    private Context context;
    private ProgressListener2 listener;

    public RestoreThread(Handler handler, Context context,
            ProgressListener2 listener) {
        this.handler = handler;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The restore runs on this worker thread; only the Message crosses back, and it is handled
        // on the Handler's own looper thread.
        int result = restoreLatest(context, listener);
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt("result", result);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    private static int restoreLatest(final Context context,
            ProgressListener2 listener) {
        // Stays 4 on every failure path below and becomes 3 only when restore returns true.
        int retval = 4;

        // list backup dir
        File backupdir = BackupRestoreUtils.getBackupDir();
        if (backupdir == null) {
            Log.e("BackupRestoreUtils", "yykkmm getFilesDir failed");
            return retval;
        }
        String[] backupfiles = backupdir.list();

        // get latest
        long latest = -1;
        // Keeps the largest value seen; for example, names 1000 and 2000 give 2000. With no
        // entries, latest stays -1.
        for (String f : backupfiles) {
            long time = Long.parseLong(f);
            if (time >= latest)
                latest = time;
        }

        // Rejects both an empty folder, where latest is still -1, and a folder whose only name is
        // 0.
        if (latest <= 0) {
            Log.e("BackupRestoreUtils", "yykkmm restoreLatest no backup files 1");
            return retval;
        }

        // Rebuilds the folder path from the chosen number and checks it still exists before
        // restoring.
        File srcdir = new File(backupdir.getPath() + "/" + latest);
        if (!srcdir.exists()) {
            Log.e("BackupRestoreUtils", "yykkmm restoreLatest no backup files 2");
            return retval;
        }

        boolean res = BackupRestoreUtils.restore(context, listener,
                srcdir);
        if (res) {
            retval = 3;
        }

        return retval;
    }
    
}
