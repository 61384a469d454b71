/*
 * Shows reminders in an expandable list grouped by the loader into today, tomorrow, later and past
 * groups, with a header ticker counting down to the next alarm. Every reload path restarts loader
 * 0: resume, delete, the adapter's reloadReminders and the countdown finishing. Results therefore
 * always arrive through onLoadFinished and bindReminders. bindReminders drops empty groups, builds
 * a new adapter, expands every group and restarts the countdown toward the nearest upcoming
 * enabled alarm. When that countdown ends, it reloads, and the cycle repeats for the next alarm.
 */
package com.lenovo.android.calendar.reminder;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReminderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<List<Map<String, Object>>>>,
    View.OnClickListener, AdapterView.OnItemLongClickListener {
    private ExpandableListView mExpandableList;
    private ReminderListAdapter mAdapter;
    private List<Map<String, String>> mAlarmList;
    /**
     * This field is static and so shared by every instance of the fragment. It is replaced with a
     * new empty list in onActivityCreated and refilled on each load.
     */
    private static List<List<Map<String, Object>>> mGroupedReminders;

    TextView mTicker_title, mTicker_text1, mTicker_text2, mTicker_text3, mTicker_text4;
    LinearLayout mEmpList;
    TextView mNoReminder;
    LinearLayout mTextList;
    AlarmCountDownTimer mCountDown;
    LayoutInflater mInflater;
    private String[] grouptitle;
    /**
     * Set once in onActivityCreated. For Arabic it reorders the four ticker fields in onTick.
     */
    boolean isarLocale = false;
    View mFirstItemView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ReminderListFragment", "yykkmm onCreateView");
        View v = inflater.inflate(R.layout.reminder_list_fragment, null);
        // Header views for the countdown ticker and the "no reminder" text. They are updated from
        // bindReminders and from the timer.
        mFirstItemView = (LinearLayout) v.findViewById(R.id.first_item);
        mTicker_title = (TextView) mFirstItemView.findViewById(R.id.ticker_title);
        mTicker_text1 = (TextView) mFirstItemView.findViewById(R.id.ticker_text1);
        mTicker_text2 = (TextView) mFirstItemView.findViewById(R.id.ticker_text2);
        mTicker_text3 = (TextView) mFirstItemView.findViewById(R.id.ticker_text3);
        mTicker_text4 = (TextView) mFirstItemView.findViewById(R.id.ticker_text4);
        mTextList = (LinearLayout) mFirstItemView.findViewById(R.id.text_layout);
        mNoReminder = (TextView) mFirstItemView.findViewById(R.id.no_reminder_text);

        mEmpList = (LinearLayout) v.findViewById(R.id.empty_layout);

        mInflater = inflater;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the fragment layout's list view to be an ExpandableListView.
        mExpandableList = (ExpandableListView) this.getListView();
        Log.i("ReminderListFragment", "yykkmm onActivityCreated");
        setHasOptionsMenu(true);

        mAlarmList = new ArrayList<Map<String, String>>();
        mGroupedReminders = new ArrayList<List<Map<String, Object>>>();

        // Starts with an empty adapter until the loader delivers data, at which point
        // bindReminders replaces it.
        mAdapter = new ReminderListAdapter(getActivity(), mAlarmList, mGroupedReminders, false, mExpandableList,
            this);

        mExpandableList.setAdapter(mAdapter);
        mExpandableList.setGroupIndicator(null);

        if (getResources().getConfiguration().locale.getLanguage().equals("ar")) {
            this.isarLocale = true;
        } else {
            this.isarLocale = false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("ReminderListFragment", "yykkmm onResume");
        // Restarting, rather than just initialising, the loader forces a fresh query on every
        // resume.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ReminderListFragment", "yykkmm onDestroy");
        // Cancelling stops a pending onFinish from restarting the loader after the fragment is
        // destroyed.
        if (mCountDown != null) {
            mCountDown.cancel();
            mCountDown = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is skipped, so the default click handling runs only for other positions.
        if (position != 0) {
            super.onListItemClick(l, v, position, id);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    public void deleteReminder(ReminderItem item) {
        // After the delete, the loader is restarted so the list and countdown reflect the removal.
        ReminderUtils.deleteReminder(this.getActivity(), item.eventId);
        getLoaderManager().restartLoader(0, null, this);
    }

    public void deleteReminderById(long id) {
        ReminderUtils.deleteReminder(this.getActivity(), id);
        getLoaderManager().restartLoader(0, null, this);
    }

    public void reloadReminders() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("ReminderListFragment", "yykkmm onCreateOptionsMenu");
        inflater.inflate(R.menu.reminder_list_title, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public Loader<List<List<Map<String, Object>>>> onCreateLoader(int id, Bundle args) {

        GroupedReminderLoader loader = new GroupedReminderLoader(getActivity());

        // Reloads from this loader are throttled to at most one delivery every 500 ms.
        loader.setUpdateThrottle(500);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<List<Map<String, Object>>>> loader,
        List<List<Map<String, Object>>> data) {
        bindReminders(loader, data);
    }

    public void bindReminders(Loader<List<List<Map<String, Object>>>> loader,
        List<List<Map<String, Object>>> data) {

        mGroupedReminders.clear();
        Log.i("ReminderListFragment", "yykkmm onLoadFinished");
        if (!data.isEmpty()) {
            mEmpList.setVisibility(View.GONE);
            mGroupedReminders.addAll(data);
            List<List<Map<String, Object>>> temp = new ArrayList<List<Map<String, Object>>>();
            temp.clear();
            mAlarmList.clear();
            // Group i of the data takes the title at index i, so the data may hold at most four
            // groups, in today, tomorrow, later, past order.
            grouptitle = new String[] {
                getString(R.string.str_today), getString(R.string.str_tomorrow),
                getString(R.string.str_later), getString(R.string.str_ago)
            };
            for (int i = 0; i < mGroupedReminders.size(); i++) {
                // Empty groups are dropped together with their titles. For example, data
                // [[a],[],[b,c],[]] gives the titles today and later, with the groups [a] and
                // [b,c].
                if (!(mGroupedReminders.get(i).size() <= 0)) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("title", grouptitle[i]);
                    mAlarmList.add(map);
                    temp.add(mGroupedReminders.get(i));
                }

            }

            mGroupedReminders.clear();
            mGroupedReminders.addAll(temp);
            // A new adapter is built on every load instead of updating the old one, and all groups
            // are expanded afterwards.
            mAdapter = new ReminderListAdapter(getActivity(), mAlarmList, mGroupedReminders, false,
                mExpandableList, this);

            mExpandableList.setAdapter(mAdapter);
            mExpandableList.setGroupIndicator(null);
            for (int i = 0; i < mAlarmList.size(); i++) {
                mExpandableList.expandGroup(i);
            }

            // Any previous countdown is stopped before a new target is chosen.
            if (mCountDown != null) {
                mCountDown.cancel();
                mCountDown = null;
            }
            // Find the time left until the nearest upcoming enabled alarm
            long count_time = 0;
            long enabletimetemp = System.currentTimeMillis();
            for (int i = 0; i < mGroupedReminders.size(); i++) {
                for (int j = 0; j < mGroupedReminders.get(i).size(); j++) {
                    if ((Integer) mGroupedReminders.get(i).get(j).get("hasalarm") == 1) {
                        if (((Long) mGroupedReminders.get(i).get(j).get("nextalarmtime") - enabletimetemp) > 0) {
                            if (((Long) mGroupedReminders.get(i).get(j).get("nextalarmtime") - enabletimetemp) <= count_time
                                || count_time == 0) {
                                if ((((Long) mGroupedReminders.get(i).get(j).get("nextalarmtime")
                                    - enabletimetemp) <= count_time)
                                    || count_time == 0) {
                                    count_time = ((Long) mGroupedReminders.get(i).get(j)
                                        .get("nextalarmtime") - enabletimetemp);
                                }
                            }
                        }
                    }
                }
            }

            // The timer ticks once a second and finishes when the nearest alarm is due.
            if (count_time > 0) {
                mCountDown = new AlarmCountDownTimer(count_time, 1000);
                mCountDown.start();
            }

        } else {
            if (mCountDown != null) {
                mCountDown.cancel();
                mCountDown = null;
            }
        }

        // The ticker is shown only while a countdown runs. Otherwise the message text replaces it.
        if (mCountDown != null) {
            mTextList.setVisibility(View.VISIBLE);
            mNoReminder.setVisibility(View.GONE);

        } else {
            mTextList.setVisibility(View.GONE);
            mNoReminder.setVisibility(View.VISIBLE);
            // All four original groups being empty means there are no reminders at all, and the
            // empty layout is shown. Otherwise reminders exist but none has an upcoming enabled
            // alarm.
            if (data.get(0).isEmpty() && data.get(1).isEmpty() && data.get(2).isEmpty()
                && data.get(3).isEmpty()) {
                mNoReminder.setText(getActivity().getString(R.string.no_reminders));
                mEmpList.setVisibility(View.VISIBLE);
            } else {
                mNoReminder.setText(getActivity().getString(R.string.no_activited_reminders));
            }
        }

        // The adapter was already replaced above, so this notify only refreshes the adapter
        // currently set on the list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<List<Map<String, Object>>>> arg0) {

    }

    /**
     * This inner class drives the header ticker and triggers the next reload.
     */
    class AlarmCountDownTimer extends CountDownTimer {

        public AlarmCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Finishing reloads the data, and bindReminders then starts a new countdown toward the
            // next alarm, if there is one.
            ReminderListFragment.this.getLoaderManager().restartLoader(0, null,
                ReminderListFragment.this);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // splitDuration must return at least four strings. In Arabic the two pairs are
            // swapped, so fields 1–4 show elements 2, 3, 0, 1.
            String[] time = ReminderTimeUtils.splitDuration(getActivity(), millisUntilFinished);
            if (ReminderListFragment.this.isarLocale) {
                mTicker_text1.setText(time[2]);
                mTicker_text2.setText(time[3]);
                mTicker_text3.setText(time[0]);
                mTicker_text4.setText(time[1]);
            } else {

                mTicker_text1.setText(time[0]);
                mTicker_text2.setText(time[1]);
                mTicker_text3.setText(time[2]);
                mTicker_text4.setText(time[3]);
            }

        }
    }

}
