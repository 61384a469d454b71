package com.lenovo.lenovoabout.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.lenovo.lenovoabout.update.UpdatePrefHelper;
import com.lenovo.lenovoabout.update.UpdateStatusTracker;
import com.lenovo.lenovoabout.utils.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update kept for a package into the cache and hands it to the installer.
 * onStart and onComplete (with the file, or null when the download failed) run on the main
 * thread.
 */
public abstract class UpdateManager {
    private final Context context;
    private final String packageName;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public abstract void onStart();

    public abstract void onComplete(File file);

    public void downloadUpdate() {
        final UpdateStatusTracker tracker = UpdateStatusTracker.getInstance(packageName);
        final UpdateInfo info = new UpdatePrefHelper(context, packageName).getLastUpdateInfo();
        if (info == null || tracker.getStatus() != UpdateStatusTracker.STATUS_IDLE) {
            return;
        }
        tracker.setStatus(UpdateStatusTracker.STATUS_DOWNLOADING);
        onStart();
        new Thread("update-download") {
            @Override
            public void run() {
                final File file = download(info);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tracker.setStatus(UpdateStatusTracker.STATUS_IDLE);
                        onComplete(file);
                        if (file != null) {
                            install(file);
                        }
                    }
                });
            }
        }.start();
    }

    private File download(UpdateInfo info) {
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        File file = new File(dir, packageName + "-" + info.getVersionCode() + ".apk");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(info.getDownloadUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            Log.w("LenovoAboutActivity", "update download failed: " + e);
            file.delete();
            return null;
        }
    }

    private void install(File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".about.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("LenovoAboutActivity", "no installer: " + e);
        }
    }
}
