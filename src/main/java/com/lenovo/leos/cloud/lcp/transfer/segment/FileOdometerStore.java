/*
 * Keeps one transfer-progress object in a file using Java serialization. save overwrites the file
 * with the object's serialized form, load reads it back, and delete removes the file. All three
 * methods synchronize on the store. Errors in load and save are logged and swallowed, so a failed
 * load returns null, the same as having no saved progress.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileOdometerStore implements OdometerStore<Serializable> {
    private final File file;

    public FileOdometerStore(String persistFile) {
        this.file = new File(persistFile);
    }

    @Override
    public synchronized Serializable load() {
        if (file == null || !file.exists()) {
            return null;
        }
        FileInputStream pfis = null;
        ObjectInputStream ois = null;
        try {
            pfis = new FileInputStream(file);
            ois = new ObjectInputStream(pfis);
            Serializable serializable = (Serializable) ois.readObject();
            return serializable;
        } catch (Exception e) {
            Log.e("FileBaseBreakpointSupport", "loadOdometer exception", e);
            return null;
        } finally {
            IoUtil.closeQuietly(pfis);
            IoUtil.closeQuietly(ois);
        }
    }

    @Override
    public synchronized void delete() {
        if (file == null || !file.exists()){
            return;
        }
        file.delete();
    }

    @Override
    public synchronized void save(Serializable odometer) {
        if (odometer == null) {
            return;
        }
        // Also holds the object's own monitor while serializing. The odometer classes guard their
        // mutating methods with synchronized on the instance, so the written snapshot cannot
        // change partway through the write.
        synchronized (odometer) {
            FileOutputStream pfis = null;
            ObjectOutputStream ois = null;
            try {
                pfis = new FileOutputStream(file);
                ois = new ObjectOutputStream(pfis);
                ois.writeObject(odometer);
            } catch (Exception e) {
                Log.e("FileBaseBreakpointSupport", "persistOdometer Exception", e);
            } finally {
                // The object stream is closed before the file stream so that its buffered bytes
                // are flushed into a file that is still open.
                IoUtil.closeQuietly(ois);
                IoUtil.closeQuietly(pfis);
            }
        }
    }
}
