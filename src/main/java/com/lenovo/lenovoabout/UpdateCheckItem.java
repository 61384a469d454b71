/*
 * Drives one update row for one package: it mirrors a per-package status tracker into the row's
 * text and starts checks or downloads on tap. Two anonymous objects, an UpdateManager for
 * downloads and a BaseUpdateChecker for checks, call refreshStatus when they start or finish, so
 * the row follows progress. refreshStatus turns the tracker's status into updateStatus. The click
 * handler reads updateStatus to choose between ignoring the tap, downloading or checking.
 * statusOnTitle decides whether status text goes in the title or in the summary.
 */
package com.lenovo.lenovoabout;

import android.util.Log;
import android.view.View;

import com.lenovo.lenovoabout.api.UpdateManager;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.update.BaseUpdateChecker;
import com.lenovo.lenovoabout.update.LocalAppInfo;
import com.lenovo.lenovoabout.update.UpdateChecker;
import com.lenovo.lenovoabout.update.UpdatePrefHelper;
import com.lenovo.lenovoabout.update.UpdateStatusTracker;
import com.lenovo.lenovoabout.utils.UpdateInfo;

import java.io.File;

public class UpdateCheckItem implements StatusSection {
    LenovoAboutActivity activity;
    ListItemView itemView;
    UpdatePrefHelper updatePrefs;

    UpdateStatusTracker updater;
    UpdateChecker updateCallback;
    LocalAppInfo localVersion;

    UpdateManager updateManager;

    String packageName;

    /**
     * These are local states used by the click handler; refreshStatus maps the tracker's raw
     * values 1, 2 and 3 onto them.
     */
    static final int STATUS_NONE = 1;
    static final int STATUS_CHECKING = 2;
    static final int STATUS_DOWNLOADING = 3;
    static final int STATUS_AVAILABLE = 4;

    int updateStatus = STATUS_NONE;
    boolean statusOnTitle = true;

    public UpdateCheckItem(LenovoAboutActivity activity, ListItemView itemView, String packageName, boolean statusOnTitle) {
        this.activity = activity;
        this.itemView = itemView;
        this.packageName = packageName;
        this.statusOnTitle = statusOnTitle;

        // The tracker is obtained through getInstance with the package name, not built new like
        // the other helpers.
        this.updater = UpdateStatusTracker.getInstance(packageName);
        this.updatePrefs = new UpdatePrefHelper(activity, packageName);
        this.localVersion = new LocalAppInfo(activity, packageName);

        this.updateManager = new UpdateManager(activity, packageName) {
            @Override
            public void onStart() {
                UpdateCheckItem.this.refreshStatus();
            }

            @Override
            public void onComplete(File file) {
                UpdateCheckItem.this.refreshStatus();
            }
        };

        this.updateCallback = new BaseUpdateChecker(activity, packageName) {
            @Override
            public void onCheckStarted() {
                UpdateCheckItem.this.refreshStatus();
            }

            @Override
            public void onCheckFinished() {
                UpdateCheckItem.this.refreshStatus();
            }
        };
    }

    /**
     * Rebuilds LocalAppInfo so that the next version comparison uses current package data.
     */
    public void reloadVersionAndRefresh() {
        this.localVersion = new LocalAppInfo(activity, packageName);
        this.refreshStatus();
    }

