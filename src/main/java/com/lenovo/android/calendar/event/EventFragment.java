package com.lenovo.android.calendar.event;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lenovo.android.calendar.EventController;
import com.lenovo.android.calendar.EventModel;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.PreferenceUtil;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The event editor: title, time (edited in EditEventTimeFragment on the back stack), location,
 * description, guests and a reminder of one event of the system calendar. A new event (id -1) is
 * edited at once; an existing one is shown until Edit is chosen, unless editMode is set. Done
 * writes Events, Reminders and Attendees; Delete removes the event.
 */
public class EventFragment extends Fragment {
	private static final String KEY_MODEL = "key_model";
	private static final String KEY_EVENT_ID = "key_event_id";
	private static final String KEY_EDIT_MODE = "key_edit_mode";
	private static final String KEY_ATTENDEES = "key_attendees";
	private static final String KEY_READ_ONLY = "key_read_only";
	/** The app's own local calendar, the one the sync SDK also uses, made when no calendar takes events. */
	private static final String LOCAL_CALENDAR = "PC Sync";

	public boolean editMode;
	EditView editView;

	private EventController.EventInfo event;
	private boolean readOnly;
	private Intent intent;
	private long eventId = -1;
	private EventModel model;
	private String attendees = "";

	/** The form's views; attendeesView also takes the addresses picked from the contacts. */
	class EditView {
		final EditText titleView;
		final TextView whenView;
		final EditText locationView;
		final EditText descriptionView;
		final EditText attendeesView;
		final View addAttendeeButton;
		final Spinner reminderView;

		EditView(View v) {
			titleView = (EditText) v.findViewById(R.id.title);
			whenView = (TextView) v.findViewById(R.id.when);
			locationView = (EditText) v.findViewById(R.id.location);
			descriptionView = (EditText) v.findViewById(R.id.description);
			attendeesView = (EditText) v.findViewById(R.id.attendees);
			addAttendeeButton = v.findViewById(R.id.add_attendee);
			reminderView = (Spinner) v.findViewById(R.id.reminder);
		}

		void setEnabled(boolean enabled) {
			titleView.setEnabled(enabled);
			whenView.setEnabled(enabled);
			locationView.setEnabled(enabled);
			descriptionView.setEnabled(enabled);
			attendeesView.setEnabled(enabled);
			addAttendeeButton.setEnabled(enabled);
			reminderView.setEnabled(enabled);
		}
	}

	public EventFragment() {
		this(new EventController.EventInfo(), false, null);
		event.eventId = -1;
	}

	/**
	 * @param intent the launch intent of a new event, whose extras (title, eventLocation,
	 *            description) fill the form; null for an existing event
	 */
	public EventFragment(EventController.EventInfo event, boolean readOnly, Intent intent) {
		this.event = event;
		this.readOnly = readOnly;
		this.intent = intent;
	}

