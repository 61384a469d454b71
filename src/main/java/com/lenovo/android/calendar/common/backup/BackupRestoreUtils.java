package com.lenovo.android.calendar.common.backup;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lenovo.android.calendar.parser.CalendarParser;
import com.lenovo.android.calendar.vcal.Logger;
import com.lenovo.android.calendar.vcalendar.ProgressListener2;

import java.io.File;
import java.util.Arrays;

/**
 * Local backups: each is a folder LenovoCalendar/BackUp/&lt;time in millis&gt; on external storage
 * that holds vCalendar files (.vcs events, .rmd reminders).
 */
public class BackupRestoreUtils {

    /** @return the backup folder, or null if there is none */
    public static File getBackupDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "LenovoCalendar/BackUp");
        return dir.isDirectory() ? dir : null;
    }

    /**
     * Imports every file of the backup folder. The listener (may be null) hears each file's
     * import and onStart/onFinished with the number of files.
     * @return false when the folder has no files or one of them cannot be read
     */
    public static boolean restore(Context context, ProgressListener2 listener, File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            Logger.error("BackupRestoreUtils", "nothing to restore in " + dir);
            return false;
        }
        Arrays.sort(files);
        if (listener != null) {
            listener.onStart(files.length);
        }
        boolean ok = true;
        for (File file : files) {
            CalendarParser parser = new CalendarParser(Uri.fromFile(file), context, listener);
            if (parser.parse()) {
                parser.importEntries();
            } else {
                ok = false;
            }
        }
        if (listener != null) {
            listener.onFinished(files.length, files.length);
        }
        return ok;
    }

    /** Deletes a backup folder with its files. */
    public static boolean deleteBackup(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteBackup(file);
            }
        }
        return dir.delete();
    }
}
