/*
 * Lets the user pick calendar events from a multiple-choice list and then either delete or export
 * the checked ones, depending on a mode set at construction and restored from saved state. A
 * loader fills the shared events list, and refreshButtons then keeps the buttons, the menu item
 * and the activity title in step with the checked count. Confirming in a dialog starts a worker
 * thread that works on the checked rows. The worker posts a boolean result to resultHandler, which
 * dismisses the progress dialog, shows a toast and finishes the activity.
 */
package com.lenovo.android.calendar.selectevent;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.vcalendar.ProgressListener2;
import com.lenovo.android.calendar.vcalendar.VCalendarComposer;
import com.lenovo.android.calendar.vcalendar.event.CalendarEvent;
import com.lenovo.android.calendar.vcalendar.event.EventDeleter;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class SelectEventFragment extends ListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    
    private Button confirmButton;
    private Button selectAllButton;
    private Button actionButton;    
    private MenuItem selectAllItem;
    
    /**
     * Restored in onActivityCreated and written back in onSaveInstanceState under
     * BundleStateIsSelectAll.
     */
    private boolean selectAllChecked = false;
    
    EventAdapter adapter;    
    /**
     * Backing list shared with the adapter; row positions in the ListView are used as indexes into
     * it.
     */
    ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
    
    private ProgressDialog progressDialog = null;
    
    /**
     * Filled on the UI thread in startOperation just before ExportThread starts, then read by
     * exportEvents on that worker thread.
     */
    private ArrayList<CalendarEvent> exportList = new ArrayList<CalendarEvent>();
    
    /**
     * Passed to each VCalendarComposer; every callback is empty, so export progress appears only
     * as the progress dialog.
     */
    ProgressListener2 progressListener = new ProgressListener2() {
        
        @Override
        public void onFinished(int finishedCnt, int totalCnt) {
        }
        
        @Override
        public void onComplete(int successCnt, int totalCnt, Object obj) {
        }
        
        @Override
        public void onProgress(int currentCnt, int totalCnt) {
        }
        
        @Override
        public void onStart(int totalCnt) {
        }
        
        @Override
        public void onTypeFinished(int finishedCnt, int totalCnt, int type) {
        }
    };
    
    private final Handler resultHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // Acts only while the progress dialog is still up and the activity exists and is not
            // finishing; otherwise the message is dropped, with no toast and no finish.
            if (progressDialog != null && progressDialog.isShowing()
                    && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
                // The key matches the one each worker thread puts in its bundle.
                boolean result = msg.getData().getBoolean("result");
                if (result) {
                    if (mode == MODE_EXPORT) {
                        showToast(getResources().getString(R.string.str_export_success));
                    } else if (mode == MODE_DELETE) {
                        showToast(getResources().getString(R.string.str_delete_success));
                    }
                } else {
                    if (mode == MODE_EXPORT) {
                        showToast(getResources().getString(R.string.str_export_fail));
                    } else if (mode == MODE_DELETE) {
                        showToast(getResources().getString(R.string.str_delete_fail));
                    }
                }
                // The activity finishes after success and failure alike.
                getActivity().finish();
            }
        }
    };
    
    public static final int MODE_DELETE = 0;
    public static final int MODE_EXPORT = 1;
    /**
     * MODE_DELETE or MODE_EXPORT; any other value leaves the confirm button reading done and makes
     * showConfirmDialog return without a dialog.
     */
    private int mode;

    /**
     * @param mode(MODE_DELETE:0  MODE_EXPORT:1)
     */
    public SelectEventFragment(int mode) {
        super();
        this.mode = mode;
    }
    
    /**
     * The framework recreates fragments through this no-argument constructor; a recreated
     * fragment gets its saved mode back in onCreate.
     */
    public SelectEventFragment() {
        this(MODE_DELETE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is the one onSaveInstanceState writes; when it is absent, the constructor's mode
        // is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("BundleStateMode")) {
            mode = savedInstanceState.getInt("BundleStateMode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.select_event_layout, null);
        // The platform list_content layout supplies the list and progress views that getListView
        // and setListShown look up, so it is nested inside the fragment's own frame.
        View v = inflater.inflate(android.R.layout.list_content, null);
        FrameLayout listLayout = (FrameLayout)layout.findViewById(R.id.listLayout);
        listLayout.addView(v);
        
        confirmButton = (Button)layout.findViewById(R.id.btn1);
        selectAllButton = (Button)layout.findViewById(R.id.btn2);
        actionButton = (Button)layout.findViewById(R.id.action_btn);
        actionButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        // Makes the framework call onCreateOptionsMenu, which adds the select-all menu item.
        setHasOptionsMenu(true);
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("SelectEventFragment","yykkmm onCreateOptionsMenu");
        inflater.inflate(R.menu.multiple_selection, menu);
        selectAllItem = menu.findItem(R.id.select_all);
        // Run here so the new menu item's title and visibility match the current checks at once.
        refreshButtons();
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean ret = true;
         if (item.getItemId() == R.id.select_all) {
            int count = getListView().getCheckedItemCount();
            int allCount = getListView().getCount();
            // Checks every row unless all are already checked, in which case it clears them: with
            // 3 of 5 checked, all 5 become checked; with 5 of 5, all are cleared.
            boolean check = (count < allCount);
            for (int i = 0; i < allCount; i ++) {
                getListView().setItemChecked(i, check);
            }
            refreshButtons();
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }       
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (savedInstanceState != null && savedInstanceState.containsKey("BundleStateIsSelectAll")) {
            selectAllChecked = savedInstanceState.getBoolean("BundleStateIsSelectAll");
        }
        selectAllButton.setText(R.string.select_all);
        // Initialize confirm button
        if (mode == MODE_DELETE) {
            confirmButton.setText(getString(R.string.delete_event, 0));
            actionButton.setText(R.string.delete_label);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.dark_ic_delete), null, null);
        }
        else if (mode == MODE_EXPORT) {
            confirmButton.setText(getString(R.string.export_event, 0));
            actionButton.setText(R.string.export_label);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.import_and_export_icon), null, null);
        }
        else {
            confirmButton.setText(R.string.done);
        }
        getActivity().setTitle(getString(R.string.n_selected, 0));
        
        // All three stay disabled until the loader delivers events; onEventsLoaded and
        // refreshButtons then enable them from the data.
        actionButton.setEnabled(false);
        confirmButton.setEnabled(false);
        selectAllButton.setEnabled(false);
        
        ListView lv = getListView();
        if (lv != null) {
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lv.setFastScrollEnabled(false);
            adapter = new EventAdapter(getActivity(), events, lv);
            lv.setAdapter(adapter);

            setListShown(false);
            // Loader id 0 is this fragment's only loader; onCreateLoader builds it and
            // onLoadFinished receives its list.
            getLoaderManager().initLoader(0, null, this);
        }
    }
  
    @Override
    public void onLoadFinished(Loader loader, Object events) {
        // The raw callback types need this unchecked cast; the loader built in onCreateLoader is
        // typed to deliver this list.
        onEventsLoaded(loader, (ArrayList<CalendarEvent>)events);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In multiple-choice mode the ListView has already toggled the row before this callback,
        // so the counts read here include the click; the adapter is then told to rebind so its
        // check boxes show the new state.
        refreshButtons();
        EventAdapter adapter =(EventAdapter)getListView().getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn1) {
            showConfirmDialog();
        }
        else if (v.getId() == R.id.btn2) {
            int count = getListView().getCheckedItemCount();
            int allCount = getListView().getCount();
            boolean check = (count < allCount);
            for (int i = 0; i < allCount; i ++) {
                getListView().setItemChecked(i, check);
            }
            refreshButtons();
        }
        else if (v.getId() == R.id.action_btn) {
            // Reports the checked count to analytics, or -1 when there is no list view, before
            // opening the same confirm dialog that btn1 opens.
            AnalyticsTracker.getInstance().trackEvent("AgendaList", "click_multiple_delete_btn", null, (getListView() != null) ? getListView().getCheckedItemCount() : -1);
            showConfirmDialog();
        }
    }

    /**
     * Derives every count-dependent control from the ListView alone: both action buttons are
     * enabled only when something is checked, the labels and title show the count, and the
     * select-all label offers select all only while some row is unchecked. For an empty list both
     * counts are 0, so the buttons are disabled, the label reads unselect all and the menu item is
     * hidden.
     */
    private void refreshButtons() {
        int count = getListView().getCheckedItemCount();
        int allCount = getListView().getCount();
        confirmButton.setEnabled(count != 0);
        if (mode == MODE_DELETE) {
            confirmButton.setText(getString(R.string.delete_event, count));
        }
        else if (mode == MODE_EXPORT) {
            confirmButton.setText(getString(R.string.export_event, count));
        }
        actionButton.setEnabled(count != 0);
        getActivity().setTitle(getString(R.string.n_selected, count));
        selectAllButton.setText(count < allCount ? R.string.select_all : R.string.unselect_all);
        
        // Null until onCreateOptionsMenu has run.
        if (selectAllItem != null) {
            if (count < allCount) {
                selectAllItem.setTitle(getString(R.string.select_all));
            } else {
                selectAllItem.setTitle(getString(R.string.unselect_all));
            }
            selectAllItem.setVisible(allCount != 0);
        }
    }
    
    private void showConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null listener makes the discard button just dismiss the dialog.
        builder.setNegativeButton(R.string.discard_label, null);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startOperation();
            }
        };
        
        builder.setPositiveButton(android.R.string.ok, l);
        if (mode == MODE_DELETE) {
            builder.setTitle(R.string.delete_event_label);
            builder.setMessage(R.string.delete_event_confirm);
        } else if (mode == MODE_EXPORT) {
            builder.setTitle(R.string.export_label);
            builder.setMessage(R.string.export_confirm);
        } else {
            // For an unknown mode no dialog is shown and nothing starts.
            return;
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    private void startOperation() {
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user waits until resultHandler dismisses it after the worker
        // reports back.
        progressDialog.setCancelable(false);
        if (mode == MODE_DELETE) {
            progressDialog.setTitle(R.string.delete_event_label);
            progressDialog.setMessage(getString(R.string.delete_event_message));
            progressDialog.show();
            
            ArrayList<Integer> eventIds = new ArrayList<Integer>();
            // Checked positions are read back from the ListView and mapped to event ids through
            // events, which must still match the rows shown.
            for (int i = 0; i < events.size(); i ++) {
                boolean bSelect = getListView().isItemChecked(i);
                if (bSelect) {
                    eventIds.add(events.get(i).id);
                }
            }
            
            new DeleteThread(resultHandler, eventIds).start();
        } else if (mode == MODE_EXPORT) {
            progressDialog.setTitle(R.string.export_label);
            progressDialog.setMessage(getString(R.string.export_message));
            progressDialog.show();
            ArrayList<CalendarEvent> selected = new ArrayList<CalendarEvent>();
            for (int i = 0; i < events.size(); i ++) {
                if (getListView().isItemChecked(i)) {
                    selected.add(events.get(i));
                }
            }
            // A fresh list is assigned before the thread starts, so the worker sees only this
            // selection.
            exportList = selected;
            new ExportThread(resultHandler).start();
        }
    }
    
    /**
     * Deletes the given ids on a background thread, then posts a result message to the handler it
     * was given.
     */
    private class DeleteThread extends Thread {
        private Handler handler;
        private ArrayList<Integer> ids;
        
        public DeleteThread(Handler handler, ArrayList<Integer> eventids) {
            this.handler = handler;
            this.ids = eventids;
        }
        
        @Override
        public void run() {
            boolean result = true;
            deleteEvents(getActivity());
            
            // The message carries only the boolean under the result key that resultHandler reads.
            Message m = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", result);
            m.setData(bundle);
            handler.sendMessage(m);
        }
        
        private void deleteEvents(Context context) {
            // Each id is passed to EventDeleter.delete in list order; an empty list deletes
            // nothing, and the result message is still sent.
            for (int i = 0; i < ids.size(); i ++) {
                EventDeleter.delete(context, ids.get(i));
            }
        }
    }
    
    private class ExportThread extends Thread {
        private Handler handler;
        
        /**
         * Field initializers run inside the constructor, so the context is taken on the UI thread
         * when the thread object is created, not when run starts.
         */
        private final Context context = getActivity();
        
        public ExportThread(Handler handler) {
            this.handler = handler;
        }
        
        @Override
        public void run() {
            // Export writes the rows that were checked when the operation started.
            boolean result = exportEvents(context);
            
            Message m = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", result);
            m.setData(bundle);
            handler.sendMessage(m);
        }
    }

    
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Both keys are read back: the select-all flag in onActivityCreated and the mode in
        // onCreate.
        state.putBoolean("BundleStateIsSelectAll", selectAllChecked);
        state.putInt("BundleStateMode", mode);
    }
    
    /**
     * Writes each event in exportList to its own .vcs file in a VCalendar folder on external
     * storage. Returns false only when the storage root does not exist or the folder cannot be
     * created.
     */
    private boolean exportEvents(Context context) {
        boolean result = true;
        Calendar calendar = Calendar.getInstance();
        // One timestamp is taken per export, so every file in the batch shares the same prefix.
        String strTime = DateFormat.format("yyyyMMdd_kkmmss_", calendar).toString();
        
        File sdPath = Environment.getExternalStorageDirectory();
        if (sdPath.exists()) {
            String fileDir = sdPath.getPath() + "/VCalendar";
            
            File dir = new File(fileDir);
            // mkdir is tried only when the folder is missing, and it creates just that one level
            // under the storage root.
            if (dir.exists() || dir.mkdir()) {
                Log.i("SelectEventFragment", "fileDir = " + fileDir);
                for (int i = 0; i < exportList.size(); i ++) {
                    CalendarEvent event = exportList.get(i);
                    // The event id keeps names apart within a batch: an event with id 42 is
                    // written as the timestamp prefix followed by 42.vcs.
                    String filePath = fileDir + "/" + strTime + event.id +  ".vcs";
                    VCalendarComposer vcc = new VCalendarComposer(new File(filePath), context, event.id, progressListener);
                    vcc.composeEvent(event.id);
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        
        return result;
    }
    
    private void showToast(String soutput) {
        Toast.makeText(getActivity(), soutput, Toast.LENGTH_LONG).show();
    }

    @Override
    public Loader<ArrayList<CalendarEvent>> onCreateLoader(int id, Bundle args) {
        EventLoader loader = new EventLoader(getActivity());
        // Limits how often the loader delivers reloaded results to at most once per 500
        // milliseconds.
        loader.setUpdateThrottle(500);
        return loader;
    }
    
    public void onEventsLoaded(Loader<ArrayList<CalendarEvent>> loader, ArrayList<CalendarEvent> newEvents) {
        // events is the list the adapter was built on, so it is refilled in place instead of being
        // replaced.
        if (events.size() != 0) {
            events.clear();
        }
        events.addAll(newEvents);
        adapter.notifyDataSetChanged();
        
        if (events.size() != 0) {
            // Enabled only for a non-empty list; this method never disables it.
            selectAllButton.setEnabled(true);
        }
        setListShown(true);
        // Run after the list is filled, so the counts, labels and title reflect the newly loaded
        // rows.
        refreshButtons();        
    }

    @Override
    public void onLoaderReset(Loader loader) {
        
    }
}
