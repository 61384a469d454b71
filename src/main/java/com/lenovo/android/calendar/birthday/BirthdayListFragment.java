/*
 * Shows the birthday list loaded by BirthdayLoader and switches between a browse mode and a
 * multi-select delete mode. Loader results go through onLoadFinished to updateList, which refills
 * the birthdays list shared with the adapter, sets the auto-import hint, enables the delete menu
 * item and recounts today's birthdays for the header text. A long press switches mode to 0, turns
 * on multiple choice and shows the bottom action bar. The delete button or a swipe then asks for
 * confirmation, a DeleteThread removes the chosen ids on a background thread, and resultHandler
 * restarts BirthdayActivity. The options menu that is inflated depends on mode.
 */
package com.lenovo.android.calendar.birthday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.common.CmccCountdown;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import lenovo.widget.SwipeToDeleteListener;

import java.util.ArrayList;
import java.util.List;

public class BirthdayListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<BirthdayInfo2>>, View.OnClickListener {

	private Context context = null;
	private TextView todayBirthIndication = null;
	protected ListView listView = null;
	/**
	 * 1 is browse mode and 0 is selection mode, matching the values passed to adapter.setMode.
	 */
	public int mode = 1;
	private int todayCount = 0;
	BirthdayListAdapter adapter;
    /**
     * This is the same list instance the adapter wraps, so updateList changes it in place and then
     * notifies the adapter.
     */
    ArrayList<BirthdayInfo2> birthdays;
    private SwipeToDeleteListener touchListener;
    private TextView autoImportIndication = null;
    private TextView mNoBirthdayIndication;
    private Button deleteButton;
    LinearLayout emptyLayout;
    public View bottomActionBar;

    // Delete menu item
    private MenuItem deleteMenuItem;
    private MenuItem selectAllMenuItem;

	@Override
	public void onLoadFinished(Loader<List<BirthdayInfo2>> arg0,
			List<BirthdayInfo2> arg1) {
		// Every load result, including later reloads, goes through updateList.
		updateList(arg0,arg1);
	}

    public void onLoaderReset(Loader<List<BirthdayInfo2>> loader) {

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.birthday_list_layout, null);
		Log.i("BirthdayListDefaultFragment", "onCreateView, BirthdayListFragment");

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would never be called
		// for this fragment.
		setHasOptionsMenu(true);
		context = getActivity();
		todayBirthIndication = (TextView) view.findViewById(R.id.today_birthday_num_indication);
		mNoBirthdayIndication = (TextView) view.findViewById(R.id.no_today_birth_indication);
		emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		autoImportIndication = (TextView) view.findViewById(R.id.auto_import_indication);