	private boolean isEditing() {
		return !readOnly && (editMode || eventId == -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_MODEL)) {
			model = (EventModel) savedInstanceState.getSerializable(KEY_MODEL);
			eventId = savedInstanceState.getLong(KEY_EVENT_ID, -1);
			editMode = savedInstanceState.getBoolean(KEY_EDIT_MODE);
			attendees = savedInstanceState.getString(KEY_ATTENDEES);
			readOnly = savedInstanceState.getBoolean(KEY_READ_ONLY);
		} else {
			eventId = event.eventId;
			if (eventId == -1) {
				loadNewEvent();
			} else {
				loadEvent(getActivity().getContentResolver());
			}
		}
	}

	private void loadNewEvent() {
		model = new EventModel();
		model.allDay = (event.flags & 16L) != 0;
		if (event.startTime != null) {
			model.start = event.startTime.toMillis(true);
		} else {
			// The next full hour.
			Time start = new Time();
			start.setToNow();
			start.second = 0;
			start.minute = 0;
			start.hour++;
			model.start = start.normalize(true);
		}
		long length = model.allDay ? DateUtils.DAY_IN_MILLIS : DateUtils.HOUR_IN_MILLIS;
		model.end = event.endTime != null ? event.endTime.toMillis(true) : model.start + length;
		model.timezone = model.allDay ? Time.TIMEZONE_UTC : PreferenceUtil.getTimeZone(getActivity());
		if (intent != null) {
			model.title = intent.getStringExtra(Events.TITLE);
			model.location = intent.getStringExtra(Events.EVENT_LOCATION);
			model.description = intent.getStringExtra(Events.DESCRIPTION);
		}
	}

	private void loadEvent(ContentResolver resolver) {
		model = new EventModel();
		Cursor c = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), new String[] {
				Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION, Events.DTSTART, Events.DTEND,
				Events.ALL_DAY, Events.EVENT_TIMEZONE, Events.RRULE, Events.LAST_DATE, Events.DURATION }, null, null,
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				model.title = c.getString(0);
				model.location = c.getString(1);
				model.description = c.getString(2);
				model.start = c.getLong(3);
				model.end = c.getLong(4);
				model.allDay = c.getInt(5) != 0;
				model.timezone = c.isNull(6) ? PreferenceUtil.getTimeZone(getActivity()) : c.getString(6);
				model.rrule = c.getString(7);
				model.lastDate = c.getLong(8);
				if (c.isNull(4) && !c.isNull(9)) {
					// A recurring event has a duration instead of an end: P3600S, PT1H, P1D or P1W.
					String duration = c.getString(9).replaceFirst("P(?=\\d+[HMS])", "PT");
					Matcher weeks = Pattern.compile("P(\\d+)W").matcher(duration);
					if (weeks.find()) {
						duration = "P" + Integer.parseInt(weeks.group(1)) * 7 + "D";
					}
					model.end = model.start + java.time.Duration.parse(duration).toMillis();
				}
			}
			c.close();
		}
		String[] args = new String[] { String.valueOf(eventId) };
		c = resolver.query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES, Reminders.METHOD },
				Reminders.EVENT_ID + "=?", args, null);
		if (c != null) {
			while (c.moveToNext()) {
				model.reminders.add(new EventModel.EventReminder(c.getInt(0), c.getInt(1)));
			}
			c.close();
		}
		c = resolver.query(Attendees.CONTENT_URI, new String[] { Attendees.ATTENDEE_EMAIL },
				Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_RELATIONSHIP + "!="
						+ Attendees.RELATIONSHIP_ORGANIZER, args, null);
		if (c != null) {
			ArrayList<String> emails = new ArrayList<String>();
			while (c.moveToNext()) {
				emails.add(c.getString(0));
			}
			attendees = TextUtils.join(", ", emails);
			c.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_event, container, false);
		editView = new EditView(v);
		editView.titleView.setText(model.title);
		editView.locationView.setText(model.location);
		editView.descriptionView.setText(model.description);
		editView.attendeesView.setText(attendees);
		int[] minutes = getResources().getIntArray(R.array.reminder_minutes_values);
		for (int i = 0; i < minutes.length && !model.reminders.isEmpty(); i++) {
			if (minutes[i] == model.reminders.get(0).minutes) {
				// Label 0 is "none", so label i + 1 names value i.
				editView.reminderView.setSelection(i + 1);
			}
		}
		editView.setEnabled(isEditing());
		editView.whenView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openTimeEditor();
			}
		});
		editView.addAttendeeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Started from the activity, which reads the result under request code 1001.
				getActivity().startActivityForResult(
						new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1001);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((EditEventActivity) getActivity()).setFormActionBar();
		// Back from the time editor: OK leaves the edited times, Cancel the times it started with.
		if (EditEventActivity.timePickConfirmed || EditEventActivity.backFromTimePick) {
			EditEventActivity.editTimeModel.saveToModel(model);
			EditEventActivity.timePickConfirmed = false;
			EditEventActivity.setBackFromTimePick(false);
		}
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR;
		if (!model.allDay) {
			flags |= DateUtils.FORMAT_SHOW_TIME;
		}
		editView.whenView.setText(DateUtils.formatDateRange(getActivity(), new Formatter(), model.start,
				model.end, flags, model.allDay ? Time.TIMEZONE_UTC : model.timezone).toString());
	}

	private void openTimeEditor() {
		fillModelFromViews();
		EditEventActivity.timePickConfirmed = false;
		EditEventActivity.setBackFromTimePick(false);
		getFragmentManager().beginTransaction()
				.replace(R.id.main_frame, new EditEventTimeFragment(model))
				.addToBackStack(null)
				.commit();
	}

	private void fillModelFromViews() {
		model.title = editView.titleView.getText().toString();
		model.location = editView.locationView.getText().toString();
		model.description = editView.descriptionView.getText().toString();
		attendees = editView.attendeesView.getText().toString();
		model.reminders = new ArrayList<EventModel.EventReminder>();
		int selected = editView.reminderView.getSelectedItemPosition();
		if (selected > 0) {
			int minutes = getResources().getIntArray(R.array.reminder_minutes_values)[selected - 1];
			model.reminders.add(new EventModel.EventReminder(minutes, Reminders.METHOD_ALERT));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_event, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_done).setVisible(isEditing());
		menu.findItem(R.id.action_edit).setVisible(!readOnly && !isEditing());
		menu.findItem(R.id.action_delete).setVisible(!readOnly && eventId != -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			save();
		} else if (item.getItemId() == R.id.action_edit) {
			editMode = true;
			editView.setEnabled(true);
			getActivity().supportInvalidateOptionsMenu();
		} else if (item.getItemId() == R.id.action_delete) {
			confirmDelete();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void save() {
		fillModelFromViews();
		ContentResolver resolver = getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, model.title);
		values.put(Events.EVENT_LOCATION, model.location);
		values.put(Events.DESCRIPTION, model.description);
		values.put(Events.DTSTART, model.start);
		if (model.rrule == null) {
			values.put(Events.DTEND, model.end);
		} else {
			// A recurring event keeps a duration and no end.
			values.putNull(Events.DTEND);
			values.put(Events.DURATION, "P" + (model.end - model.start) / 1000 + "S");
		}
		values.put(Events.ALL_DAY, model.allDay ? 1 : 0);
		values.put(Events.EVENT_TIMEZONE, model.timezone);
		String[] args;
		if (eventId == -1) {
			values.put(Events.CALENDAR_ID, getCalendarId(resolver));
			eventId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
			args = new String[] { String.valueOf(eventId) };
		} else {
			resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), values, null, null);
			args = new String[] { String.valueOf(eventId) };
			resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", args);
			resolver.delete(Attendees.CONTENT_URI, Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_RELATIONSHIP
					+ "!=" + Attendees.RELATIONSHIP_ORGANIZER, args);
		}
		for (EventModel.EventReminder reminder : model.reminders) {
			values = new ContentValues();
			values.put(Reminders.EVENT_ID, eventId);
			values.put(Reminders.MINUTES, reminder.minutes);
			values.put(Reminders.METHOD, reminder.method);
			resolver.insert(Reminders.CONTENT_URI, values);
		}
		for (String email : attendees.split("[,;\\s]+")) {
			if (!TextUtils.isEmpty(email)) {
				values = new ContentValues();
				values.put(Attendees.EVENT_ID, eventId);
				values.put(Attendees.ATTENDEE_EMAIL, email);
				values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
				values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
				resolver.insert(Attendees.CONTENT_URI, values);
			}
		}
		getActivity().finish();
	}

	/** The first visible calendar that takes events, else the app's local calendar, made here. */
	private long getCalendarId(ContentResolver resolver) {
		Cursor c = resolver.query(Calendars.CONTENT_URI, new String[] { Calendars._ID },
				Calendars.CALENDAR_ACCESS_LEVEL + ">=? AND " + Calendars.VISIBLE + "=1",
				new String[] { String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR) }, Calendars._ID);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		Uri uri = Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, LOCAL_CALENDAR)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, LOCAL_CALENDAR);
		values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		values.put(Calendars.NAME, LOCAL_CALENDAR);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, LOCAL_CALENDAR);
		values.put(Calendars.OWNER_ACCOUNT, LOCAL_CALENDAR);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		return ContentUris.parseId(resolver.insert(uri, values));
	}

	private void confirmDelete() {
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.event_delete_confirm)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().getContentResolver().delete(
								ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
						getActivity().finish();
					}
				})
				.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getView() != null) {
			fillModelFromViews();
		}
		outState.putSerializable(KEY_MODEL, model);
		outState.putLong(KEY_EVENT_ID, eventId);
		outState.putBoolean(KEY_EDIT_MODE, editMode);
		outState.putString(KEY_ATTENDEES, attendees);
		outState.putBoolean(KEY_READ_ONLY, readOnly);
	}
}
