/*
 * Lists the files whose names end in "rmd" from a Calendar/Reminder folder on external storage and
 * imports the checked ones through CalendarParser. onActivityCreated hides the list and runs
 * LoadReminderFilesTask, whose result becomes reminderFiles and the list adapter. After each load,
 * selection change or toggle, updateState sets the buttons, the menu item and the action bar title
 * from the checked count. Importing runs confirm dialog, then startImport, then ImportThread,
 * which sends one message with a "result" boolean to importHandler; the handler dismisses the
 * progress dialog, shows a toast and finishes the activity. reminderFiles and the list's checked
 * positions are matched by index.
 */
package com.lenovo.android.calendar.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import com.lenovo.android.calendar.parser.CalendarParser;
import com.lenovo.android.calendar.vcalendar.ProgressListener2;
import com.lenovo.android.calendar.selectevent.FileListAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * ProgressListener2 is implemented so the fragment can pass itself to CalendarParser; every
 * callback it receives is empty.
 */
public class ImportReminderFragment extends ListFragment implements
        View.OnClickListener, ProgressListener2 {
    private Button importButton;
    private Button selectAllButton;
    private Button actionButton;
    private boolean isSelectAll = false;
    private MenuItem selectAllItem;
    private ProgressDialog progressDialog = null;
    /**
     * Stays null until the load task finds at least one file; its indexes match list positions,
     * which importSelected relies on.
     */
    ArrayList<File> reminderFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.select_event_layout, null);
        // android.R.layout.list_content supplies the list and progress container that
        // ListFragment's getListView and setListShown look up, so it is placed inside listLayout
        // of the custom layout.
        View v = inflater.inflate(android.R.layout.list_content, null);
        FrameLayout ll = (FrameLayout) layout.findViewById(R.id.listLayout);
        ll.addView(v);
        importButton = (Button) layout.findViewById(R.id.btn1);
        selectAllButton = (Button) layout.findViewById(R.id.btn2);
        actionButton = (Button) layout.findViewById(R.id.action_btn);
        actionButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        // Without this, onCreateOptionsMenu is never called and selectAllItem stays null.
        setHasOptionsMenu(true);
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("ImportReminderFragment", "yykkmm onCreateOptionsMenu");
        inflater.inflate(R.menu.multiple_selection, menu);
        // Kept so updateState can retitle or hide the item; updateState null-checks it because the
        // menu may be built after the list loads.
        selectAllItem = menu.findItem(R.id.select_all);
        updateState();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_all) {
            int count = getListView().getCheckedItemCount();
            int allCount = getListView().getCount();
            // Checks every row if any row is unchecked and clears all rows only when all are
            // already checked, e.g. 2 of 5 checked gives 5 of 5, and 5 of 5 gives none.
            boolean check = count < allCount;
            for (int position = 0; position < allCount; ++position)
                getListView().setItemChecked(position, check);
            updateState();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null ){
            if(savedInstanceState.containsKey("BundleStateIsSelectAll")) {
                isSelectAll = savedInstanceState.getBoolean("BundleStateIsSelectAll");
            }
        }
        actionButton.setText(R.string.import_reminder_label);
        actionButton.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.import_and_export_icon),
                null, null);
        // Every control starts disabled with a zero count until the load task calls updateState.
        actionButton.setEnabled(false);
        selectAllButton.setText(R.string.select_all);
        importButton.setText(getString(R.string.import_event, 0));
        getActivity().getActionBar().setTitle(
                getString(R.string.n_selected, 0));
        importButton.setEnabled(false);
        selectAllButton.setEnabled(false);
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setFastScrollEnabled(true);
        // Shows the progress spinner in place of the list until showFiles calls
        // setListShown(true).
        setListShown(false);
        new LoadReminderFilesTask().execute();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        // In multiple-choice mode the ListView toggles the row's checked state before calling this
        // method, so updateState reads the new count.
        updateState();
        FileListAdapter fla = (FileListAdapter) getListView().getAdapter();
        fla.notifyDataSetChanged();
    }

    public void onClick(View v) {
        // The bottom import button and the action button lead to the same confirmation.
        if (v.getId() == R.id.btn1) {
            showImportConfirm();
        } else if (v.getId() == R.id.btn2) {
            int count = getListView().getCheckedItemCount();
            int allCount = getListView().getCount();
            // Same toggle rule as the select-all menu item.
            boolean check = count < allCount;
            for (int position = 0; position < allCount; ++position)
                getListView().setItemChecked(position, check);
            updateState();
        } else if (v.getId() == R.id.action_btn) {
            showImportConfirm();
        }
    }

    /**
     * Derives all selection UI from the checked count and row count, e.g. 3 of 3 checked enables
     * import and shows "unselect all", and 0 of 0 disables import and hides the menu item.
     */
    private void updateState() {
        int count = getListView().getCheckedItemCount();
        int allCount = getListView().getCount();
        importButton.setEnabled(count != 0);
        importButton.setText(getString(R.string.import_event,
                count));
        selectAllButton
                .setText(count < allCount ? R.string.select_all
                        : R.string.unselect_all);
        actionButton.setEnabled(count != 0);
        getActivity().getActionBar().setTitle(
                getString(R.string.n_selected, count));

        if (selectAllItem != null) {
            if (count < allCount)
                selectAllItem.setTitle(getString(R.string.select_all));
            else
                selectAllItem.setTitle(getString(R.string.unselect_all));
            selectAllItem.setVisible(allCount != 0);
        }
    }

    private class LoadReminderFilesTask extends
            AsyncTask<Void, Void, ArrayList<File>> {

        /**
         * Runs off the main thread. A missing folder or failed listing yields an empty list, never
         * null. Matching is by name suffix only, with no dot required, and subfolders are not
         * searched.
         */
        protected ArrayList<File> doInBackground(Void... params) {

            ArrayList<File> files = new ArrayList<File>();
            File reminderDir = findReminderDir();
            File[] fileList = reminderDir == null ? null : reminderDir.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (file.getName().endsWith("rmd")) {
                        files.add(file);
                    }
                }
            }

            return files;
        }

        protected void onPostExecute(ArrayList<File> result) {
            showFiles(result);
        }

        protected void showFiles(ArrayList<File> result) {
            Activity activity = getActivity();
            // The fragment may have left its activity while the task ran; the result is then
            // dropped.
            if (activity == null
                    || activity.isFinishing()) {
                return;
            }

            // With no files, reminderFiles stays null and no adapter is set, so the list stays
            // empty and select-all stays disabled.
            if (result.size() > 0) {
                reminderFiles = result;
                ListView list = getListView();
                list.setAdapter(new FileListAdapter(getActivity(), reminderFiles, list));
                selectAllButton.setEnabled(true);
            }
            setListShown(true);
            updateState();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("BundleStateIsSelectAll", isSelectAll);
    }

    private void showImportConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(android.R.string.cancel, null);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startImport();
            }
        };
        builder.setPositiveButton(android.R.string.ok, l);
        builder.setTitle(R.string.import_reminder_label);
        builder.setMessage(R.string.import_reminder_confirm);
        builder.create().show();
    }

    private void startImport() {
        // The dialog cannot be cancelled, so it stays up until importHandler receives the thread's
        // message.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.import_message));
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.import_reminder_label);
        progressDialog.show();
        // importHandler was created on the thread that constructed the fragment, so the result is
        // handled on that thread's looper rather than the worker.
        ImportThread ie = new ImportThread(importHandler);
        ie.start();

    }

    private class ImportThread extends Thread {
        private Handler handler;

        public ImportThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            // The import runs on this worker thread, and its outcome travels to the handler under
            // the "result" key.
            boolean result = importSelected(getActivity());
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putBoolean("result", result);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    private final Handler importHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is not cancelable, so only this call closes it. The activity
            // finishes whether the import succeeded or failed, unless the fragment has already
            // left it.
            if (!isAdded()) {
                return;
            }
            progressDialog.dismiss();
            boolean result = msg.getData().getBoolean("result");
            if (result) {
                showToast(getResources().getString(R.string.str_import_reminder_success));
            } else {
                showToast(getResources().getString(R.string.str_import_reminder_fail));
            }
            getActivity().finish();
        }
    };

    /**
     * Walks reminderFiles by index and imports each file whose row is checked. Because r is ANDed
     * last, later files are still parsed and imported after an earlier failure; the result is true
     * only if every checked file parsed and imported at least one entry. E.g. A succeeds, B fails,
     * C succeeds: all three are attempted and the result is false.
     */
    private boolean importSelected(Context context) {
        boolean r = true;
        for (int i = 0; i < reminderFiles.size(); i++) {
            boolean checked = getListView().isItemChecked(i);
            if (checked) {
                File file = reminderFiles.get(i);
                CalendarParser mCalParser = new CalendarParser(Uri.parse("file://"
                        + file.toString()), getActivity(), this);
                // A file that can't be read, or that yields nothing to import, fails the import.
                r = mCalParser.parse() && mCalParser.importEntries() > 0 && r;
            }
        }
        return r;
    }

    /**
     * Parser progress is ignored; the progress dialog keeps its fixed message.
     */
    @Override
    public void onProgress(int count, int sum) {
    }

    @Override
    public void onComplete(int what, int id, Object data) {
    }

    @Override
    public void setTotal(int total) {
    }

    @Override
    public void onStep(int current, int total, int step) {
    }

    @Override
    public void onFinished(int current, int total) {
    }

    private void showToast(String soutput) {
        Toast.makeText(getActivity(), soutput, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns null when the storage root or the Calendar/Reminder folder does not exist;
     * doInBackground treats null as no files.
     */
    private File findReminderDir() {
        File file = null;
        File sdPath = Environment.getExternalStorageDirectory();
        if (sdPath.exists()) {
            String fileDir = sdPath.getPath()
                    + "/Calendar/Reminder";
            File reminderdir = new File(fileDir);
            if (reminderdir.exists())
                file = reminderdir;
        }
        return file;
    }
}