    @Override
    public void init() {
        if (isAutoCheckEnabled()) {
            updateCallback.prepareAutoCheck();
            updateCallback.check(true, true);
        }

        UpdateInfo updateInfo = updatePrefs.getLastUpdateInfo();
        // Drops a stored update that is no newer than the installed app. Example: installed 120
        // and stored 118 clear the info and set the stored code to 0, so refreshStatus will not
        // offer an update.
        if (updateInfo == null || localVersion.versionCode >= updateInfo.getVersionCode()) {
            updatePrefs.clearLastLastUpdateInfo();
            updatePrefs.setLastUpdateVersionCode(0);
        }
        refreshStatus();

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!activity.mNetworkHelper.isAvailable()) {
                        activity.mToastHelper.show(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
                    } else if (updateStatus == STATUS_CHECKING || updateStatus == STATUS_DOWNLOADING) {
                        Log.d("LenovoAboutActivity", "tivCheckUpdate.onClick: in progress-" + updateStatus);
                    } else {
                        // The choice between download and check runs inside the prompt helper's
                        // Runnable and reads updateStatus at the time it runs.
                        activity.mCmccPromptHelper.runWithPrompt("cmcc_prompt_btn", new Runnable() {
                            @Override
                            public void run() {
                                if (updateStatus == STATUS_AVAILABLE) {
                                    UpdateInfo updateInfo = updatePrefs.getLastUpdateInfo();
                                    // A download needs stored update info; without it, the tap
                                    // does nothing.
                                    if (updateInfo != null) {
                                        updateManager.downloadUpdate();
                                    }
                                } else if (updateStatus == STATUS_NONE) {
                                    updateCallback.prepareManualCheck();
                                    updateCallback.setUserInitiated(true);
                                    updateCallback.check(true, true);
                                }
                            }
                        });
                    }
                } finally {
                    // Runs on every tap path, including the no-network toast and the logged
                    // in-progress case.
                    refreshStatus();
                }
            }
        });

        // These lines run after refreshStatus, so in summary mode the title holds the app name and
        // the summary ends as the version name until the next refresh.
        if (!statusOnTitle) {
            itemView.setTitle(localVersion.appName);
            itemView.setTitleVisibility(View.VISIBLE);

            itemView.setSummary(localVersion.versionName);
            itemView.setSummaryVisibility(View.VISIBLE);
        }
    }

    boolean isAutoCheckEnabled() {
        boolean autoCheck = activity.mAboutConfig.isAutoCheckUpdateOnAboutActivityCreate();

        if (autoCheck) {
            // Auto-check runs only for the host app's own package with a network, and with the
            // Wi-Fi-only option it also needs Wi-Fi; every other case returns false.
            if (activity.mNetworkHelper.isAvailable() && activity.getPackageName().equals(packageName)) {
                if (activity.mAboutConfig.isAutoCheckUpdateOnlyWiFi()) {
                    autoCheck = activity.mNetworkHelper.isWifi();
                }
            } else {
                autoCheck = false;
            }
        }

        return autoCheck;
    }

    @Override
    public void resume() {

    }


    @Override
    public void refreshStatus() {
        // CMCC or ROW configs skip all status updates, leaving the row text and updateStatus as
        // they were.
        if (activity.mAboutConfig.isCmcc() || activity.mAboutConfig.isRow()) {
            return;
        }

        int updaterStatus = updater.getStatus();
        // Tracker values other than 1, 2 and 3 change nothing.
        switch (updaterStatus) {
            case 1:
                updateStatus = STATUS_NONE;

                if (statusOnTitle) {
                    showStatusResource(R.string.lenovo_about_update);
                } else {
                    showStatusText(localVersion.versionName);
                }

                UpdateInfo lastUpdateInfo = updatePrefs.getLastUpdateInfo();
                int lastUpdateVersionCode = updatePrefs.getLastUpdateVersionCode();
                // Example: stored code 125 against installed 120 replaces the text just shown with
                // the update-now text and sets STATUS_AVAILABLE.
                boolean isUpdateAvailable = lastUpdateVersionCode > localVersion.versionCode;
                if (isUpdateAvailable && lastUpdateInfo != null) {
                    showStatusResource(R.string.lenovo_about_update_now);
                    updateStatus = STATUS_AVAILABLE;
                }

                break;
            case 2:
                showStatusResource(R.string.ab_checking_update);
                updateStatus = STATUS_CHECKING;
                break;
            case 3:
                showStatusResource(R.string.ab_downloading_update);
                updateStatus = STATUS_DOWNLOADING;
                break;
        }
    }

    /**
     * Takes a string resource id; showStatusText below does the same for plain text.
     */
    void showStatusResource(int status) {
        itemView.setTitleVisibility(View.VISIBLE);
        if (statusOnTitle) {
            itemView.setTitle(status);
            itemView.setSummaryVisibility(View.GONE);
        } else {
            itemView.setSummary(status);
            itemView.setSummaryVisibility(View.VISIBLE);
        }
    }

    void showStatusText(String status) {
        itemView.setTitleVisibility(View.VISIBLE);
        if (statusOnTitle) {
            itemView.setTitle(status);
            itemView.setSummaryVisibility(View.GONE);
        } else {
            itemView.setSummary(status);
            itemView.setSummaryVisibility(View.VISIBLE);
        }
    }
}
