/*
 * Shows one account's sync screen: local and cloud counts for events, reminders and birthdays, the
 * last sync time, an auto-sync checkbox and a button that starts a sync. The counts load in a
 * background AsyncTask that pushes each number through a Handler as soon as it is known, then
 * rewrites all six cells from the final list. A SyncListener drives the progress bar and status
 * text during a sync and reloads the counts when it finishes. A login observer closes the hosting
 * activity on logout; it is added in onResume and removed in onDestroy, where the count task is
 * also cancelled.
 */
package com.lenovo.android.calendar.account;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.BirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ContentBirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CountInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.CalendarAutoSync;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.LenovoUserStatusReceiver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountSyncInfoFragment extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Activity activity;
    private String accountName;
    private TextView eventLocalView, eventCloudView;
    private TextView reminderLocalView, reminderCloudView;
    private TextView birthdayLocalView, birthdayCloudView;
    private TextView lastSyncTimeView, serverUrlView, accountNameView;
    private TextView syncStatusView;
    private CheckBox syncCheckBox;
    private SyncTask syncTask;
    private LinearLayout immediatelySyncLayout;
    private ProgressBar syncProgress;
    private CountHandler handler;

    /**
     * The argument key must match the one onCreate reads; if no name arrives, onCreate stores an
     * empty string and the account view keeps its layout text.
     */
    public static AccountSyncInfoFragment newInstance(String accountName) {
        AccountSyncInfoFragment frag = new AccountSyncInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_key_account_name", accountName);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * A new task is created each time because an AsyncTask instance can execute only once; the
     * field keeps the latest one so onDestroy can cancel it.
     */
    private void startSyncTask() {
        syncTask = new SyncTask();
        syncTask.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            accountName = bundle.getString("bundle_key_account_name", "");
        }
        // Created in onCreate, on the main thread, so the handler is bound to the main looper and
        // can touch views when SyncTask sends messages from its worker thread.
        handler = new CountHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_sync_info_fragment,
                container, false);

        syncProgress = (ProgressBar) view.findViewById(R.id.sync_progress);
        syncStatusView = (TextView) view.findViewById(R.id.sync_status);

        accountNameView = (TextView) view.findViewById(R.id.account_name);
        accountNameView.setOnClickListener(this);
        if (!TextUtils.isEmpty(accountName)) {
            accountNameView.setText(accountName);
        }

        syncCheckBox = (CheckBox) view.findViewById(R.id.sync_checkbox);
        syncCheckBox.setOnCheckedChangeListener(this);
        // The listener is attached first, so when the stored flag is true this setChecked fires
        // onCheckedChanged once, which saves the same value again and calls
        // CalendarAutoSync.setEnabled(true).
        syncCheckBox.setChecked(AccountSyncManager.isAutoSyncEnabled(activity));

        // The ids pair up by row: each id ending in 2 is a local count and the matching id ending
        // in 3 is its cloud count.
        eventLocalView = (TextView) view.findViewById(R.id.text22);
        eventCloudView = (TextView) view.findViewById(R.id.text23);
        reminderLocalView = (TextView) view.findViewById(R.id.text32);
        reminderCloudView = (TextView) view.findViewById(R.id.text33);
        birthdayLocalView = (TextView) view.findViewById(R.id.text42);
        birthdayCloudView = (TextView) view.findViewById(R.id.text43);

        lastSyncTimeView = (TextView) view.findViewById(R.id.last_sync_time);
        serverUrlView = (TextView) view.findViewById(R.id.server_url);
        serverUrlView.setText(getActivity().getString(R.string.sync_web_url) + ": pim.example/calendar/");

        immediatelySyncLayout = (LinearLayout) view.findViewById(R.id.immediately_sync);
        immediatelySyncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only code 2 gets feedback here; code 0 leaves the UI to the listener's onStart,
                // and codes 1 and 3 pass silently. The logged time covers only the startSync call.
                long startTime = System.currentTimeMillis();
                if (AccountSyncManager.startSync(syncListener) == 2) {
                    Toast.makeText(activity, R.string.sync_ing_already, Toast.LENGTH_SHORT).show();
                }
                long endTime = System.currentTimeMillis();
                Log.e(AccountSyncManager.TAG, "sync data (endTime - startTime) is ---->" + (endTime - startTime));
            }
        });

        // Counts and the last sync time are loaded each time the view is created.
        startSyncTask();

        showLastSyncTime();

        return view;
    }

    private void showLastSyncTime() {
        long lastSyncTime = AccountSyncManager.getLastSyncTime();
        String text = "";
        // A value of 0 or less means no recorded sync; the text then stays empty and the view is
        // hidden rather than showing a bare label.
        if (lastSyncTime > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            text = dateFormat.format(new Date(lastSyncTime));
        }

        if (TextUtils.isEmpty(text)) {
            lastSyncTimeView.setVisibility(View.GONE);
        } else {
            lastSyncTimeView.setVisibility(View.VISIBLE);
            lastSyncTimeView.setText(getString(R.string.sync_last_sync_time) + ": " + text);
        }
    }

    /**
     * Relies on the list order built in doInBackground: index 0 is events, 1 reminders and 2
     * birthdays. A list shorter than three throws IndexOutOfBoundsException.
     */
    private void showSyncCounts(List<SyncCounts> result) {
        eventLocalView.setText(result.get(0).localCount + "");
        eventCloudView.setText(result.get(0).cloudCount + "");
        reminderLocalView.setText(result.get(1).localCount + "");
        reminderCloudView.setText(result.get(1).cloudCount + "");
        birthdayLocalView.setText(result.get(2).localCount + "");
        birthdayCloudView.setText(result.get(2).cloudCount + "");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {

        // CalendarAutoSync is told only when the preference commit succeeds, which keeps the saved
        // flag and the sync module in step.
        if (AccountSyncManager.setAutoSyncEnabled(activity, isCheck)) {
            CalendarAutoSync.setEnabled(isCheck);
        }

    }

    @Override
    public void onClick(View v) {
        AccountSyncManager.startAccountLogin(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        LenovoUserStatusReceiver.UserStatusNotifier.getInstance().addObserver(userStatusListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LenovoUserStatusReceiver.UserStatusNotifier.getInstance().removeObserver(userStatusListener);
        if (syncTask != null) {
            // cancel(true) may interrupt the worker and keeps onPostExecute from running, so the
            // final list is not written into a destroyed fragment's views.
            syncTask.cancel(true);
        }
    }

    LenovoUserStatusReceiver.UserStatusObserver userStatusListener = new LenovoUserStatusReceiver.UserStatusObserver() {
        @Override
        public void onLogout() {
            // getActivity returns null once the fragment is detached, so a logout notice that
            // arrives then is ignored.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onLogin() {
        }
    };


    SyncListener syncListener = new SyncListener() {

        @Override
        public void onSubProgress(long order, long factor, Bundle bundle) {

        }

        @Override
        public void onStart(Bundle bundle) {

            Activity current = getActivity();
            if (current == null) {
                return;
            }
            // runOnUiThread runs the updates on the UI thread whatever thread calls onStart.
            // Disabling the sync row blocks a second tap until onFinish enables it again.
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    immediatelySyncLayout.setEnabled(false);
                    syncProgress.setIndeterminate(true);
                    syncStatusView.setText(getString(R.string.sync_tips) + ": " + getString(R.string.sync_ing));
                }
            });

        }

        @Override
        public void onProgress(final long order, final long factor, Bundle bundle) {
            // Posting through the progress bar's own view queues the update on the UI thread. Both
            // longs are narrowed to int, so order 3 and factor 10 fill 30% of the bar.
            syncProgress.post(new Runnable() {
                @Override
                public void run() {
                    syncProgress.setIndeterminate(false);
                    syncProgress.setMax((int) factor);
                    syncProgress.setProgress((int) order);
                    Log.i(AccountSyncManager.TAG, "yykkmm onProgress cur=" + order + ", total=" + factor);
                }
            });
        }

        @Override
        public void onFinish(final Bundle bundle) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    immediatelySyncLayout.setEnabled(true);

                    StringBuilder sb = new StringBuilder();
                    // The bundle must hold an Integer under "result" for this unboxing cast to
                    // work. csResult may be null; String.valueOf turns null into "null", which
                    // never equals "0".
                    int result = (int) bundle.get("result");
                    sb.append("sync finished，event result=" + result);
                    Object csResult = bundle.get("calendarSupportTaskResult");
                    if (csResult != null) {
                        sb.append("， birthday & reminder result=" + csResult);
                    }
                    Log.e(AccountSyncManager.TAG, sb.toString());

                    // Both parts 0 shows sync_ok, both non-zero shows sync_error, and a split
                    // shows sync_not_ok. For example, result 0 with csResult null fails the first
                    // test because "null" is not "0", fails the second because result is 0, and
                    // lands on sync_not_ok.
                    if (result == 0 && String.valueOf(csResult).equals("0")) {
                        syncStatusView.setText(getString(R.string.sync_tips) + ": " + getString(R.string.sync_ok));
                    } else if (result != 0 && !String.valueOf(csResult).equals("0")) {
                        syncStatusView.setText(getString(R.string.sync_tips) + ": " + getString(R.string.sync_error));
                    } else {
                        syncStatusView.setText(getString(R.string.sync_tips) + ": " + getString(R.string.sync_not_ok));
                    }

                    // reload the counts when at least one part of the sync succeeded
                    if (result == 0 || String.valueOf(csResult).equals("0")) {
                        // With result 0 and csResult null the counts still reload, because result
                        // alone meets the test.
                        startSyncTask();
                    }
                    // The bar is reset because onProgress left it determinate at its last value.
                    syncProgress.setProgress(0);

                    showLastSyncTime();
                }
            });

        }
    };

    /**
     * One row of the grid holds the local and cloud count for one data type. Both default to 0,
     * which is what shows for any count that was not fetched.
     */
    private class SyncCounts {
        int localCount;
        int cloudCount;
    }

    class SyncTask extends AsyncTask<Void, Integer, List<SyncCounts>> {
        private CalendarDaoImpl eventSource = new CalendarDaoImpl();
        private ReminderDao reminderSource = new ReminderProviderDao();
        private BirthdayDao birthdaySource = new ContentBirthdayDao();

        /**
         * Each message carries what 0, the view index 0-5 in arg1 (0-2 local, 3-5 cloud) and the
         * count as a String in obj, matching CountHandler's switch. sendMessage queues it from the
         * worker thread for the main looper.
         */
        private void sendCountMessage(int which, int num) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.arg1 = which;
                msg.obj = String.valueOf(num);
                handler.sendMessage(msg);
            }
        }

        @Override
        protected List<SyncCounts> doInBackground(Void... arg0) {
            long startTime = System.currentTimeMillis();
            List<SyncCounts> syncInfos = new ArrayList<SyncCounts>();
            SyncCounts eventInfo = new SyncCounts();
            SyncCounts remindInfo = new SyncCounts();
            SyncCounts birthdayInfo = new SyncCounts();
            // Local counts come first and each one is sent at once, so the local cells fill before
            // the cloud fetch starts.
            int eventLocalCount = eventSource.countEvents();
            sendCountMessage(0, eventLocalCount);
            int reminderLocalCount = reminderSource.count();
            sendCountMessage(1, reminderLocalCount);
            int birthdayLocalCount = birthdaySource.count();
            sendCountMessage(2, birthdayLocalCount);
            eventInfo.localCount = eventLocalCount;
            remindInfo.localCount = reminderLocalCount;
            birthdayInfo.localCount = birthdayLocalCount;

            long localEndTime = System.currentTimeMillis();

            Log.e(AccountSyncManager.TAG, "yykkmm query local data (localEndTime - startTime) is ---->" + (localEndTime - startTime));
            // Resetting startTime makes the second log measure only the cloud fetch.
            startTime = localEndTime;

            // on failure the cloud counts stay 0
            try {
                CountInfo info = AccountSyncManager.fetchSyncCounts();
                int eventCloudCount = info.getEventCount();
                sendCountMessage(3, eventCloudCount);
                int reminderCloudCount = info.getReminderCount();
                sendCountMessage(4, reminderCloudCount);
                int birthdayCloudCount = info.getBirthdayCount();
                sendCountMessage(5, birthdayCloudCount);
                eventInfo.cloudCount = eventCloudCount;
                remindInfo.cloudCount = reminderCloudCount;
                birthdayInfo.cloudCount = birthdayCloudCount;
            } catch (IOException ignored) {
            } catch (SyncException ignored) {
            } catch (Exception ignored) {
            }

            // This add order is the index contract that showSyncCounts reads.
            syncInfos.add(eventInfo);
            syncInfos.add(remindInfo);
            syncInfos.add(birthdayInfo);

            long cloundEndTime = System.currentTimeMillis();
            Log.e(AccountSyncManager.TAG, "yykkmm query clound data (endTime - startTime) is ---->" + (cloundEndTime - startTime));
            return syncInfos;
        }

        @Override
        protected void onPostExecute(List<SyncCounts> result) {
            // Runs on the UI thread and rewrites all six cells, so after a failed cloud fetch the
            // cloud cells show 0 even if a handler message had already filled them.
            showResult(result);
        }

        protected void showResult(List<SyncCounts> result) {
            showSyncCounts(result);
        }
    }

    class CountHandler extends Handler {
        public CountHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 0 is handled, and an arg1 outside 0-5 is logged and dropped. The String
            // cast matches what sendCountMessage, the one sender shown, puts in obj.
            if (msg.what == 0) {
                int which = msg.arg1;
                String text = (String) msg.obj;
                switch (which) {
                    case 0:
                        eventLocalView.setText(text);
                        break;
                    case 1:
                        reminderLocalView.setText(text);
                        break;
                    case 2:
                        birthdayLocalView.setText(text);
                        break;
                    case 3:
                        eventCloudView.setText(text);
                        break;
                    case 4:
                        reminderCloudView.setText(text);
                        break;
                    case 5:
                        birthdayCloudView.setText(text);
                        break;
                    default:
                        Log.e("AccountAndSyncInfoFragment", "yykkmm error");
                        break;
                }
            }
        }
    }
}
