/*
 * Shows birthdays from a loader as a multiple-choice list and, depending on the mode read from the
 * fragment arguments, deletes or exports the checked entries. The loader's result is copied into
 * birthdayList through onLoadFinished and setBirthdays, and every change to the checked positions
 * goes through updateSelectionState, which keeps the title, buttons and menu item in step with the
 * ListView's checked count. performAction starts a worker thread for the chosen mode, and that
 * thread posts a Message carrying a "result" boolean to resultHandler. resultHandler dismisses the
 * progress dialog, shows a toast or relaunches the birthday list, and then finishes the activity.
 * Checked ListView positions are used directly as indices into birthdayList, so the two must stay
 * in the same order.
 */
package com.lenovo.android.calendar.birthday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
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
import com.lenovo.android.calendar.common.backup.ObjectFileUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SelectBirthdayFragment extends ListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	private static final String TAG = "SelectBirthdayFragment";
	// 1: delete mode, 3: export mode
	private int mode;
	/**
	 * Set by the select-all button, written to the saved state in onSaveInstanceState and read
	 * back in onActivityCreated.
	 */
	private boolean isSelectAll = false;
	private ProgressDialog progressDialog = null;
	private Button deleteButton, selectAllButton, actionButton;
	BirthdayDeleteAdapter adapter;
	ArrayList<BirthdayInfo2> birthdayList;
	private MenuItem selectAllMenuItem;
	private Resources resources;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * results posted by the worker threads are handled there, where views and dialogs may be
	 * touched.
	 */
	private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// The worker can finish after the activity has gone away; without this check
        	// getActivity() would be null below.
        	if (getActivity() == null || getActivity().isFinishing()) {
        		return;
        	}
        	
        	if (progressDialog != null && progressDialog.isShowing()) {
        		progressDialog.dismiss();
            }
        	
        	// Both ExportBirthdayThread and DeleteBirthdayThread put their outcome under the
        	// "result" key.
        	boolean result = msg.getData().getBoolean("result");
            if (result) {
            	// On export success only a toast is shown; on delete success the activity is
            	// replaced by a fresh BirthdayActivity so the list is reloaded.
            	if (mode == 3) {
            		showToast(resources.getString(R.string.str_export_birthday_success));
            	} else if (mode == 1) {
            		Log.i(TAG, "");
            		getActivity().finish();
            		Intent intent = new Intent(getActivity(), BirthdayActivity.class);
            		Log.d(TAG, "launchBirthdayLists");
            		getActivity().startActivity(intent); 
            		
            	}
            } else {
            	if (mode == 3) {
            		showToast(resources.getString(R.string.str_export_birthday_fail));
            	} else if (mode == 1) {
            	}
            }
            
            // Every message that passes the guard ends by finishing the activity, whatever the
            // mode or outcome.
            getActivity().finish();
        }
	};
	
    @Override
    public void onLoadFinished(Loader loader, Object birthdays) {
    	// The cast holds because onCreateLoader returns a loader of List<BirthdayInfo2>.
    	setBirthdays(loader, (List<BirthdayInfo2>) birthdays);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	// The mode is taken from the arguments before super.onAttach; if the key is absent, mode
    	// stays 0, so neither mode branch runs and performAction does nothing visible.
    	Bundle bundle = getArguments();
    	if(bundle != null && bundle.containsKey("bundle_key_mode")){
    		mode = bundle.getInt("bundle_key_mode");
    		Log.e(TAG, "jdoe on attach getargument");
    	}
    	resources = activity.getResources();
    	super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The three buttons share this fragment as their click listener, and onClick tells them
    	// apart by id.
    	View v = inflater.inflate(R.layout.select_birthday_layout, null);
    	deleteButton = (Button) v.findViewById(R.id.btn1);
    	selectAllButton = (Button) v.findViewById(R.id.btn2);
    	actionButton=(Button) v.findViewById(R.id.action_btn);
    	actionButton.setOnClickListener(this);
    	deleteButton.setOnClickListener(this);
    	selectAllButton.setOnClickListener(this);
    	// Without this call onCreateOptionsMenu would never run and selectAllMenuItem would stay
    	// null.
    	setHasOptionsMenu(true);
    	return v;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	Log.i(TAG, "jdoe onCreateOptionsMenu");
        inflater.inflate(R.menu.multiple_selection, menu);
        selectAllMenuItem= menu.findItem(R.id.select_all);
        // The menu may be created before or after the loader delivers, so the item's title and
        // visibility are synced here as well.
        updateSelectionState();
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        if (item.getItemId() == R.id.select_all) {
        	// Toggles the whole list: if any row is unchecked, every row is checked; if all are
        	// checked, every row is cleared. For example, 3 of 5 checked gives check = true, and 5
        	// of 5 gives false. Unlike the button path, this path leaves isSelectAll unchanged.
        	int count = getListView().getCheckedItemCount();
    		int allCount = getListView().getCount();
    		boolean check = count < allCount;
        	for (int i = 0; i < allCount; i++) {
				getListView().setItemChecked(i, check);
			}
        	updateSelectionState();
        } else if (item.getItemId() == android.R.id.home) {
        	getActivity().onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	if (savedInstanceState != null && savedInstanceState.containsKey("BundleStateIsSelectAll")) {
    		isSelectAll = savedInstanceState.getBoolean("BundleStateIsSelectAll");
    	}
    	// The title shows zero until the loader fills the list.
    	getActivity().setTitle(getString(R.string.n_selected, 0));
    	selectAllButton.setText(R.string.select_all);
    	if(mode == 1){
    		actionButton.setText(R.string.delete_birthday_label);
    		actionButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.dark_ic_delete),null,null);
    	} else if (mode == 3) {
    		actionButton.setText(R.string.export_birthday_label);
    		actionButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.import_and_export_icon),null,null);
    	}
		actionButton.setEnabled(false);
		
		// The adapter is handed this list, and setBirthdays refills it in place instead of
		// replacing it.
		birthdayList = new ArrayList<BirthdayInfo2>();
    	final ListView lv = getListView();
    	lv.setDivider(null);
    	adapter=new BirthdayDeleteAdapter(getActivity(), birthdayList, lv);
        lv.setAdapter(adapter);
        // Multiple-choice mode makes the ListView track the checked positions that performAction
        // and exportBirthdays read back.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setFastScrollEnabled(true);
        // initLoader with the same id reuses an existing loader, so the repeated call in onResume
        // does not start a second one.
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.e(TAG, "jdoe onResume");
    	updateSelectionState();
    	getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// In choice mode the ListView updates the checked state before calling this method, so the
    	// count read here already includes the click.
    	updateSelectionState();
    	BirthdayDeleteAdapter adapter = (BirthdayDeleteAdapter) getListView().getAdapter();
    	adapter.notifyDataSetChanged();
    }
    
	@Override
	public void onClick(View v) {
		// btn1 and action_btn both lead to the same mode-dependent action.
		if (v.getId() == R.id.btn1) {
			performAction();
		} else if (v.getId() == R.id.btn2) {
			int count = getListView().getCheckedItemCount();
    		int allCount = getListView().getCount();
    		boolean check = count < allCount;
			for (int i = 0; i < allCount; i++) {
				getListView().setItemChecked(i, check);
			}
			isSelectAll = check;
			updateSelectionState();
			selectAllButton.setText(check ? R.string.unselect_all : R.string.select_all);
		} else if (v.getId() == R.id.action_btn) {
			performAction();
		}
	}
	
	private void updateSelectionState() {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
    		return;
    	}
		// For example, 2 of 4 checked sets the title from getString(R.string.n_selected, 2),
		// enables both action buttons and labels the toggle "select all"; 4 of 4 switches the
		// label to "unselect all".
		int count = getListView().getCheckedItemCount();
		int allCount = getListView().getCount();
		getActivity().setTitle(getString(R.string.n_selected, count));
		actionButton.setEnabled(count != 0);
		deleteButton.setEnabled(count != 0);
		deleteButton.setText(getString(R.string.delete_event, count));
		selectAllButton.setText(count < allCount ? R.string.select_all : R.string.unselect_all);
		
		if (selectAllMenuItem != null) {
			if (count < allCount) {
				selectAllMenuItem.setTitle(getString(R.string.select_all));
			} else {
				selectAllMenuItem.setTitle(getString(R.string.unselect_all));
			}
			// With an empty list there is nothing to toggle, so the menu item is hidden.
			selectAllMenuItem.setVisible(allCount != 0);
		}
	}
	
	private void performAction() {
		// This dialog is shown only in export mode; in delete mode a new one replaces it after the
		// user confirms.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		if (mode == 3) {
			progressDialog.setTitle(R.string.export_birthday_label);
			progressDialog.setMessage(getString(R.string.export_message));
			progressDialog.show();
			// The export thread reads the checked positions itself, off the UI thread.
			new ExportBirthdayThread(resultHandler).start();
		} else if (mode == 1) {
			new AlertDialog.Builder(getActivity())
			.setMessage(R.string.confirm_delete_all_birthday)
			.setTitle(R.string.delete_birthday_label)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getString(R.string.wait_tip));
					progressDialog.setCancelable(false);
					progressDialog.setTitle(R.string.delete_birthday_label);
					progressDialog.show();
					
					// Collects the birthdayId of each checked position, cast to int, before the
					// worker starts, so the worker does not touch the ListView.
					ArrayList<Integer> eventIds = new ArrayList<Integer>();
					for (int i=0; i<birthdayList.size(); i++) {
						boolean bSelect = getListView().isItemChecked(i);
						if (bSelect) {
							eventIds.add((int) birthdayList.get(i).birthdayId);
						}
					}
					
					new DeleteBirthdayThread(resultHandler, eventIds).start();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create()
			.show();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("BundleStateIsSelectAll", isSelectAll);
	}
	
	/**
	 * Serialises the checked entries with ObjectFileUtils into
	 * Calendar/Birthday/<timestamp>.birthday under external storage. It returns false when the
	 * storage directory does not exist, mkdirs fails or the write throws. It runs on
	 * ExportBirthdayThread.
	 */
	private boolean exportBirthdays(Context context) {
		boolean result = true;
		List<BirthdayInfo2> birthdayToBeUpload = new ArrayList<BirthdayInfo2>();
		for (int i=0; i<birthdayList.size(); i++) {
			boolean bSelect = getListView().isItemChecked(i);
			if (bSelect) {
				birthdayToBeUpload.add(birthdayList.get(i));
			}
		}
		
		Calendar calendar = Calendar.getInstance();
		// The name has second resolution, so two exports within the same second target the same
		// file path.
		CharSequence strTime = DateFormat.format("yyyyMMdd_kkmmss", calendar);
		
		File sdPath = Environment.getExternalStorageDirectory();
		if (sdPath.exists()) {
			String fileDir = sdPath.getPath() + "/Calendar/Birthday";
			File dir = new File(fileDir);
			if(!dir.exists()){
				if(!dir.mkdirs()){
					result = false;
				}
			}
			if(result){
				String filePath = fileDir + "/" + strTime + ".birthday";
				try{
					ObjectFileUtils.writeObjectToFile(birthdayToBeUpload,filePath);
				}catch(FileNotFoundException e){
					e.printStackTrace();
					result = false;
				}catch(IOException e){
					Log.i(TAG, e.getMessage());
					result = false;
				}
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	private void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
	private class ExportBirthdayThread extends Thread {
		private Handler resultHandler;
		
		public ExportBirthdayThread(Handler handler) {
			resultHandler = handler;
		}
		
		public void run() {
			// Runs on the worker thread; exportBirthdays reads the ListView's checked states from
			// here.
			boolean result = exportBirthdays(getActivity());
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", result);
			msg.setData(bundle);
            resultHandler.sendMessage(msg);
		}
	}
	
	private class DeleteBirthdayThread extends Thread {
		private Handler resultHandler;
		private ArrayList<Integer> birthdayIds;
		
		public DeleteBirthdayThread(Handler handler, ArrayList<Integer> ids) {
			resultHandler = handler;
			birthdayIds = ids;
		}
		
		public void run() {
			// The message always carries true, so the handler takes the success path once the
			// deletion loop returns.
			boolean result = true;
			deleteBirthdays(getActivity());
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", result);
			msg.setData(bundle);
            resultHandler.sendMessage(msg);
		}
		
		private void deleteBirthdays(Context context) {
			int deleteCount = birthdayIds.size();
			// The analytics event records how many birthdays were requested for deletion, before
			// any of them is deleted.
			AnalyticsTracker.getInstance().trackEvent("BirthdayList", "click_multiple_delete_count", null, deleteCount);
			for (int i=0; i<deleteCount; i++) {
				BirthdayUtils.deleteBirthday(context, birthdayIds.get(i));
			}
		}
	}
	@Override
	public Loader<List<BirthdayInfo2>> onCreateLoader(int id, Bundle args) {
		BirthdayLoader loader=new BirthdayLoader(getActivity());
		// AsyncTaskLoader's throttle spaces out reloads triggered by content changes to at least
		// 500 ms apart.
		loader.setUpdateThrottle(500);
		return loader;
	}
	public void setBirthdays(Loader<List<BirthdayInfo2>> loader, List<BirthdayInfo2> birthdays) {
		Log.i(TAG, "onLoadFinished" + " " + birthdays.size());
		// Refilled in place because the adapter reads from this same list. The select-all button
		// is enabled only when rows arrive and is never disabled here.
		birthdayList.clear();
		birthdayList.addAll(birthdays);
		adapter.notifyDataSetChanged();
		
		if (birthdayList.size() != 0) {
			selectAllButton.setEnabled(true);
		}
		updateSelectionState();
	}
	@Override
	public void onLoaderReset(Loader loader) {
	}
}
