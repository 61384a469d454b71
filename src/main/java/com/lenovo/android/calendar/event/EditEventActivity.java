/*
 * Hosts the screen for creating or editing a calendar event. onCreate builds an EventInfo from the
 * launching intent or saved state, then either adds an EventFragment to the main frame or, if the
 * saved state says a time fragment was showing, only configures the action bar for it.
 * Time-editing flags and models live in public static fields, so they outlive any single instance.
 * onSaveInstanceState writes them under fixed keys and onCreate reads them back, so both sides
 * must use the same keys. A contact picked with request code 1001 has its first email appended to
 * the form's attendees view.
 */
package com.lenovo.android.calendar.event;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.lenovo.android.calendar.AbstractCalendarActivity;
import com.lenovo.android.calendar.EventController;
import com.lenovo.android.calendar.EventModel;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class EditEventActivity extends AbstractCalendarActivity {
	protected EventFragment eventFragment;
	protected EventController.EventInfo eventInfo;

	/**
	 * Each of these statics is written by onSaveInstanceState and restored in onCreate, so a new
	 * one needs handling in both places to survive recreation.
	 */
	public static boolean backFromTimePick = false;
	public static boolean timePickConfirmed = false;
	private static boolean isMultiPane;
	public static boolean backPressed = false;
	public static EventModel timeModel = new EventModel();
	public static boolean tempFlag = false;
	public static EditEventTimeState editTimeModel = new EditEventTimeState();
	public static EditEventTimeState editTimeOriginalModel = new EditEventTimeState();
	public static boolean activityDestroyed = false;
	public static void setBackPressed(boolean s) {
		backPressed = s;
	}
	public int orientation;
	public static void setTimeModel(EventModel t) {
		timeModel = t;
	}
	public static void setTempFlag(boolean flag) {
		tempFlag = flag;
	}
	public static void setBackFromTimePick(boolean b) {
		backFromTimePick = b;
	}
	/**
	 * Set only in landscape: the state bundle onCreate received. onSaveInstanceState saves it
	 * again in place of the current state.
	 */
	private Bundle previousBundle = null;
	public int getOrientation() {
		return orientation;
	}
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		 Log.i("EditEventActivity", "yykkmm onCreate" +
		 getResources().getConfiguration().orientation + " " +
		 icicle);
		boolean bEnterFormWidget = getIntent().getBooleanExtra("EnterFromWidget", false);
		if (bEnterFormWidget) {
			AnalyticsTracker.getInstance().trackEvent("Widget", "add_event", null, -1);
		}

		orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// If the icicle already nests a previous bundle from an earlier landscape save, that
			// inner bundle is kept, so repeated rotations never nest bundles more than one level
			// deep; otherwise the icicle itself, possibly null, is kept.
			previousBundle = (icicle != null && icicle.containsKey("BUNDLE_KEY_PREVIOUS_BUNDLE"))
					? icicle.getBundle("BUNDLE_KEY_PREVIOUS_BUNDLE") : icicle;
		}
		setContentView(R.layout.simple_frame_layout);
		// Runs before the fragment and the action bar are set up, since both read eventInfo.
		eventInfo = createEventInfo(icicle);
		boolean is_time_fragment = false;

		if (null != icicle) {

			// After a landscape save the real values sit inside the nested bundle, so reading
			// continues from there.
			if (icicle.containsKey("BUNDLE_KEY_PREVIOUS_BUNDLE")) {
				icicle = icicle.getBundle("BUNDLE_KEY_PREVIOUS_BUNDLE");
			}

			if (icicle.containsKey("key_is_time_fragment")) {
				is_time_fragment = icicle.getBoolean("key_is_time_fragment");
			}

			// When a key is missing, the flags become false and the models null instead of keeping
			// their current static values.
			backFromTimePick = icicle.getBoolean("BUNDLE_KEY_ISBACKFROMTIMEPICK");
			backPressed = icicle.getBoolean("BUNDLE_KEY_ISBACKPRESSED");
			timeModel = (EventModel) icicle.getSerializable("BUNDLE_KEY_TIMEMODEL");
			tempFlag = icicle.getBoolean("BUNDLE_KEY_TEMPFLAG");
			activityDestroyed = icicle.getBoolean("BUNDLE_KEY_ACTIVITY_DESTROYED");
			editTimeModel = (EditEventTimeState) icicle.getSerializable("BUNDLE_KEY_EDITTIMEMODEL");
			editTimeOriginalModel = (EditEventTimeState) icicle.getSerializable("BUNDLE_KEY_EDITTIMEORIGINALMODEL");
		}

		// Mask 30 with value 16 shows only the custom view and hides the home, up and title
		// elements.
		if (is_time_fragment) {
			// this is time fragment
			getSupportActionBar().setDisplayOptions(16, 30);
			getSupportActionBar().setIcon((Drawable) null);
		} else {
			eventFragment = (EventFragment) getSupportFragmentManager()
					.findFragmentById(R.id.main_frame);

			isMultiPane = PreferenceUtil.getConfigBool(this,
					R.bool.multiple_pane_config);
			setFormActionBar();

			// After recreation the fragment manager restores the existing fragment. A new one is
			// added only when none is found, which avoids a duplicate form.
			if (null == eventFragment) {
				// New fragment
				Intent intent = null;	
				// The intent is handed over only for a new event (id -1), so the fragment receives
				// its extras; an existing event gets a null intent.
				if (eventInfo.eventId == -1) {
					intent = getIntent();
				}
				eventFragment = new EventFragment(eventInfo,false, intent);
				eventFragment.editMode = getIntent().getBooleanExtra("editMode", false);
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.main_frame, eventFragment);
				ft.show(eventFragment);
				ft.commit();
			}
			// Reads back the id saved by onSaveInstanceState; it is 0 if the key is absent.
			if (icicle != null) {
				mDateTimeIdentifier = icicle.getInt("date_time_identifier");
				Log.d("EditEventActivity::date_time_debug_tag",
						"onCreate(), mDateTimeIdentifier: "
								+ mDateTimeIdentifier);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a successful result is handled; a cancelled pick changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1001:
				// Get the URI that points to the selected contact
				Uri contactUri = data.getData();
				if (contactUri != null) {
					Log.e("EditEventActivity", "yykkmm Got a result: "
							+ contactUri.toString());
					// The last path segment of the picked contact's URI is used as contact_id,
					// e.g. ".../contacts/42" gives "42".
					String contact_id = contactUri.getLastPathSegment();
					Cursor cursor = getContentResolver().query(
							Email.CONTENT_URI, null,
							"contact_id=?", new String[] { contact_id }, null);

					// If the cursor returned is valid, get the email
					// address
					if (null != cursor) {
						String mail = null;
						// Only the first email row is used when the contact has several.
						if (cursor.moveToFirst()) {

							// Retrieve the email address from the DATA
							// column
							int Idx = cursor
									.getColumnIndex(Email.DATA);

							mail = cursor.getString(Idx);
							Log.e("EditEventActivity", "yykkmm Got email: "
									+ mail);

						}
						cursor.close();

						// A contact with no email rows leaves mail null and shows the toast.
						if (!TextUtils.isEmpty(mail)) {
							if (null != eventFragment) {
								if (null != eventFragment.editView) {
									if (null != eventFragment.editView.attendeesView) {
										eventFragment.editView.attendeesView.append(mail);
									}
								}
							}

						} else {
							Toast.makeText(this, R.string.no_invalid_email,
									200).show();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/** The event form's bar; EventFragment sets it again when the form shows after the time editor. */
	void setFormActionBar() {
		// Multi-pane shows a title that reads create or edit depending on whether eventId is -1;
		// single-pane shows only the custom view.
		if (isMultiPane) {
			getSupportActionBar().setDisplayOptions(8, 14);
			getSupportActionBar().setTitle(
					eventInfo.eventId == -1 ? R.string.event_create
							: R.string.event_edit);
			getSupportActionBar().setIcon((Drawable) null);
		} else {
			getSupportActionBar().setDisplayOptions(16, 30);
			getSupportActionBar().setIcon((Drawable) null);
		}
	}

	/**
	 * The eventId comes from the intent data's last segment. A non-numeric segment leaves -1,
	 * which means a new event; the saved key is consulted only when the intent has no data.
	 */
	private EventController.EventInfo createEventInfo(Bundle icicle) {
		EventController.EventInfo info = new EventController.EventInfo();

		long eventId = -1;
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null) {
			try {
				eventId = Long.parseLong(data.getLastPathSegment());
			} catch (NumberFormatException e) {
				Log.d("EditEventActivity",
						"Create new event");
			}
		} else if (null != icicle && icicle.containsKey("key_event_id")) {
			eventId = icicle.getLong("key_event_id");
		}
		boolean allDay = intent.getBooleanExtra("allDay", false);
		// A value of -1 means the extra is absent, and that time stays null.
		long begin = intent.getLongExtra("beginTime", -1);
		long end = intent.getLongExtra("endTime", -1);
		if (end != -1) {
			info.endTime = new Time();
			// The timezone is set before set(millis), so an all-day time is read in UTC and its
			// date does not shift with the device zone; for example 0 becomes midnight, January 1
			// 1970.
			if (allDay) {
				info.endTime.timezone = Time.TIMEZONE_UTC;
			}
			info.endTime.set(end);
		}
		if (begin != -1) {
			info.startTime = new Time();
			if (allDay) {
				info.startTime.timezone = Time.TIMEZONE_UTC;
			}
			info.startTime.set(begin);
		}
		info.eventId = eventId;
		// flag value 16 marks an all-day event
		if (allDay) {
			info.flags = 16L;
		} else {
			info.flags = 0;
		}
		return info;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// The home button behaves like the back key, and the flag is set before onBackPressed
		// runs, so the back handling sees it.
		if (item.getItemId() == android.R.id.home) {
			setBackPressed(true);
			onBackPressed();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("EditEventActivity", "yykkmm onDestory");
		EventController.release(this);
	}

	/**
	 * Set through setDateTimeViewId2, then saved and restored across recreation under
	 * "date_time_identifier".
	 */
	private int mDateTimeIdentifier = 0;

	void setDateTimeViewId2(int id) {
		Log.d("EditEventActivity::date_time_debug_tag",
				"setDateTimeViewId(), id: " + id);
		mDateTimeIdentifier = id;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// In landscape only the kept bundle is written. The date-time id and statics are not saved
		// at this level, and onCreate finds them inside the nested bundle instead.
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE)
				&& (previousBundle != null)) {
			outState.putBundle("BUNDLE_KEY_PREVIOUS_BUNDLE", previousBundle);
		} else {
			outState.putInt("date_time_identifier", mDateTimeIdentifier);
			Log.d("EditEventActivity::date_time_debug_tag",
					"onSaveInstanceState(), mDateTimeIdentifier: "
							+ mDateTimeIdentifier);

			// If the fragment in the main frame is not of the eventFragment's class, a time
			// fragment is showing, and onCreate restores just its action bar.
			if (!getSupportFragmentManager().findFragmentById(R.id.main_frame)
					.getClass().isInstance(eventFragment)) {
				outState.putBoolean("key_is_time_fragment", true);
			}

			outState.putBoolean("BUNDLE_KEY_ISBACKFROMTIMEPICK",
					backFromTimePick);
			outState.putBoolean("BUNDLE_KEY_ISBACKPRESSED", backPressed);
			outState.putSerializable("BUNDLE_KEY_TIMEMODEL", timeModel);
			outState.putBoolean("BUNDLE_KEY_TEMPFLAG", tempFlag);
			// Always stored as true, so any instance restored from this bundle sees
			// activityDestroyed set.
			outState.putBoolean("BUNDLE_KEY_ACTIVITY_DESTROYED", true);
			outState.putSerializable("BUNDLE_KEY_EDITTIMEMODEL",
					editTimeModel);
			outState.putSerializable("BUNDLE_KEY_EDITTIMEORIGINALMODEL",
					editTimeOriginalModel);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AnalyticsTracker.getInstance().trackEvent("EditEvent", "click_back_key", null, -1);
			// Sets the flag, then lets the default key handling run.
			setBackPressed(true);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			AnalyticsTracker.getInstance().trackEvent("EditEvent", "click_menu_key", null, -1);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		 Log.i("EditEventActivity", "yykkmm onResume");
		// Clears any flag left by a back press that did not finish the activity, before resuming.
		backPressed = false;
		super.onResume();
		AnalyticsTracker.getInstance().trackResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reports the pause to the tracker, matching the trackResume call in onResume.
		AnalyticsTracker.getInstance().trackPause(this);
	}
}
