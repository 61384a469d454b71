/*
 * Shows the signed-in account, an auto-sync checkbox, a button that starts an immediate sync, and
 * a table of local versus cloud counts for events, reminders and birthdays. onCreate builds the
 * table rows in code and starts SyncInfoTask, which counts local records and fetches cloud counts
 * off the UI thread; onPostExecute then fills the table. The immediate-sync button calls
 * AccountSyncManager.startSync with syncCallback. That callback updates the status text and
 * progress bar, and reruns the count task when a sync finishes with either result code equal to 0.
 * A user-status observer finishes the activity on logout. onDestroy removes that observer and
 * cancels the latest count task.
 */
package com.lenovo.android.calendar.account;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CountInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.api.CloudApiClient;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.BirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ContentBirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.CalendarAutoSync;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.LenovoUserStatusReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountInfoActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    
    /**
     * Row order of the table: index 0 is the header row, and rows 1 to 3 line up with the list
     * entries 0 to 2 that querySyncInfo adds (events, reminders, birthdays). Reordering this array
     * without reordering that list mislabels the counts.
     */
    private int[] syncTypeTitles = {R.string.sync_type, R.string.events, R.string.reminders, R.string.birthday};
    /**
     * Field initialisers run after the instance exists, so this is the activity itself, used as
     * the Context for every view built in initViews.
     */
    private Context context = this;
    private TextView accountNameView;
    private LinearLayout syncInfoLayout;
    private CheckBox syncCheckBox;
    private LinearLayout immediateSyncView;
    private TextView syncStatusView;
    private ProgressBar syncProgressBar;
    /**
     * Only the most recently started task is kept, so onDestroy can cancel only that one.
     */
    private SyncInfoTask syncTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.account_info_layout);
        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_SHOW_HOME);
        
        initViews();
        
        // Registered before the first count task starts, and removed again in onDestroy.
        LenovoUserStatusReceiver.UserStatusNotifier.getInstance().addObserver(statusListener);
        startSync();
    }
    
    private void startSync() {
        // A fresh task is created on every call because an AsyncTask instance can be executed only
        // once.
        syncTask = new SyncInfoTask();
        syncTask.execute();
    }
    
    /**
     * Update status listener.
     */
    LenovoUserStatusReceiver.UserStatusObserver statusListener = new LenovoUserStatusReceiver.UserStatusObserver() {
        @Override
        public void onLogin() {
        }

        @Override
        public void onLogout() {
            // only this activity (account info) is finished
            AccountInfoActivity.this.finish();
        }
    };
    
    /**
     * A null or empty result leaves the count cells as they were.
     */
    private void showSyncInfo(List<SyncInfo> result) {
        if (result != null && result.size() > 0) {
            int count = syncInfoLayout.getChildCount();
            for (int i=0; i<count; i++) {
                // Child 0 is the header row. For i >= 1 the layout is: container, then child 0
                // (the horizontal row), then cells 1 (local) and 2 (cloud). For example, i = 2
                // writes result.get(1), the reminder counts.
                if (i != 0) {
                    LinearLayout linearLayout = (LinearLayout) syncInfoLayout.getChildAt(i);
                    LinearLayout childLinearLayout = (LinearLayout) linearLayout.getChildAt(0);
                    TextView localTextView = (TextView) childLinearLayout.getChildAt(1);
                    TextView cloundTextView = (TextView) childLinearLayout.getChildAt(2);
                    localTextView.setText(String.valueOf(result.get(i-1).localCount));
                    cloundTextView.setText(String.valueOf(result.get(i-1).cloudCount));
                }
            }
        }
    }
    
    public void initViews() {
        
        syncProgressBar = (ProgressBar) findViewById(R.id.sync_progress);
        syncStatusView = (TextView) findViewById(R.id.sync_status);
        
        accountNameView = (TextView) findViewById(R.id.account_name);
        // Clicks on the account name go to onClick below.
        accountNameView.setOnClickListener(this);
        
        syncCheckBox = (CheckBox) findViewById(R.id.sync_checkbox);
        syncCheckBox.setOnCheckedChangeListener(this);
        // The listener is attached before the stored state is applied. If the stored value is
        // true, this call fires onCheckedChanged, which writes the same value back.
        syncCheckBox.setChecked(AccountSyncManager.isAutoSyncEnabled(context));
            
        Intent intent = getIntent();
        if(intent != null){
            String accountNameString = intent.getStringExtra("account_name");
            accountNameView.setText(accountNameString);
        }
        
        syncInfoLayout = (LinearLayout) findViewById(R.id.sync_info_layout);
      //Create a new row for each of the header, events, reminders and birthdays
        for (int i = 0; i < syncTypeTitles.length; i++) {
            // Each iteration adds one vertical container holding a horizontal row of three cells
            // and a thin separator line beneath it. showSyncInfo depends on this nesting.
            LinearLayout childLinearLayout = new LinearLayout(context);
            childLinearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            syncInfoLayout.addView(childLinearLayout, layoutParams);
            
            
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setPadding(0, 30, 0, 30);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            childLinearLayout.addView(linearLayout, linearParams);
            
            TextView nameTextView = new TextView(context);
            nameTextView.setTextSize(15);
            nameTextView.setGravity(Gravity.CENTER);
            nameTextView.setText(syncTypeTitles[i]);
            // A width of 0 with weight 1 on all three cells splits the row into three equal
            // columns.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT);
            nameParams.weight = 1;
            linearLayout.addView(nameTextView, nameParams);
            //Create a new TextView to show the number of the local events, reminders and birthdays
            TextView localTextView = new TextView(context);
            localTextView.setTextSize(15);
            localTextView.setGravity(Gravity.CENTER);
            // Only the header row gets the column labels. Data cells start empty until
            // showSyncInfo fills them.
            if (i == 0) {
                localTextView.setText(getString(R.string.sync_local));
            } else {
                localTextView.setText("");
            }
            LinearLayout.LayoutParams localParams = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT);
            localParams.weight = 1;
            linearLayout.addView(localTextView, localParams);
            
            TextView cloundTextView = new TextView(context);
            cloundTextView.setTextSize(15);
            cloundTextView.setGravity(Gravity.CENTER);
            if (i == 0) {
                cloundTextView.setText(getString(R.string.sync_clound));
            } else {
                cloundTextView.setText("");
            }
            LinearLayout.LayoutParams cloundParams = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT);
            cloundParams.weight = 1;
            linearLayout.addView(cloundTextView, cloundParams);
            
            //Create a new line 
            LinearLayout lineLinearLayout = new LinearLayout(context);
            lineLinearLayout.setPadding(30, 0, 30, 0);
            // ARGB value: alpha 0x20 (about 12.5% opacity) over black, giving a faint grey line.
            int iColor = 0x20000000;
            lineLinearLayout.setBackgroundColor(iColor);
           
            // The line is 2 pixels tall and as wide as the container.
            LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 2);
            childLinearLayout.addView(lineLinearLayout, lineLayoutParams);
        }
        
        immediateSyncView = (LinearLayout) findViewById(R.id.immediately_sync);
        immediateSyncView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                long startTime = System.currentTimeMillis();
                // A return value of 2 shows the sync_ing_already toast; any other value shows
                // nothing here.
                if (AccountSyncManager.startSync(syncCallback) == 2){
                    Toast.makeText(AccountInfoActivity.this, R.string.sync_ing_already, Toast.LENGTH_SHORT).show();
                }
                long endTime = System.currentTimeMillis();
                // This times only the startSync call; the sync itself reports through syncCallback.
                Log.e(AccountSyncManager.TAG, "sync data (endTime - startTime) is ---->" + (endTime - startTime));
            }
        });
    }

    /**
     * Enables or disables auto sync when the checkbox of sync changes
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
        // CalendarAutoSync is only changed when the stored setting was actually updated.
        if (AccountSyncManager.setAutoSyncEnabled(context, isCheck)) {
            CalendarAutoSync.setEnabled(isCheck);
        }
    }

    /**
     * Opens the cloud sync settings, or the account login if they are not available
     */
    @Override
    public void onClick(View view) {

        // When not logged in, the click does nothing. When logged in but the sync settings screen
        // is not available, it falls back to the account login.
        if (AccountSyncManager.isLoggedIn(context)) {
            if (AccountSyncHelper.hasSyncSettingActivity(context)) {
                Intent showCloundIntent = new Intent(
                        "com.lenovo.leos.cloud.sync.intent.action.SYNC_SETTING");
                startActivity(showCloundIntent);
            } else {
                AccountSyncManager.startAccountLogin(this);
            }
        } 
    }
    
    /**
     * All view changes from these callbacks go through runOnUiThread or View.post, so they run on
     * the main thread whatever thread the sync reports from.
     */
    private SyncListener syncCallback = new SyncListener() {

        @Override
        public void onStart(Bundle bundle) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The button stays disabled until onFinish re-enables it, which blocks repeat
                    // taps during a sync.
                    immediateSyncView.setEnabled(false);
                    syncStatusView.setText(getString(R.string.sync_tips)+":"+getString(R.string.sync_ing));
                }
            });
        }

        @Override
        public void onFinish(final Bundle bundle) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    immediateSyncView.setEnabled(true);
                    StringBuilder sb = new StringBuilder();
                    // "result" must be present and an Integer, or the unboxing fails. csResult may
                    // be null, and String.valueOf(null) gives "null", not "0".
                    int result = (Integer) bundle.get("result");
                    sb.append("同步完成，日程result=" + result);
                    Object csResult = bundle.get("calendarSupportTaskResult");
                    if (csResult != null) {
                        sb.append("， 生日提醒result=" + csResult);
                    }
                    Log.e(AccountSyncManager.TAG, sb.toString());
                    // Traces: result 0 and csResult "0" gives sync_ok. result 1 and csResult "3"
                    // gives sync_error. result 0 and csResult null matches neither of the first
                    // two tests, so it gives sync_not_ok.
                    if (result == 0 && String.valueOf(csResult).equals("0")) {
                        syncStatusView.setText(getString(R.string.sync_tips)+":"+getString(R.string.sync_ok));
                    } else if (result != 0 && !String.valueOf(csResult).equals("0")) {
                        syncStatusView.setText(getString(R.string.sync_tips)+":"+getString(R.string.sync_error));
                    } else {
                        syncStatusView.setText(getString(R.string.sync_tips)+":"+getString(R.string.sync_not_ok));
                    }
                    // The counts are refreshed when either part returned 0, including result 0
                    // with no csResult.
                    if (result == 0 || String.valueOf(csResult).equals("0")) {
                        startSync();
                    }
                    // Clears the bar after every sync, whatever the result.
                    syncProgressBar.setProgress(0);
                }
            });
        }

        @Override
        public void onSubProgress(long cur, long total, Bundle bundle) {
        }

        @Override
        public void onProgress(final long cur, final long total, Bundle bundle) {
            
            syncProgressBar.post(new Runnable() {
                
                @Override
                public void run() {
                    // Long values are narrowed to int. The maximum is set again on every update,
                    // so a changing total is followed.
                    syncProgressBar.setMax((int)total);
                    syncProgressBar.setProgress((int)cur);
                    Log.d(AccountSyncManager.TAG, "cur="+cur+", total="+total);
                }
            });
        }
    };    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LenovoUserStatusReceiver.UserStatusNotifier.getInstance().removeObserver(statusListener);
        if (syncTask != null) {
            // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
            // onPostExecute. This keeps showSyncInfo from touching views after the activity is
            // destroyed.
            syncTask.cancel(true);
        }
    }
    
    /**
     * The task is an inner class, so it holds the activity and calls showSyncInfo directly. Each
     * task creates its own three readers.
     */
    class SyncInfoTask extends AsyncTask<Void, Void, List<SyncInfo>> {
        private CalendarDaoImpl eventsReader = new CalendarDaoImpl();
        private ReminderDao remindersReader = new ReminderProviderDao();
        private BirthdayDao birthdaysReader = new ContentBirthdayDao();

        @Override
        protected List<SyncInfo> doInBackground(Void... args) {
            return querySyncInfo(args);
        }

        @Override
        protected void onPostExecute(List<SyncInfo> result) {
            applyResult(result);
        }

        /**
         * Local counts are read first, then the cloud counts. The returned list always has exactly
         * three entries in the order events, reminders, birthdays.
         */
        protected List<SyncInfo> querySyncInfo(Void... args) {
        	long startTime = System.currentTimeMillis();
            List<SyncInfo> syncInfos = new ArrayList<SyncInfo>();
            SyncInfo eventInfo = new SyncInfo();
            SyncInfo remindInfo = new SyncInfo();
            SyncInfo birthdayInfo = new SyncInfo();
            // get local event count
            int eventsCount = eventsReader.countEvents();
            eventInfo.localCount = eventsCount;
            remindInfo.localCount = remindersReader.count();
            birthdayInfo.localCount = birthdaysReader.count();
            long localEndTime = System.currentTimeMillis();
            Log.e(AccountSyncManager.TAG, "query local data (localEndTime - startTime) is ---->" + (localEndTime - startTime));
            // Resets the start time so the second log measures only the cloud fetch.
            startTime = localEndTime;
            try {
                // Any exception from the fetch or from reading its counts is swallowed. The cloud
                // counts then keep their default of 0 and the table shows 0.
                CountInfo info = CloudApiClient.getInstance().fetchCountInfo();
                eventInfo.cloudCount = info.getEventCount();
                remindInfo.cloudCount = info.getReminderCount();
                birthdayInfo.cloudCount = info.getBirthdayCount();
            } catch (IOException e) {
            } catch (SyncException e) {
            } catch (Exception e) {
            }
            syncInfos.add(eventInfo);
            syncInfos.add(remindInfo);
            syncInfos.add(birthdayInfo);
            long cloundEndTime = System.currentTimeMillis();
            Log.e(AccountSyncManager.TAG, "query clound data (endTime - startTime) is ---->" + (cloundEndTime - startTime));
            return syncInfos;
        }

        protected void applyResult(List<SyncInfo> result) {
            showSyncInfo(result);
        }
    }
    
    /**
     * Plain holder; both counts default to 0 until set.
     */
    private class SyncInfo {
        int localCount;
        int cloudCount;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, not only home.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        }

        return true;
    }

}