		bottomActionBar = view.findViewById(R.id.myBottomActionMode);
		// Hidden until a long press enters selection mode.
		bottomActionBar.setVisibility(View.GONE);
		deleteButton = (Button) view.findViewById(R.id.deleteBtn);
		deleteButton.setText(R.string.delete_birthday_label);
		deleteButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getResources().getDrawable(R.drawable.delete_icon_event_k7),
                null,
                null);
		context = getActivity();
		return view;
	}
	
	/**
	 * Browse mode inflates the list actions, with delete enabled only when rows exist. Selection
	 * mode inflates the multiple-selection menu and refreshes the title. listView is read here,
	 * and it is assigned in onActivityCreated.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mode == 1)
		{
	        inflater.inflate(R.menu.birthday_list_actionbar, menu);
	        deleteMenuItem = menu.findItem(R.id.action_go_delete);
	        Log.i("BirthdayListDefaultFragment", "oncreate option menu size "+listView.getCount());
	        if (listView.getCount() > 0)
	        	deleteMenuItem.setEnabled(true);
	        else
	        	deleteMenuItem.setEnabled(false);
		}
		else
		{
			inflater.inflate(R.menu.multiple_selection, menu);
			selectAllMenuItem = menu.findItem(R.id.select_all);
			updateSelectionTitle();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.i("BirthdayListDefaultFragment", "onPrepareOptionsMenu");
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			AnalyticsTracker.getInstance().trackEvent("BirthdayList",
                    "click_home_up",
                    null, -1);
			getActivity().onBackPressed();
			break;
		case R.id.action_go_delete:
		{
			AnalyticsTracker.getInstance().trackEvent("BirthdayList",
                    "click_multiple_delete_menu",
                    null, -1);
			// This finishes the current activity and starts BirthdayActivity with the extra "mode"
			// set to 1.
			getActivity().finish();
			Intent intent = new Intent(context, BirthdayActivity.class);
			intent.putExtra("mode", 1);
			context.startActivity(intent);
			break;
		}
		case R.id.action_create:
		{
			AnalyticsTracker.getInstance().trackEvent("BirthdayList"
					, "add_birthday", null, -1);
			Intent i = new Intent();
			i.setClass(context, AddBirthday.class);
			startActivity(i);			
			break;
                
		}
		case R.id.action_import_from_contact:
		{
			AnalyticsTracker.getInstance().trackEvent("BirthdayList"
					, "add_birthday", null, -1);
			// Goes straight to the import screen on a CMCC build, or when the auto-sync preference
			// is on (it defaults to true). Otherwise it shows the auto-sync dialog, and that
			// dialog's listener opens the import screen.
			if((CmccCountdown.isCmcc()) || (PreferenceUtil.getBooleanPreference(context, "preferences_auto_sync_birthday", true))){
	    		Intent i = new Intent();
		    	i.setClass(context, ImportFromContactActivity.class);
		    	startActivity(i);
	    	} else {
		    	BirthdayUtils.showAutoSyncDialog(context,
		    			new DialogInterface.OnClickListener() {
				    		@Override
				    		public void onClick(DialogInterface dialog, int which) {
				    			Intent i = new Intent();
				    			i.setClass(BirthdayListFragment.this.context, ImportFromContactActivity.class);
			    			    startActivity(i);
			    			}
				    	});
	    	}
			break;
		}
		case R.id.select_all:
		{
			int count = getListView().getCheckedItemCount();
			int all = getListView().getCount();
			// Acts as a toggle: with 3 of 5 rows checked, all 5 become checked; with 5 of 5
			// checked, all are cleared.
			boolean bSelect = (count < all);
			
			for (int i=0; i<all; i++) {
				getListView().setItemChecked(i, bSelect);
		    }
			
			updateSelectionTitle();
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		
		}
		return ret;
	}
	
	@Override
	public void onPause() {
		// touchListener is created in initListeners, so onActivityCreated must run before the
		// fragment pauses.
		touchListener.reset();
		super.onPause();
		
	}

	/**
	 * Called once from onActivityCreated, after the adapter is attached, to wire the long-press,
	 * click, swipe-delete and delete-button handlers.
	 */
	private void initListeners() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				AnalyticsTracker.getInstance().trackEvent("BirthdayList",
                        "long_click_list_item",
                        null, -1);
                // Enters selection mode. The fragment and the adapter both switch to mode 0, the
                // pressed row is checked, and notifyDataSetChanged redraws the rows so their
                // checkboxes appear.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                mode = 0;
                adapter.setMode(mode);
                listView.setItemChecked(position, true);
                updateSelectionTitle();
                adapter.notifyDataSetChanged();

                // After setting the item as CHECKED,
                // update the ActionBar to add some menu items
                // for delete mode
                getActivity().getWindow().invalidatePanelMenu(0);

                bottomActionBar.setVisibility(View.VISIBLE);
        		Animation localAnimation = 
        				AnimationUtils.loadAnimation(
        						context, android.R.anim.fade_in);
        		bottomActionBar.startAnimation(localAnimation);
                // Rebuilding the options menu makes onCreateOptionsMenu inflate the selection menu
                // now that mode is 0.
                getActivity().invalidateOptionsMenu();
				
				return true;
			}
		});
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int index, long id) {
				AnalyticsTracker.getInstance().trackEvent("BirthdayList",
                        "click_list_item",
                        null, -1);
				if (mode == 1) {
					Log.i("BirthdayListDefaultFragment", "BirthdayDefaultList -- onItemClick index = " + index + " id = " + id);
					// ArrayAdapter item ids equal positions, so id indexes birthdays directly.
					long birthdayId = birthdays.get((int) id).birthdayId;
					// A row with year 3333 opens AddBirthday, passing the birthday id when it is
					// nonzero. Any other row opens the birthday detail.
					if (birthdays.get((int) id).year == 3333) {
						Intent i = new Intent();
						i.setClass(context, AddBirthday.class);
						if (birthdayId != 0) { // EDIT event
							i.putExtra("id", birthdayId);
						}
						context.startActivity(i);
					} else {
						BirthdayUtils.startBirthdayDetail(context, birthdayId);						
					}
				} else {
					// In multiple-choice mode the ListView toggles the check itself, so only the
					// title and checkboxes need refreshing.
					updateSelectionTitle();
                    adapter.notifyDataSetChanged();
				}
				
			}
		});
        // swipe to delete
        touchListener = new SwipeToDeleteListener(listView,  
                new SwipeToDeleteListener.SwipeDeleteCallback() {  
                    @Override  
                    public void onSwipeDelete(ListView listView, View view,  
                            int listViewPosition, int position) {  
                    	// the adapter's item id is the index into birthdays
        				long id = adapter.getItemId(position);
        				// The confirmation dialog passes this index to DeleteThread, which then
        				// deletes only this row.
        				showDeleteConfirm(id);
                        
                    }  
            });  
        listView.setOnTouchListener(touchListener); 

        // The click is routed to onClick, which confirms deletion of all checked rows.
        deleteButton.setOnClickListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created before the adapter because the adapter wraps this exact list.
		birthdays = new ArrayList<BirthdayInfo2>();
			    
		listView = getListView();

		adapter = new BirthdayListAdapter(getActivity(), birthdays, listView);
        listView.setAdapter(adapter);
        // The adapter's mode otherwise starts at 0, which would show checkboxes in browse mode.
        adapter.setMode(1);
        listView.setFastScrollEnabled(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	    initListeners();
	    
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
	    getLoaderManager().initLoader(0, null, this);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// initLoader with the same id reuses the existing loader instead of restarting it.
		getLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * The constructor runs on the main thread when OK is pressed, so the selection is captured
	 * from the current list and check states.
	 */
	private class DeleteThread extends Thread {

        private Handler handler;
        private final ArrayList<Long> ids;

        public DeleteThread(Handler handler, long id) {
            this.handler = handler;
            // Taken on the main thread, before the list can be reloaded.
            this.ids = selectedBirthdayIds(id);
        }

        /*
         * Deletes in the background and reports the result to the handler.
         */
        public void run() {
            // Nothing in the loop changes result, so the handler always receives true.
            boolean result = true;
            for (long bid : ids) {
                // Each birthday id is narrowed to int before it is passed to deleteBirthday.
                BirthdayUtils.deleteBirthday(getActivity(), (int) bid);
            }
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", result);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
	
	/**
	 * Counts the entries whose daysLeft is 0. For example, daysLeft values 0, 3 and 0 give a count
	 * of 2.
	 */
	private void countTodayBirthdays() {
		todayCount = 0;
        for (int ii = 0; ii < birthdays.size(); ii++) {
        	if (birthdays.get(ii).daysLeft == 0){
            	todayCount ++;
            }
        }
        updateTodayIndication(todayCount);
		
	}
	
	/**
	 * id -1 means every checked row; any other value is a single list index. Cancel just closes
	 * the dialog.
	 */
	private void showDeleteConfirm(final long id) {
		new AlertDialog.Builder(getActivity())
	    .setMessage(R.string.confirm_delete_all_birthday)
	    .setTitle(R.string.delete_birthday_label)
	    .setCancelable(true)
	    .setPositiveButton(android.R.string.ok,
	        new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		// delete in background
	    		new DeleteThread(resultHandler, id).start();
	            
	        }
	    })
	    .setNegativeButton(android.R.string.cancel, null)
	    .create()
	    .show();
	}
	
	/**
	 * Created during fragment construction, so it handles messages on that thread. On success it
	 * finishes the activity and starts a fresh BirthdayActivity to show the updated list.
	 */
	private final Handler resultHandler = new Handler () {

        @Override
        public void handleMessage(Message msg) {        
            boolean result = msg.getData().getBoolean("result");
            if (result){
            	getActivity().finish();
        		Intent newIntent = new Intent(getActivity(), BirthdayActivity.class);
        		Log.d("BirthdayListDefaultFragment", "launchBirthdayLists");
        		startActivity(newIntent);
            	
            }
        }
        
    };

	/**
	 * Returns the birthdayIds for list index id, or for every checked row when id is -1.
	 */
	private ArrayList<Long> selectedBirthdayIds(long id) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < birthdays.size(); i++) {
			// For example, id 2 selects only birthdays[2], while -1 selects every row whose
			// position is checked in the ListView.
			if (id == -1 ? listView.isItemChecked(i) : i == id) {
				ids.add(birthdays.get(i).birthdayId);
			}
		}
		return ids;
	}

	 @Override
	public Loader<List<BirthdayInfo2>> onCreateLoader(int arg0, Bundle arg1) {
		
		BirthdayLoader loader = new BirthdayLoader(getActivity());
	    // AsyncTaskLoader throttling: reloads are delivered at most once every 500 milliseconds.
	    loader.setUpdateThrottle(500);
		return loader;
	}
	
	public void updateList(Loader<List<BirthdayInfo2>> loader,List<BirthdayInfo2> tempList) {
		Log.i("BirthdayListDefaultFragment", "birthday list default, onLoadFinished " + tempList.size());
		// The list is cleared in place and refilled, so the adapter keeps the same backing list.
		birthdays.clear();
		if (!tempList.isEmpty()) {
			emptyLayout.setVisibility(View.GONE);
			birthdays.addAll(tempList);	
		} else {
            // When the result is empty, the auto-import hint is hidden for CMCC builds and
            // whenever auto-sync is on; it is shown only when auto-sync is off.
            if(CmccCountdown.isCmcc()) {//CMCC
                autoImportIndication.setVisibility(View.GONE);
            } else {
                if((PreferenceUtil.getBooleanPreference(getActivity().getApplicationContext(), "preferences_auto_sync_birthday", true))){
                    autoImportIndication.setVisibility(View.GONE);
                } else {
                    autoImportIndication.setVisibility(View.VISIBLE);
                }
            }
		}
		 adapter.notifyDataSetChanged();

	     if (deleteMenuItem != null)
	     {
	    	 // Delete stays disabled while the list is empty.
	    	 deleteMenuItem.setEnabled(listView.getCount() == 0 ? false : true);
	     }
	     countTodayBirthdays();
	}
	
	private void updateTodayIndication(int count) {
		// With no birthdays today, the header shows the "no birthday" text instead of the count.
		if (count == 0) {
			todayBirthIndication.setVisibility(View.GONE);
			mNoBirthdayIndication.setVisibility(View.VISIBLE);
		} else {
			mNoBirthdayIndication.setVisibility(View.GONE);
			todayBirthIndication.setVisibility(View.VISIBLE);
			setTodayText(count);
		}
	}
	
	private void setTodayText(int count) {
		String todayBirthIndStr;
        // A count below 2 uses the single-form string. For example, 1 uses the single form and 3
        // uses the multiple form.
        if (count < 2) {
	    	todayBirthIndStr = String.format(getResources().getString(
				R.string.str_today_birth_indication_single), count);
        } else {
            todayBirthIndStr = String.format(getResources().getString(
    			R.string.str_today_birth_indication_multiple), count);
        }

		todayBirthIndication.setText(buildIndicationText(todayBirthIndStr, count));
	}
	
	/**
	 * Splits the formatted text around the count's digits and enlarges the number with a 60sp
	 * AbsoluteSizeSpan. Two pieces give a prefix, the number and a suffix. When the number is at
	 * the end there is one piece, and only the prefix and number are appended; for example, "Today
	 * 3" becomes "Today " plus a large "3".
	 */
	private SpannableStringBuilder buildIndicationText(
			String todayBirthIndStr, int count) {
		
		String number = Integer.toString(count);
		String[] indStr = todayBirthIndStr.split(number);
		SpannableStringBuilder str = new SpannableStringBuilder();
		if (indStr.length == 2) {
			String start = indStr[0];
			String end = indStr[1];
			
			str.append(start);
            str.append(number);

		    DisplayMetrics dm = context.getResources().getDisplayMetrics();
		    // At a scaledDensity of 2.0 this gives 60 × 2.0 + 0.5 = 120.5, which truncates to 120
		    // px.
		    int px = spToPx(60.0f, dm.scaledDensity);
			
			str.setSpan(
                    new AbsoluteSizeSpan(px), start.length(), start.length()
                            + number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.append(end);
		} else {
			String start = indStr[0];

			int pos = todayBirthIndStr.indexOf(number);

			if (pos == 0) {
				str.append(number);
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int px = spToPx(60.0f, dm.scaledDensity);

                str.setSpan(new AbsoluteSizeSpan(px), 0, number.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				str.append(start);
                str.append(number);
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int px = spToPx(60.0f, dm.scaledDensity);
                
                str.setSpan(
                        new AbsoluteSizeSpan(px), start.length(), start.length()
                                + number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return str;
	}
	
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 60 × 1.33 = 79.8,
     * plus 0.5 is 80.3, which becomes 80.
     */
    private static int spToPx(float spValue, float fontScale) {
        return (int) (spValue * fontScale + 0.5f);
    }

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.deleteBtn:
			{
				// -1 means delete every checked row.
				showDeleteConfirm(-1);
			}
			break;
		default:
			break;
		}
	}
	
	private void updateSelectionTitle() {
		
		Activity activity = getActivity();
		// Returns early while detached or finishing, because getString and setTitle need a live
		// activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		int count = getListView().getCheckedItemCount();
		int all = getListView().getCount();

		getActivity().setTitle(getString(R.string.n_selected, count));
		// The delete button is enabled only while at least one row is checked.
		deleteButton.setEnabled(count == 0 ? false : true);
		
		if (selectAllMenuItem != null) {
			// The menu item reads "unselect all" once every row is checked, and it is hidden when
			// the list is empty.
			if (count < all) {
				selectAllMenuItem.setTitle(getString(R.string.select_all));
			} else {
				selectAllMenuItem.setTitle(getString(R.string.unselect_all));
			}
			selectAllMenuItem.setVisible(all == 0 ? false : true);
		}
	}

}
