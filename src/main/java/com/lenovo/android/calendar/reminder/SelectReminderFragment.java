/*
 * A list screen where the user checks reminders and then either deletes or exports them, depending
 * on the mode. The mode comes from a factory method, which stores it both in the field and in the
 * arguments, and onAttach reads it back from the arguments. ReminderListLoader fills the reminders
 * list, and the adapter shares that same list object. Checked positions in the ListView therefore
 * index the same items as reminders. After the user confirms, a worker thread deletes or exports
 * the checked items and posts a Message to handler. On the main thread, handler dismisses the
 * progress dialog, shows a toast and finishes the activity.
 */
package com.lenovo.android.calendar.reminder;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.vcalendar.VCalendarExporter;
import com.lenovo.android.calendar.vcalendar.ProgressListener2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * Fragment do delete reminder or export reminder.
 * Support two modes: delete and export
 * When delegate this fragment, set mode through setMode(), one of export and delete defined
 * in this class.
 */

public class SelectReminderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ReminderItem>>, View.OnClickListener {
    /**
     * setMode accepts only MODE_DELETE and MODE_EXPORT. Left unset, mode stays 0, and no mode
     * branch below matches.
     */
    private static final int MODE_DELETE = 1;
    private static final int MODE_EXPORT = 2;
    private static final String BUNDLE_KEY_MODE = "bundle_key_mode";

    /**
     * Created in startOperation. handler acts on a result only while this dialog is showing.
     */
    private ProgressDialog progressDialog = null;
    ReminderListAdapter2 adapter ;
    /**
     * The same instance is handed to the adapter. showReminders refills it in place, so list
     * positions stay equal to ListView positions.
     */
    ArrayList<ReminderItem> reminders;
    private Button deleteButton;
    private Button selectAllButton;
    private Button actionButton;

    private MenuItem selectAllItem;
    
	LayoutInflater inflater;
    private boolean allSelected = false;

    // Current mode: delete or export
    private int mode;  
    private static final String LOG_TAG = "SelectReminderFragment";

    @Override
    public void onLoadFinished(Loader<List<ReminderItem>> loader, List<ReminderItem> data) {
        showReminders(loader, data);
    }
    
    /**
     * The mode goes into the field and into the arguments, so a recreated fragment gets its
     * mode back from the BUNDLE_KEY_MODE argument.
     */
    public static SelectReminderFragment createDeleteFragment() {
    	SelectReminderFragment fragment = new SelectReminderFragment();
    	fragment.setMode(MODE_DELETE);
    	Bundle args = new Bundle();
    	args.putInt(BUNDLE_KEY_MODE, MODE_DELETE);
    	fragment.setArguments(args);
    	return fragment;
    }

    public static SelectReminderFragment createExportFragment() {
    	SelectReminderFragment fragment = new SelectReminderFragment();
    	fragment.setMode(MODE_EXPORT);
    	Bundle args = new Bundle();
    	args.putInt(BUNDLE_KEY_MODE, MODE_EXPORT);
    	fragment.setArguments(args);
    	return fragment;
    }
    
    /**
     * Invalid values are logged and ignored, and the previous mode is kept.
     */
    public void setMode(int newMode) {
    	if (newMode == MODE_DELETE || newMode == MODE_EXPORT) {
    		this.mode = newMode;
    	} else {
    		Log.e(LOG_TAG, "jdoe setMode invalid mode " + newMode);
    	}
    }

