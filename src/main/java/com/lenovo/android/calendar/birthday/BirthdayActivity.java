/*
 * Hosts the birthday screens and picks one of them from an integer mode. The mode comes from the
 * intent's "mode" extra, which defaults to 0, or from the saved state after recreation. The mode
 * sets the theme and title, then decides which fragment, if any, fills the main frame. The mode is
 * saved under "bundle_key_mode" so it survives recreation. Resume, pause and the back key are
 * reported to the analytics tracker, and some back presses open a fresh list screen.
 */
package com.lenovo.android.calendar.birthday;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.lenovo.android.calendar.R;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class BirthdayActivity extends ActionBarActivity{
	/**
	 * One of 0 to 4, read in onCreate before any other method uses it.
	 */
	private int mode;
	
	/**
	 * Stays null for modes 2, 4 and any unknown mode, because setupFragment adds no fragment for
	 * them.
	 */
	Fragment currentFragment = null;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);		

		Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);
        // The saved value wins over the intent, so a recreated activity keeps the mode it was
        // showing.
        if (savedState != null && savedState.containsKey("bundle_key_mode")) {
            mode = savedState.getInt("bundle_key_mode");
        }
        // setTheme runs before setContentView so the inflated views use the calendar theme, while
        // mode 0 keeps the theme it already has.
        if(mode != 0){
        	setTheme(R.style.CalendarTheme);
        }
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		Log.i("BirthdayActivity", "BirthdayActivity -- onCreate -- devuser " + mode);
		setContentView(R.layout.activity_birthday_list);
		// Mode 1 sets no title, and any mode outside 0 to 4 also keeps the default title.
		switch(mode){
			case 0:
				setTitle(R.string.birthday);
				break;
			case 1:
				break;
			case 2:
				setTitle(R.string.birthday_import_title);
				break;
			case 3:
				setTitle(R.string.export_birthday_label);
				break;
			case 4:
				setTitle(R.string.import_birthday_label);
				break;
		}
		setupFragment();
	}
	
	/**
	 * Mode 0 shows the birthday list, and modes 1 and 3 show the selection fragment with the mode
	 * passed in its arguments. Other modes leave only the layout.
	 */
	private void setupFragment() {
        
        switch(mode){
	        case 0:
	        	currentFragment = new BirthdayListFragment();
	        	break;
	        case 1:
	        case 3:
	        	Bundle arguments = new Bundle();
			    arguments.putInt("bundle_key_mode", mode);
	        	currentFragment = new SelectBirthdayFragment();
	            currentFragment.setArguments(arguments);
	        	break;
	        default:
	        	break;
        }
        // With no fragment there is nothing to commit, so the screen keeps just the inflated
        // layout and title.
        if (currentFragment == null) {
        	return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.main_frame, currentFragment);
        ft.commit();

  }

	@Override
	protected void onResume(){
		super.onResume();	
		AnalyticsTracker.getInstance().trackResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		AnalyticsTracker.getInstance().trackPause(this);
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// && binds tighter than ||, so this holds for a list fragment whose mode field is 0, or
		// for any selection fragment.
		if(currentFragment instanceof BirthdayListFragment
				&& ((BirthdayListFragment)currentFragment).mode == 0
				|| currentFragment instanceof SelectBirthdayFragment){
			Log.d( "BirthdayActivity", "Default mode, on back pressed" );
            // The intent has no extras, so the new activity reads mode 0 and shows the birthday
            // list, after super.onBackPressed has already finished this one.
            final Intent intent = new Intent(this, BirthdayActivity.class);
            Log.d( "BirthdayActivity", "launchBirthdayLists" );
            startActivity(intent);
		}
	}
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity restores the same mode and fragment.
        outState.putInt("bundle_key_mode", mode);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only records the back key and then returns the default result, so the normal back
		// handling and onBackPressed still run.
		if (keyCode == KeyEvent.KEYCODE_BACK ){
			AnalyticsTracker.getInstance().trackEvent("BirthdayList", "click_back_key", null, -1);
		}
		return super.onKeyDown(keyCode, event);
	}
}
