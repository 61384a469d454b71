package com.lenovo.android.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.android.calendar.birthday.BirthdayUtils;
import com.lenovo.android.calendar.event.EditEventActivity;
import com.lenovo.android.calendar.reminder.EditCreditCardActivity;
import com.lenovo.android.calendar.reminder.FlyDetialActivity;
import com.lenovo.android.calendar.reminder.ReminderInfoActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

/**
 * One controller per Context: screens register listeners under a key and send typed events
 * (32 "go to", 128 "events changed") that reach every listener whose type matches.
 */
public class EventController {
	private static final String TAG = "EventController";
	private static final WeakHashMap<Context, EventController> instances = new WeakHashMap<Context, EventController>();

	private final Context context;
	private final LinkedHashMap<Integer, EventListener> listeners = new LinkedHashMap<Integer, EventListener>();

	private EventController(Context context) {
		this.context = context;
	}

	public static synchronized EventController getInstance(Context context) {
		EventController controller = instances.get(context);
		if (controller == null) {
			controller = new EventController(context);
			instances.put(context, controller);
		}
		return controller;
	}

	public static synchronized void release(Context context) {
		instances.remove(context);
	}

	public void registerEventListener(int key, EventListener listener) {
		synchronized (listeners) {
			listeners.put(key, listener);
		}
	}

	public void deregisterEventListener(Integer key) {
		synchronized (listeners) {
			listeners.remove(key);
		}
	}

	public void sendEvent(Object sender, long eventType, Time startTime, Time endTime, Time selectedTime,
			long eventId, long extraLong, String query, Object extra) {
		EventInfo info = new EventInfo();
		info.eventType = eventType;
		info.startTime = startTime;
		info.endTime = endTime;
		info.selectedTime = selectedTime;
		info.eventId = eventId;
		info.flags = extraLong;
		ArrayList<EventListener> targets;
		synchronized (listeners) {
			targets = new ArrayList<EventListener>(listeners.values());
		}
		for (EventListener listener : targets) {
			if (listener != sender && (listener.getEventType() & eventType) != 0) {
				listener.onEventMessage(info);
			}
		}
	}

	/**
	 * Opens a system calendar event (day list rows of type 6).
	 */
	public void viewEvent(long eventId, long startMillis, long endMillis, long extraLong) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId));
		intent.putExtra("beginTime", startMillis);
		intent.putExtra("endTime", endMillis);
		intent.putExtra("allDay", (extraLong & 16L) != 0);
		intent.setClass(context, EditEventActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no screen for " + intent);
		}
	}

	/**
	 * The day list's row types open their screens here; each target comes with its screen. Flight
	 * rows (day row type 2).
	 */
	public static void openAnniversary(Activity activity, long id) {
		activity.startActivity(new Intent(activity, FlyDetialActivity.class).putExtra("id", id));
	}

	/** Credit-card rows (day row type 3). */
	public static void openMemorialDay(Activity activity, long id) {
		activity.startActivity(new Intent(activity, EditCreditCardActivity.class).putExtra("id", id));
	}

	/** Reminder, anniversary, countdown and days-since rows: the item's detail screen. */
	public static void openEventDetail(Activity activity, long id, int type) {
		activity.startActivity(new Intent(activity, ReminderInfoActivity.class).putExtra("id", id));
	}

	/** The credit-card list's "add": the card editor, for a new card when id is -1. */
	public static void startReminderEditor(Context context, long id) {
		context.startActivity(new Intent(context, EditCreditCardActivity.class).putExtra("id", id));
	}

	public static void openBirthday(Activity activity, long id) {
		BirthdayUtils.startBirthdayDetail(activity, id);
	}

	public static void openDate(Activity activity, int year, int month, int day) {
	}

	public static void openDateRange(Activity activity, int fromYear, int fromMonth, int fromDay,
			int year, int month, int day) {
	}

	public static void openDateDetail(Activity activity, int year, int month, int day) {
	}

	public static void openAlmanac(Activity activity, int dataId) {
	}

	/** The day header asks for a city while none is set. */
	public static boolean shouldPromptCity() {
		return true;
	}

	public static class EventInfo {
		public long eventType;
		public long eventId;
		/** Bit 16 marks an all-day event. */
		public long flags;
		public Time startTime;
		public Time endTime;
		public Time selectedTime;

		public static long makeExtraLong(int response, boolean allDay) {
			return allDay ? (response | 16L) : response;
		}
	}

	public interface EventListener {
		long getEventType();

		void onEventMessage(EventInfo info);
	}
}