    @Override 
    public void onAttach(Activity activity) {
    	// After the system recreates the fragment, the field starts at 0 again, so the mode has to
    	// be read back from the arguments before the views use it.
    	Bundle bundle = getArguments();
    	if (bundle != null && bundle.containsKey(BUNDLE_KEY_MODE)) {
    		mode = bundle.getInt(BUNDLE_KEY_MODE);
    		Log.e(LOG_TAG, "jdoe on attach getargument");
    	}

    	super.onAttach(activity);
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View root = inflater.inflate(R.layout.select_reminder_layout, null);
    	deleteButton = (Button) root.findViewById(R.id.btn1);
    	selectAllButton = (Button) root.findViewById(R.id.btn2);
        actionButton = (Button)root.findViewById(R.id.action_btn);
        actionButton.setOnClickListener(this);
    	deleteButton.setOnClickListener(this);
    	selectAllButton.setOnClickListener(this);
    	this.inflater = inflater;
        // Without this call the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);
    	return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(LOG_TAG, "jdoe onCreateOptionsMenu");
        inflater.inflate(R.menu.multiple_selection, menu);
        selectAllItem = menu.findItem(R.id.select_all);
        // Runs once the menu item is known, so its title and visibility match the current
        // selection.
        updateSelectionState();
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled ;
        if(item.getItemId() == R.id.select_all) {
            // If any row is unchecked, all rows are checked; otherwise all are unchecked. With 3
            // of 5 checked, 3 < 5 checks all five. With 5 of 5, 5 < 5 is false and all are
            // unchecked.
            int selectCount = getListView().getCheckedItemCount();
            int itemCount = getListView().getCount();
            boolean newState = selectCount < itemCount;
            for (int i = 0; i < itemCount; i++) {
                getListView().setItemChecked(i, newState);
            }
            updateSelectionState();
            handled =  true;
        }
        else {
            handled= super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("BundleStateIsSelectAll")) {
            allSelected = savedInstanceState.getBoolean("BundleStateIsSelectAll");
        }
    	// mode must already be set here, by the factory or by onAttach, to pick the action label
    	// and icon.
    	if (mode == MODE_DELETE) {
            actionButton.setText(R.string.delete_label);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.dark_ic_delete), null, null);
    	} else if (mode == MODE_EXPORT) {
            actionButton.setText(R.string.export_reminder_label);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.import_and_export_icon), null, null);
    	}

        // Everything starts disabled with a count of 0. showReminders and updateSelectionState
        // enable the controls once rows are loaded and checked.
        actionButton.setEnabled(false);
        selectAllButton.setText(R.string.select_all);
        deleteButton.setText(getString(R.string.delete_event, 0));
        getActivity().setTitle(getString(R.string.n_selected,0));
        deleteButton.setEnabled(false);
        selectAllButton.setEnabled(false); 

		    	ListView listView = getListView();
		        listView.setDivider(null);
		        // The adapter starts on an empty list, which showReminders fills when the loader
		        // finishes.
		        reminders = new ArrayList<ReminderItem>();
		        adapter = new ReminderListAdapter2(getActivity(), reminders, true, listView, null);
		        listView.setAdapter(adapter);
		        listView.setChoiceMode(listView.CHOICE_MODE_MULTIPLE);
		        listView.setFastScrollEnabled(true);
	
		        // Loader id 0 is reused if it already exists, for example after a configuration
		        // change, and its last data is delivered again.
		        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override 
    public void onResume() {
    	super.onResume();
    	Log.e(LOG_TAG, "jdoe onResume");
    	updateSelectionState();
        // Because id 0 already exists by now, this reuses that loader instead of creating a new
        // one.
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override 
    public void onDestroy() {
        Log.e(LOG_TAG, "jdoe onDestroy");
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In multiple-choice mode the ListView has already toggled the row before this callback,
        // so the counts are current. The adapter is notified so the rows are drawn again.
        updateSelectionState();
        ReminderListAdapter2 adapter = (ReminderListAdapter2) getListView().getAdapter();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Returns early when the fragment is detached or the activity is finishing, because getString
     * and setTitle need a live activity. With 2 of 4 checked, the buttons are enabled, the counts
     * show 2, and the label reads "select all". With 4 of 4, it reads "unselect all". The menu
     * item is hidden when the list is empty.
     */
    private void updateSelectionState() {
        Activity act = getActivity();
        if (act == null || act.isFinishing()) {
            return ;
        }
        int selectCount = getListView().getCheckedItemCount();
        int itemCount = getListView().getCount();
        actionButton.setEnabled(selectCount != 0);
        deleteButton.setEnabled(selectCount != 0);
        deleteButton.setText(getString(R.string.delete_event, selectCount));
        getActivity().setTitle(getString(R.string.n_selected,selectCount));

        selectAllButton.setText(selectCount < itemCount ? R.string.select_all : R.string.unselect_all);
        if (selectAllItem != null) {
            if (selectCount < itemCount) {
                selectAllItem.setTitle(getString(R.string.select_all));
            } else {
                selectAllItem.setTitle(getString(R.string.unselect_all));
            }
            selectAllItem.setVisible(itemCount != 0);
        }
    }

    /**
     * In delete mode the checked ids are collected on the main thread before the worker starts, so
     * the thread works on a fixed snapshot. In export mode the checks are read later, inside
     * exportSelectedReminders.
     */
    private void startOperation() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.wait_tip)); 
        progressDialog.setCancelable(false);
        if(mode == MODE_DELETE) {
        	progressDialog.setTitle(R.string.delete_reminder_label);
            progressDialog.show();
        	// We should do remove in a worker thread
        	ArrayList<Long> ids = new ArrayList<Long>();
	    	for(int i=0; i<reminders.size(); i++) {
	    	    boolean bSelect = getListView().isItemChecked(i);
	            if (bSelect) {
		        	ids.add(reminders.get(i).eventId);
	            }
	    	}
        	// Do delete thread now
        	new DeleteReminderThread(handler, ids).start();
        } else if (mode == MODE_EXPORT) {
        	progressDialog.setTitle(R.string.export_reminder_label);
            progressDialog.show();
        	new ExportReminderThread(handler).start();
        }
    }

    /**
     * Created along with the fragment on the main thread, so handleMessage runs on that thread's
     * looper. If the activity is gone, it returns without dismissing the dialog.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (progressDialog != null && progressDialog.isShowing()) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return ;
                }
                progressDialog.dismiss();
                // Both worker threads put their outcome under the "result" key.
                boolean success = msg.getData().getBoolean("result");
                if (success) {
                    if (mode == MODE_EXPORT) {
                        showToast(getResources().getString(R.string.str_export_reminder_success));
                    } else if (mode == MODE_DELETE) {
                        showToast(getResources().getString(R.string.str_delete_reminder_success));
                    }
                } else {
                    if (mode == MODE_EXPORT) {
                        showToast(getResources().getString(R.string.str_export_reminder_fail));
                    } else if (mode == MODE_DELETE) {
                        showToast(getResources().getString(R.string.str_delete_reminder_fail));
                    }
               
                }

                // In delete mode the back action runs first, and then, in either mode, the
                // activity is finished.
                if(mode == MODE_DELETE){
                	getActivity().onBackPressed();
                }
                getActivity().finish();
            }
        }

    };

	@Override
	public void onSaveInstanceState(Bundle outcome) {
		super.onSaveInstanceState(outcome);
        outcome.putBoolean("BundleStateIsSelectAll", allSelected);
	}

    /**
     * Every callback does nothing, so export progress is never shown; the exporter just needs a
     * listener.
     */
    ProgressListener2 callback = new ProgressListener2() {

        @Override
        public void onStart(int total) {
        }

        @Override
        public void onComplete(int count, int plusOne, Object obj) {
        }

        @Override
        public void onFinished(int total, int type) {
        }

        @Override
        public void onTypeFinished(int current, int total, int code) {
        }

        @Override
        public void onProgress(int currentNum, int totalNum) {
        }
    };

    /**
     * Writes each checked reminder to <external storage>/Calendar/Reminder/<day
     * stamp>VTODO_<eventId>.rmd. For id 42 the name ends in "VTODO_42.rmd". Returns false only
     * when external storage is absent or the folder cannot be created. Otherwise it returns true,
     * whatever each exportReminder call does.
     */
    private boolean exportSelectedReminders(Context context) {
        boolean result = false;

        Calendar calendar = Calendar.getInstance();
        // android.text.format.DateFormat pattern: year, month, day, then a literal underscore that
        // separates the stamp from the rest of the file name.
        String strTime = DateFormat.format("yyyyMMdd_", calendar).toString();

        File sdPath = Environment.getExternalStorageDirectory();
        if (sdPath.exists()) {
            String fileDir = sdPath.getPath() + "/Calendar/Reminder";
            File file = new File(fileDir);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    return result;
                }
            }
            Log.i(LOG_TAG, "jdoe exportSelectedReminders fileDir = " + fileDir);

            for (int i = 0; i < reminders.size(); i++) {
                boolean bSelect = getListView().isItemChecked(i);
                if (bSelect) {
                    String filePath = fileDir + "/" + strTime + "VTODO_" + reminders.get(i).eventId + ".rmd";
                    VCalendarExporter exporter2 = new VCalendarExporter(new File(filePath), context, reminders.get(i).eventId, callback, 3);
                    exporter2.exportReminder(reminders.get(i).eventId);
                }
            }
            result = true;
        }

        return result;
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

	@Override
	public Loader<List<ReminderItem>> onCreateLoader(int id, Bundle args) {
        // Reloads triggered by content changes reach the fragment at most once every 500 ms.
        ReminderListLoader reminderListLoader = new ReminderListLoader(getActivity());
		reminderListLoader.setUpdateThrottle(500);
        return reminderListLoader;
	}

    /**
     * Clears and refills the shared list before notifying the adapter, so positions stay aligned.
     * Select-all is enabled only when rows arrived.
     */
    public void showReminders(Loader<List<ReminderItem>> listLoader, List<ReminderItem> data) {
        reminders.clear();
        if (!data.isEmpty()) {
            reminders.addAll(data);
        }
        adapter.notifyDataSetChanged();
        if(reminders.size() != 0){
            selectAllButton.setEnabled(true);
        }
        updateSelectionState();

    }

	@Override
	public void onLoaderReset(Loader<List<ReminderItem>> loader) {
	}

	@Override
	public void onClick(View v) {
        // btn1 and action_btn both lead to the same confirmation dialog.
        if (v.getId() == R.id.btn1) {
            showConfirmDialog();
        } else if (v.getId() == R.id.btn2) {
            int selectCount = getListView().getCheckedItemCount();
            int itemCount = getListView().getCount();
            // Same toggle rule as the select_all menu item. The label is then set from newState,
            // so after a toggle it offers the opposite action.
            boolean newState = selectCount < itemCount;
            for (int i = 0; i < itemCount; i++) {
                getListView().setItemChecked(i, newState);
            }
            updateSelectionState();
            selectAllButton.setText(newState ? R.string.unselect_all : R.string.select_all);
        } else if (v.getId() == R.id.action_btn) {
            showConfirmDialog();
        }
	}

    /**
     * Only the positive button starts the operation. The negative button has no listener and just
     * closes the dialog.
     */
    private void showConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(android.R.string.cancel, null);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startOperation();
            }
        };
        builder.setPositiveButton(android.R.string.ok, buttonListener);

        if (mode == MODE_DELETE) {
            builder.setTitle(R.string.delete_reminder_label);
            builder.setMessage(R.string.delete_reminder_confirm);
        } else if (mode == MODE_EXPORT) {
            builder.setTitle(R.string.export_reminder_label);
            builder.setMessage(R.string.export_reminder_confirm);
        }
        builder.create().show();
    }

	/**
	 * Runs the export off the main thread and always posts its boolean outcome through handler.
	 */
	private class ExportReminderThread extends Thread {
		private Handler handler;
		public ExportReminderThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			boolean result = true;

	                result = exportSelectedReminders(getActivity());
			
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putBoolean("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Deletes each collected id in order, then posts a result of true to handler.
	 */
	private class DeleteReminderThread extends Thread {
		private Handler handler;
		private ArrayList<Long> reminderIds;

		public DeleteReminderThread(Handler handler, ArrayList<Long> ids) {
			this.handler = handler;
			this.reminderIds = ids;
		}

		@Override
		public void run() {
			boolean result = true;
                deleteEvents(getActivity());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putBoolean("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}

        /**
         * Each id is passed on its own to ReminderUtils.deleteReminder, in the order it was
         * collected.
         */
        private void deleteEvents(Context context) {
            for (int i = 0; i < reminderIds.size(); i++) {
                ReminderUtils.deleteReminder(context, reminderIds.get(i));
            }
        }
	}
}
