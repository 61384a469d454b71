/*
 * Lists backup folders in the background for a loader-driven list. The loader starts work whenever
 * loading starts and cancels on stop or reset. Its result comes from listBackupFiles: the
 * subdirectories of a fixed backup folder on external storage whose names parse as long integers,
 * sorted by File's path ordering.
 */
package com.lenovo.android.calendar.common.backup;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class BackupFileLoader extends AsyncTaskLoader {

    public BackupFileLoader(Context context) {
        super(context);
    }
    
    @Override
    protected void onStartLoading() {
        // Forces a fresh scan on every start, because no earlier result is cached here and handed
        // back instead.
        forceLoad();
    }
    
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
    
    @Override
    protected void onReset() {
        super.onReset();

        // Make sure the loading has been stopped.
        onStopLoading();
    }
    
    @Override
    public Object loadInBackground() {
        return listBackupFiles();
    }
    
    /**
     * Returns an empty list, never null, when storage or the backup folder is missing or cannot be
     * listed. Plain files inside the folder are ignored entirely.
     */
    public ArrayList<File> listBackupFiles() {
        ArrayList<File> files = new ArrayList<File>();
        File backupdir = null;
        File tmp = Environment.getExternalStorageDirectory();
        if (tmp.exists()) {
            tmp = new File(tmp.getPath() + "/LenovoCalendar/BackUp");
            if (tmp.exists()) {
                backupdir = tmp;
            }
        }
        if (backupdir == null) {
            Log.e("RestoreFileLoader", "yykkmm getFilesDir failed");
            return files;
        }
        
        File[] backupfiles = backupdir.listFiles();
        if (backupfiles == null) {
            return files;
        }
        for (File f : backupfiles) {
            if (f.isDirectory()) {
                // Backup directories are named by their timestamp; skip anything else.
                try {
                    // The parsed value is discarded; only whether parsing succeeds decides. For
                    // example, a folder named 1400000000000 is kept and one named notes is
                    // skipped.
                    Long.parseLong(f.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("RestoreFileLoader", "yykkmm invalid file" + f.getName());
                    continue;
                }
                files.add(f);
            }
        }
        // File compares by path, so for numeric names of equal length, such as 13-digit
        // millisecond timestamps, the order is also chronological.
        if (!files.isEmpty()) {Collections.sort(files);}
        return files;
    }
}
