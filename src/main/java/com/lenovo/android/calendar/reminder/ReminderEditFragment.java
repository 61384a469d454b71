/*
 * Edits an existing reminder or creates a new one. An Intent given to the constructor can supply
 * an id, a start time and a title, and a saved Bundle can restore the id and start time after the
 * fragment is recreated. Once the activity exists, the fragment loads the stored row when an id is
 * known, builds a Time from startDate, fills the inputs, sets up the date, time and repeat views
 * and attaches the listeners. The pickers and spinners write the shared fields (title,
 * description, startDate, alarmOffset, repeatPosition, hasAlarm, skipCount). save() hands these
 * fields to ReminderUtils.saveReminder on a background task, which closes the activity when it
 * finishes.
 */
package com.lenovo.android.calendar.reminder;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.plugin.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ValidFragment")
public class ReminderEditFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	/**
	 * -1 means there is no reminder row yet; any other value selects the row that loadReminder
	 * reads and that the save updates.
	 */
	private long reminderId = -1;
	private boolean fromNotification = false;
	/**
	 * Start of the reminder in epoch milliseconds; it stays -1 until initTime replaces it with the
	 * current minute.
	 */
	private long startDate = -1;
	/**
	 * Passed to saveReminder unchanged, except that save() resets it to 0 when the reminder does
	 * not repeat.
	 */
	private int skipCount = 0;

	private String title;
	private String description;

	/**
	 * Index into the reminder label list without its leading "none" entry, so the spinner position
	 * is alarmOffset + 1.
	 */
	private int alarmOffset;
	/**
	 * Spinner position in the repeat list that updateViews builds, from 0 (does not repeat) up to
	 * 6 (yearly).
	 */
	private int repeatPosition;
	/**
	 * 1 when an alarm is set and 0 when the reminder spinner is on position 0; it starts at 1 for
	 * a new reminder.
	 */
	private int hasAlarm;
	
	/**
	 * Holds startDate split into fields; the picker dialogs and repeat labels read it, and the
	 * picker listeners write into it.
	 */
	private Time time;

	private EditText titleInput;
	private TextView dateText;
	private TextView timeText;
	Spinner reminderSpinner;
	Spinner repeatSpinner;
	private EditText descriptionInput;
	private Button saveButton;
	private Button cancelButton;
	
	ViewStub datePickerStub;
	ViewStub timePickerStub;

	private ProgressDialog progressDialog = null;
	
	public ReminderEditFragment() {
		this(null);
	}

	/**
	 * A null Intent leaves every field at its default, so editMode stays 0 and a new reminder is
	 * created.
	 */
	public ReminderEditFragment(Intent i) {
		hasAlarm = 1;
		if (i != null) {
			if (i.hasExtra("id")) {
				reminderId = i.getLongExtra("id", -1);
			}
			// Only the presence of this extra matters; its value is never read.
			if (i.hasExtra("notification_id")) {
				fromNotification = true;
			}
			if (i.hasExtra("add_reminder_extra_key_create_time")) {
				startDate = i.getLongExtra("add_reminder_extra_key_create_time", -1);
			}
			if (i.hasExtra("add_reminder_extra_key_title")) {
				title = i.getStringExtra("add_reminder_extra_key_title");
			}
			// 1 = edit an existing reminder, 0 = add a new one
			if (reminderId != -1) {
				editMode = 1;
			} else {
				editMode = 0;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id and start time are stored, and -1 values are left out so that onCreateView
		// can tell a missing key from a real value.
		if (reminderId != -1) {
			outState.putLong("bundle_key_id", reminderId);
		}
		if (startDate != -1) {
			outState.putLong("startdate", startDate);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On restore, editMode is worked out again from whether an id was saved, replacing the
		// value the constructor set.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("bundle_key_id")) {
				reminderId = savedInstanceState.getLong("bundle_key_id");
				editMode = 1;
			} else {
				editMode = 0;
			}
			if (savedInstanceState.containsKey("startdate")) {
				startDate = savedInstanceState.getLong("startdate");
			}
		}

		View v = inflater.inflate(R.layout.edit_reminder_fragment, container, false);
		datePickerStub = (ViewStub)v.findViewById(R.id.date_picker);
		timePickerStub = (ViewStub)v.findViewById(R.id.time_picker);
		
		titleInput = (EditText)v.findViewById(R.id.title);
		dateText = (TextView)v.findViewById(R.id.date);
		timeText = (TextView)v.findViewById(R.id.time);
		reminderSpinner = (Spinner)v.findViewById(R.id.reminder);
		repeatSpinner = (Spinner)v.findViewById(R.id.repeat);
		descriptionInput = (EditText)v.findViewById(R.id.description);
		saveButton = (Button) v.findViewById(R.id.btn_save);
		cancelButton = (Button) v.findViewById(R.id.btn_cancel);
		CalendarUtils.setInputLengthLimit(titleInput, this.getActivity(), 10000);
	
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("EditReminderFragment", "yykkmm onActivityCreated");
		// loadReminder must run before initTime so that the stored StartDate, not the current
		// time, becomes the Time. It must also run before populateFields so that the stored title
		// and description appear.
		if (reminderId != -1) {
			loadReminder(reminderId);
		}
		// Opening from a notification cancels the pending alarm and the notification of this
		// reminder; both calls are keyed by reminderId.
		if (fromNotification) {
			ReminderUtils.cancelAlarm(getActivity(), reminderId, "action.start_reminder_alarm");
			ReminderUtils.cancelNotification(getActivity(), reminderId, "action.start_reminder_alarm");
		}
		initTime();
		populateFields();
		updateViews();
		setupListeners();
	}
	
	/**
	 * When startDate is -1, the current time with its seconds cleared becomes startDate, so
	 * 10:42:37 is stored as 10:42:00. A given startDate is kept as it is, and only the Time copy
	 * loses its seconds.
	 */
	private void initTime() {
		time = new Time();
		if (startDate == -1) {
			time.setToNow();
			time.second = 0;
			time.normalize(true);
			startDate = time.toMillis(true);
		} else {
			time.set(startDate);
			time.second = 0;
			time.normalize(true);
		}
	}

	/**
	 * Queries the reminder content URI with the id appended and copies the first row's columns
	 * into the fields. If no row comes back or the query throws, the exception is printed and the
	 * fields keep their previous values. The cursor is closed in every case.
	 */
	private void loadReminder(long id) {
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + id), null, null, null,
					null);  
			if (cursor != null && cursor.moveToFirst()) {
				reminderId = cursor.getLong(cursor.getColumnIndex("_id"));
				title = cursor.getString(cursor.getColumnIndex("Title"));
				startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
				alarmOffset = cursor.getInt(cursor.getColumnIndex("alarm_time"));
				description = cursor.getString(cursor.getColumnIndex("Description"));
				repeatPosition = cursor.getInt(cursor.getColumnIndex("alarm_type"));
				hasAlarm = cursor.getInt(cursor.getColumnIndex("HasAlarm"));
				skipCount = cursor.getInt(cursor.getColumnIndex("SkipCount"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void populateFields() {
		// Setting the selection to the text length puts the cursor after the existing text.
		if (title != null) {
			titleInput.setText(title);
			titleInput.setSelection(title.length());
		}
		if (description != null) {
			descriptionInput.setText(description);
			descriptionInput.setSelection(description.length());
		}
	}

	// Shows the chosen date and time and rebuilds the repeat choices for that date
	private void updateViews() {
		timeText.setText(DateUtils.formatDateTime(getActivity(),
				startDate, DateUtils.FORMAT_SHOW_TIME));
		dateText.setText(DateUtils.formatDateTime(getActivity(),
				startDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL));
		
		// An entry's position in this list is the value stored in repeatPosition, so the seven
		// entries must keep this order.
		ArrayList<String> repeatArray = new ArrayList<String>(0);
		repeatArray.add(getString(R.string.does_not_repeat));
		repeatArray.add(getString(R.string.daily));
		repeatArray.add(getString(R.string.every_weekday));

		String format = getString(R.string.weekly);
		String[] days = new String[] {
				DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_MEDIUM),
				DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_MEDIUM),
				DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_MEDIUM),
				DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_MEDIUM),
				DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_MEDIUM),
				DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_MEDIUM),
				DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_MEDIUM) };

		String[] ordinals = getResources().getStringArray(R.array.ordinal_labels);

		repeatArray.add(String.format(format, time.format("%A")));
		// Counts from 0 the week of the month the date falls in: day 15 gives (15-1)/7 = 2, which
		// selects the third ordinal label, paired with that date's weekday.
		int dayNumber = (time.monthDay - 1) / 7;
		format = getString(R.string.monthly_on_day_count);
		// days is indexed by time.weekDay, which counts from 0 for Sunday and so matches the array
		// order.
		repeatArray.add(String.format(format, ordinals[dayNumber], days[time.weekDay]));
		format = getString(R.string.monthly_on_day);
		repeatArray.add(String.format(format, time.monthDay));
		format = getString(R.string.yearly);
		repeatArray.add(String.format(format, DateUtils.formatDateTime(getActivity(),
				startDate, DateUtils.FORMAT_ABBREV_MONTH)));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), R.layout.simple_spinner_item, repeatArray);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		repeatSpinner.setAdapter(adapter);
		repeatSpinner.setSelection(repeatPosition);
		// Spinner positions are the stored offset shifted by one because position 0 is "none", so
		// alarmOffset 2 selects position 3. When there is no alarm, the next line forces the
		// selection back to 0.
		reminderSpinner.setSelection(alarmOffset + 1);
		if (hasAlarm == 0) {
			reminderSpinner.setSelection(0);
		}
	}
	
	/**
	 * The spinner listeners are attached after updateViews has set the spinners from the stored
	 * values. The date and time dialogs open on the current fields of time.
	 */
	private void setupListeners() {
		repeatSpinner.setOnItemSelectedListener(this);
		reminderSpinner.setOnItemSelectedListener(this);
		
		dateText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				DatePickerDialog dpd = new DatePickerDialog(
						getActivity(), dateSetListener, time.year, time.month, time.monthDay);
				dpd.show();
			}
		});
		
		timeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				TimePickerDialog tpd = new TimePickerDialog(getActivity(),
						timeSetListener, time.hour, time.minute, 
						DateFormat.is24HourFormat(getActivity()));
				tpd.show();
			}
		});
		
		// The null checks let this run with layouts that lack these buttons.
		if (saveButton != null) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					save();
				}
			});
		}

		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					getActivity().finish();
				}
			});
		}
	}
	
	/**
	 * An empty title gets a toast and a shake of the input, and nothing is saved. Otherwise the
	 * method hides the keyboard, reads the description, shows a progress dialog that cannot be
	 * cancelled and starts the background save; onSaveFinished dismisses the dialog.
	 */
	private void save() {
		title = titleInput.getText().toString();
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(this.getActivity(), this.getResources().getString(
					R.string.str_please_input_title), Toast.LENGTH_SHORT).show();
			Animation shake = AnimationUtils.loadAnimation(
					getActivity(), R.anim.shake);
			titleInput.startAnimation(shake);
			return;
		}
		// A reminder that does not repeat has no occurrences to skip, so its counter is cleared.
		if (repeatPosition == 0) {
			skipCount = 0;
		}
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			IBinder token = view.getWindowToken();
			if (token != null) {
				imm.hideSoftInputFromWindow(token, 0);
			}
		}
		description = descriptionInput.getText().toString();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.wait_tip));
		progressDialog.setCancelable(false);
		progressDialog.setTitle(R.string.add_reminder);
		progressDialog.show();
		new SaveReminderTask(getActivity()).execute();
	}

	/**
	 * Writes the chosen date into time, recomputes startDate and rebuilds the labels, because the
	 * weekly, monthly and yearly repeat texts depend on the date. The picker's month counts from
	 * 0, as Time.month does.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			time.year = year;
			time.month = month;
			time.monthDay = day;
			startDate = time.toMillis(true);
			time.normalize(true);
			updateViews();
		}
	};

	/**
	 * Follows the same steps as the date listener, for hour and minute; seconds stay at the 0 that
	 * initTime set.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {
			time.hour = hour;
			time.minute = minute;
			startDate = time.toMillis(true);
			time.normalize(true);
			updateViews();
		}
	};

	/**
	 * Reads the fragment's fields when doInBackground runs, not when the task is created;
	 * doInBackground always reports true.
	 */
	private class SaveReminderTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;

		public SaveReminderTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			saveInBackground(params);
			return true;
		}

		protected Boolean saveInBackground(Void... params) {
			ReminderUtils.saveReminder(context, editMode, title, description, 
					startDate, hasAlarm, alarmOffset, repeatPosition, reminderId, skipCount, -1, null);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onSaveFinished(result);
		}

		/**
		 * Does nothing if the activity is gone or finishing. Otherwise it dismisses the progress
		 * dialog, shows a toast with the repeat and start time followed by the chosen reminder
		 * label, and closes the activity.
		 */
		protected void onSaveFinished(Boolean result) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				String[] alarmTime = getResources().getStringArray(
						R.array.reminder_minutes_labels_with_none);
				int position = -1;
				if (reminderSpinner != null) {
					position = reminderSpinner.getSelectedItemPosition();
				}
				// The label array has "none" at index 0, matching the spinner, so position 0
				// appends the "none" label, while -1 appends nothing.
				String alarmSuffix = (position == -1 ? "" : ", " + alarmTime[position]);
				Toast.makeText(getActivity(),
						ReminderUtils.formatAlarmDescription(getActivity(), repeatPosition, startDate)
						+ alarmSuffix, Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
		}
	}

	/**
	 * 1 when editing an existing reminder and 0 when adding one. Only the Intent branch of the
	 * constructor and a restored Bundle set it; otherwise it keeps the int default of 0.
	 */
	private int editMode;
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Both spinners share this listener and are told apart by view id. Position 0 of the
		// reminder spinner turns the alarm off but leaves alarmOffset as it was.
		if (arg0.getId() == R.id.reminder) {
			if (arg2 > 0) {
				alarmOffset = arg2 - 1;
				hasAlarm = 1;
			} else {
				hasAlarm = 0;
			}
		} else if (arg0.getId() == R.id.repeat) {
			repeatPosition = arg2;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
