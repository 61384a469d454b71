package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lenovo.lenovoabout.R;
import com.lenovo.lenovoabout.utils.UpdateInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Checks the update server (the setting com.lenovo.lenovoabout.update.host) for a version of the
 * package above the installed one, keeps it, and reports start and end through the hooks, on the
 * main thread.
 */
public abstract class BaseUpdateChecker implements UpdateChecker {
    protected final Context context;
    protected final String packageName;
    private final UpdateStatusTracker tracker;
    private final UpdatePrefHelper prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean userInitiated;

    public BaseUpdateChecker(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.tracker = UpdateStatusTracker.getInstance(packageName);
        this.prefs = new UpdatePrefHelper(context, packageName);
    }

    public abstract void onCheckStarted();

    public abstract void onCheckFinished();

    @Override
    public void prepareAutoCheck() {
        userInitiated = false;
    }

    @Override
    public void prepareManualCheck() {
        userInitiated = true;
        prefs.clearLastLastUpdateInfo();
        prefs.setLastUpdateVersionCode(0);
    }

    @Override
    public void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    @Override
    public void check(boolean async, final boolean save) {
        if (tracker.getStatus() != UpdateStatusTracker.STATUS_IDLE) {
            return;
        }
        tracker.setStatus(UpdateStatusTracker.STATUS_CHECKING);
        onCheckStarted();
        final int installed = new LocalAppInfo(context, packageName).versionCode;
        Runnable query = new Runnable() {
            @Override
            public void run() {
                final UpdateInfo info = query(installed);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(info, installed, save);
                    }
                });
            }
        };
        if (async) {
            new Thread(query, "update-check").start();
        } else {
            query.run();
        }
    }

    private UpdateInfo query(int installed) {
        try {
            String host = System.getProperty("com.lenovo.lenovoabout.update.host", "http://sus.example");
            HttpURLConnection conn = (HttpURLConnection) new URL(host + "/update?pkg="
                    + URLEncoder.encode(packageName, "UTF-8") + "&versionCode=" + installed).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return new Gson().fromJson(out.toString("UTF-8"), UpdateInfo.class);
        } catch (Exception e) {
            Log.w("LenovoAboutActivity", "update check failed: " + e);
            return null;
        }
    }

    private void finish(UpdateInfo info, int installed, boolean save) {
        tracker.setStatus(UpdateStatusTracker.STATUS_IDLE);
        String message;
        if (info == null) {
            message = context.getString(R.string.ab_check_update_failed);
        } else if (info.getVersionCode() > installed) {
            if (save) {
                prefs.setLastUpdateInfo(info);
                prefs.setLastUpdateVersionCode(info.getVersionCode());
            }
            message = context.getString(R.string.ab_new_version, info.getVersionName());
        } else {
            message = context.getString(R.string.ab_up_to_date);
        }
        if (userInitiated) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        onCheckFinished();
    }
}
