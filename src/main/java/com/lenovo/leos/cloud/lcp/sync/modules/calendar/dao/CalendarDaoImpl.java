/*
 * Moves calendar data between the Android calendar content provider and the sync module's
 * Calendar2, Event, Reminder and Attendee models. Reads run a query, map column names to an index
 * array, and build one model per row. Building an event runs two more queries, for its reminders
 * and its attendees, and looks up a sid in CalendarMappingCache keyed by the host id. Writes go
 * the other way: validate the model, turn its set fields into ContentValues, insert or update the
 * parent row, then write child rows keyed by event_id. All calls share one ContentResolver taken
 * from the application context.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache.CalendarMappingCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Calendar2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.error.SyncException;

import java.util.ArrayList;
import java.util.List;

public class CalendarDaoImpl implements CalendarDao {
	/**
	 * Taken from ContextUtil when the object is created, so the constructor must run after
	 * ContextUtil holds a context.
	 */
	private Context context = ContextUtil.getContext();
	private ContentResolver contentResolver;
	/**
	 * Host id used as the first key of every CalendarMappingCache lookup in buildCalendar and
	 * buildEvent.
	 */
	private String deviceId;

	public CalendarDaoImpl() {
		assert this.context != null;
		this.contentResolver = this.context.getContentResolver();
		this.deviceId = AppIdentity.getHostId();
	}

	/**
	 * Provider tables shared by all instances; the event, reminder and attendee URIs are also used
	 * for deletes, and calendarsUri is the base for buildCalendarUri.
	 */
	private static Uri calendarsUri = CalendarContract.Calendars.CONTENT_URI;
	private static Uri eventsUri = CalendarContract.Events.CONTENT_URI;
	private static Uri remindersUri = CalendarContract.Reminders.CONTENT_URI;
	private static Uri attendeesUri = CalendarContract.Attendees.CONTENT_URI;

	/**
	 * Returns only calendars whose account_type is "LOCAL" or the second fixed type in the
	 * selection arguments. Any failure is logged and null is returned, so callers must tell null
	 * (failure) apart from an empty list (no matching calendars).
	 */
	@Override
	public List<Calendar2> listEvents() {
		List<Calendar2> allCalendars = null;
		String calendarSelection = "account_type = ? or account_type = ?";
		String[] calendarSelectionArgs = { "LOCAL", "com.lenovo.lsf.account" };
		Cursor calendarCursor = null;
		try {
			calendarCursor = this.contentResolver.query(calendarsUri, null, calendarSelection, calendarSelectionArgs, null);
			if (calendarCursor != null) {
				allCalendars = readCalendars(calendarCursor);
			}
		} catch (Exception e) {
			LogUtil2.logError(e);
		} finally {
			closeCursor(calendarCursor);
		}
		return allCalendars;
	}

	/**
	 * Lists every event whose deleted flag is 0, each with its reminders and attendees attached.
	 * Any exception, including a null cursor reaching readEvents, is logged and the result is
	 * null.
	 */
	@Override
	public List<Event> listAllEntries() {
		String eventSelection = "deleted = 0 ";
		List<Event> results = null;
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(eventsUri, null, eventSelection, null, null);
			results = readEvents(cursor);
		} catch (Exception ex) {
			LogUtil2.logError(ex);
		} finally {
			closeCursor(cursor);
		}
		return results;
	}

	/**
	 * Reads the reminders of one event through CalendarContract.Reminders.query. Failures are
	 * logged and give null, and buildEvent stores that null on the event as it is.
	 */
	private List<Reminder> queryReminders(Long eventId) {
		List<Reminder> results = null;
		Cursor cursor = null;
		try {
			cursor = CalendarContract.Reminders.query(this.contentResolver, eventId, null);
			results = readReminders(cursor);
		} catch (Exception ex) {
			LogUtil2.logError(ex);
		} finally {
			closeCursor(cursor);
		}
		return results;
	}

	/**
	 * Counterpart of queryReminders for attendee rows; a failure also yields null rather than an
	 * empty list.
	 */
	private List<Attendee> queryAttendees(Long eventId) {
		List<Attendee> attendees = null;
		Cursor cursor = null;
		try {
			cursor = CalendarContract.Attendees.query(this.contentResolver, eventId, null);
			attendees = readAttendees(cursor);
		} catch (Exception ex) {
			LogUtil2.logError(ex);
		} finally {
			closeCursor(cursor);

		}
		return attendees;
	}

	/**
	 * The count of 11 is the number of slots that calendarColumnIndexes fills, so the two must
	 * change together.
	 */
	private List<Calendar2> readCalendars(Cursor cursor) {
		List<Calendar2> results = new ArrayList<Calendar2>();
		Integer columnCount = Integer.valueOf(11);
		Integer[] index = calendarColumnIndexes(cursor, columnCount);
		// moveToNext runs before the index check, so a cursor with too few columns still advances
		// once, then the loop stops and an empty list is returned.
		while (cursor.moveToNext() && index != null) {
			Calendar2 oneCalendar = buildCalendar(cursor, index);
			results.add(oneCalendar);
		}
		return results;
	}

	/**
	 * 29 matches the slot count in eventColumnIndexes; every row turned into an Event also
	 * triggers the child queries in buildEvent.
	 */
	private List<Event> readEvents(Cursor cursor) {
		List<Event> results = new ArrayList<Event>();
		Integer columnCount = Integer.valueOf(29);
		Integer[] index = eventColumnIndexes(cursor, columnCount);
		while (cursor.moveToNext() && index != null) {
			Event oneEvent = buildEvent(cursor, index);
			results.add(oneEvent);
		}
		return results;
	}

	/**
	 * Same pattern as readCalendars with the 4 reminder columns; the cursor is owned and closed by
	 * queryReminders.
	 */
	private List<Reminder> readReminders(Cursor cursor) {
		Integer columnCount = Integer.valueOf(4);
		Integer[] index = reminderColumnIndexes(cursor, columnCount);
		List<Reminder> results = new ArrayList<Reminder>();
		while (cursor.moveToNext() && index != null) {
			Reminder oneReminder = buildReminder(cursor, index);
			results.add(oneReminder);
		}
		return results;
	}

	private List<Attendee> readAttendees(Cursor cursor) {
		Integer columnCount = Integer.valueOf(7);
		Integer[] index = attendeeColumnIndexes(cursor, columnCount);
		List<Attendee> results = new ArrayList<Attendee>();
		while (cursor.moveToNext() && index != null) {
			Attendee oneAttendee = buildAttendee(cursor, index);
			results.add(oneAttendee);
		}
		return results;
	}

	/**
	 * Returns null when the cursor has fewer than columnCount columns, which makes the read loops
	 * produce an empty list. A slot is filled by name, so a column that is absent but still within
	 * the count gives -1 from getColumnIndex.
	 */
	private Integer[] calendarColumnIndexes(Cursor cursor, Integer columnCount) {
		Integer[] index = null;
		if (cursor.getColumnCount() >= columnCount) {
			index = new Integer[columnCount];
			index[0] = cursor.getColumnIndex("_id");
			index[1] = cursor.getColumnIndex("name");
			index[2] = cursor.getColumnIndex("calendar_displayName");
			index[3] = cursor.getColumnIndex("account_name");
			index[4] = cursor.getColumnIndex("account_type");
			index[5] = cursor.getColumnIndex("calendar_color");
			index[6] = cursor.getColumnIndex("calendar_access_level");
			index[7] = cursor.getColumnIndex("ownerAccount");
			index[8] = cursor.getColumnIndex("visible");
			index[9] = cursor.getColumnIndex("maxReminders");
			index[10] = cursor.getColumnIndex("calendar_timezone");
		}
		return index;
	}

	/**
	 * Slot order is the contract with buildEvent and readEvent: slot 7 must stay dtstart and slot
	 * 8 dtend, or the values land in the wrong fields.
	 */
	private Integer[] eventColumnIndexes(Cursor cursor, Integer columnCount) {
		Integer[] index = null;
		if (cursor.getColumnCount() >= columnCount) {
			index = new Integer[columnCount];
			index[0] = cursor.getColumnIndex("_id");// 事件ID
			index[1] = cursor.getColumnIndex("calendar_id");// 所属的日历
			index[2] = cursor.getColumnIndex("title");// 标题
			index[3] = cursor.getColumnIndex("eventLocation");// 地点
			index[4] = cursor.getColumnIndex("description");// 描述
			index[5] = cursor.getColumnIndex("organizer");// 组织者
			index[6] = cursor.getColumnIndex("eventColor");
			index[7] = cursor.getColumnIndex("dtstart");// 开始时间
			index[8] = cursor.getColumnIndex("dtend");// 结束时间
			index[9] = cursor.getColumnIndex("eventTimezone");// 开始时区
			index[10] = cursor.getColumnIndex("eventEndTimezone");// 结束时区
			index[11] = cursor.getColumnIndex("duration");
			index[12] = cursor.getColumnIndex("allDay");// 是否全天事件
			index[13] = cursor.getColumnIndex("rrule");// 重复规则
			index[14] = cursor.getColumnIndex("rdate");// 附加日期
			index[15] = cursor.getColumnIndex("exrule");// 排除规则
			index[16] = cursor.getColumnIndex("exdate");// 排除日期
			index[17] = cursor.getColumnIndex("original_id");// 原始事件ID
			index[18] = cursor.getColumnIndex("original_sync_id");// 原始事件的同步ID
			index[19] = cursor.getColumnIndex("originalInstanceTime");// 原始实例时间
			index[20] = cursor.getColumnIndex("originalAllDay");// 原始实例是否全天
			index[21] = cursor.getColumnIndex("accessLevel");// 访问权限
			index[22] = cursor.getColumnIndex("availability");
			index[23] = cursor.getColumnIndex("guestsCanModify");// 客人可修改
			index[24] = cursor.getColumnIndex("guestsCanInviteOthers");// 客人可以邀请其他人
			index[25] = cursor.getColumnIndex("guestsCanSeeGuests");// 客人可以看见客人
			index[26] = cursor.getColumnIndex("eventStatus");
			index[27] = cursor.getColumnIndex("hasAttendeeData");
			index[28] = cursor.getColumnIndex("selfAttendeeStatus");
		}

		return index;
	}

	/**
	 * Four slots read by buildReminder in this order: row id, event id, minutes, method.
	 */
	private Integer[] reminderColumnIndexes(Cursor cursor, Integer columnCount) {
		Integer[] index = null;
		if (cursor.getColumnCount() >= columnCount) {
			index = new Integer[columnCount];
			index[0] = cursor.getColumnIndex("_id");
			index[1] = cursor.getColumnIndex("event_id");
			index[2] = cursor.getColumnIndex("minutes");
			index[3] = cursor.getColumnIndex("method");
		}
		return index;
	}

	/**
	 * Seven slots read by buildAttendee in this order, from row id through relationship.
	 */
	private Integer[] attendeeColumnIndexes(Cursor cursor, Integer columnCount) {
		Integer[] index = null;
		if (cursor.getColumnCount() >= columnCount) {
			index = new Integer[columnCount];
			index[0] = cursor.getColumnIndex("_id");
			index[1] = cursor.getColumnIndex("event_id");
			index[2] = cursor.getColumnIndex("attendeeName");
			index[3] = cursor.getColumnIndex("attendeeEmail");
			index[4] = cursor.getColumnIndex("attendeeStatus");
			index[5] = cursor.getColumnIndex("attendeeType");
			index[6] = cursor.getColumnIndex("attendeeRelationship");
		}
		return index;
	}

	/**
	 * Copies the 11 indexed columns into a new Calendar2; numeric columns are boxed with
	 * Integer.valueOf or Long.valueOf so the model always holds non-null numbers for them.
	 */
	private Calendar2 buildCalendar(Cursor cursor, Integer[] index) {
		Calendar2 oneCalendar = new Calendar2();
		oneCalendar.setRowId(Long.valueOf(cursor.getLong(index[0])));
		oneCalendar.setName(cursor.getString(index[1]));
		oneCalendar.setDisplayName(cursor.getString(index[2]));
		oneCalendar.setAccountName(cursor.getString(index[3]));
		oneCalendar.setAccountType(cursor.getString(index[4]));
		oneCalendar.setCalendarColor(Integer.valueOf(cursor.getInt(index[5])));
		oneCalendar.setCalendarAccessLevel(Integer.valueOf(cursor.getInt(index[6])));
		oneCalendar.setOwnerAccount(cursor.getString(index[7]));
		oneCalendar.setVisible(Integer.valueOf(cursor.getInt(index[8])));
		oneCalendar.setMaxReminder(Integer.valueOf(cursor.getInt(index[9])));
		oneCalendar.setCalendarTimezone(cursor.getString(index[10]));

		// The sid comes from the mapping cache keyed by this device's host id and the calendar's
		// local row id, not from the provider row.
		Long sid = CalendarMappingCache.getCidMapping(this.deviceId, oneCalendar.getRowId());
		oneCalendar.setSid(sid);

		return oneCalendar;
	}

	/**
	 * Builds one Event from the current row, then runs two child queries keyed by its row id.
	 * Reading N events therefore costs 2N more provider queries.
	 */
	private Event buildEvent(Cursor cursor, Integer[] index) {
		Event oneEvent = new Event();
		oneEvent.setRowId(Long.valueOf(cursor.getLong(index[0])));
		oneEvent.setCalendarId(Long.valueOf(cursor.getLong(index[1])));
		oneEvent.setTitle(cursor.getString(index[2]));
		oneEvent.setEventLocation(cursor.getString(index[3]));
		oneEvent.setDescription(cursor.getString(index[4]));
		oneEvent.setOrganizer(cursor.getString(index[5]));
		oneEvent.setEventColor(Integer.valueOf(cursor.getInt(index[6])));

		oneEvent.setDtStart(Long.valueOf(cursor.getLong(index[7])));// 开始时间
		// A stored dtend of 0 is treated as absent, so DtEnd stays null. For example, a recurring
		// event saved with only a duration reads back with a null DtEnd, which matches the rule in
		// validateEvent.
		if (cursor.getLong(index[8]) != 0)
			oneEvent.setDtEnd(Long.valueOf(cursor.getLong(index[8])));// 结束时间
		oneEvent.setEventTimezone(cursor.getString(index[9]));// 开始时区
		oneEvent.setEventEndTimezone(cursor.getString(index[10]));// 结束时区
		oneEvent.setDuration(cursor.getString(index[11]));
		oneEvent.setAllDay(Integer.valueOf(cursor.getInt(index[12])));// 是否全天事件
		oneEvent.setRRule(cursor.getString(index[13]));
		oneEvent.setRDate(cursor.getString(index[14]));
		oneEvent.setExRule(cursor.getString(index[15]));
		oneEvent.setExDate(cursor.getString(index[16]));
		oneEvent.setOriginalId(cursor.getString(index[17]));
		oneEvent.setOriginalSyncId(cursor.getString(index[18]));
		oneEvent.setOriginalInstanceTime(cursor.getString(index[19]));
		oneEvent.setOriginalAllDay(Integer.valueOf(cursor.getInt(index[20])));

		oneEvent.setAccessLevel(Integer.valueOf(cursor.getInt(index[21])));
		oneEvent.setAvailability(Integer.valueOf(cursor.getInt(index[22])));
		oneEvent.setGuestsCanModify(Integer.valueOf(cursor.getInt(index[23])));
		oneEvent.setGuestsCanInviteOthers(Integer.valueOf(cursor.getInt(index[24])));
		oneEvent.setGuestsCanSeeGuests(Integer.valueOf(cursor.getInt(index[25])));
		oneEvent.setEventStatus(Integer.valueOf(cursor.getInt(index[26])));
		oneEvent.setHasAttendeeData(Integer.valueOf(cursor.getInt(index[27])));

		List<Reminder> reminders = queryReminders(oneEvent.getRowId());
		oneEvent.setReminders(reminders);

		List<Attendee> attendees = queryAttendees(oneEvent.getRowId());
		oneEvent.setAttendees(attendees);

		// Events use getSidMapping while calendars use getCidMapping, both keyed by host id and
		// local row id.
		Long sid = CalendarMappingCache.getSidMapping(this.deviceId, oneEvent.getRowId());
		oneEvent.setSid(sid);

		return oneEvent;
	}

	private Reminder buildReminder(Cursor cursor, Integer[] index) {
		Reminder oneReminder = new Reminder();
		oneReminder.setRowId(Long.valueOf(cursor.getLong(index[0])));
		oneReminder.setEventId(Long.valueOf(cursor.getLong(index[1])));
		oneReminder.setMinute(Integer.valueOf(cursor.getInt(index[2])));
		oneReminder.setMethod(Integer.valueOf(cursor.getInt(index[3])));
		return oneReminder;
	}

	private Attendee buildAttendee(Cursor cursor, Integer[] index) {
		Attendee oneAttendee = new Attendee();
		oneAttendee.setRowId(Long.valueOf(cursor.getLong(index[0])));
		oneAttendee.setEventId(Long.valueOf(cursor.getLong(index[1])));
		oneAttendee.setAttendeeName(cursor.getString(index[2]));
		oneAttendee.setAttendeeEmail(cursor.getString(index[3]));
		oneAttendee.setAttendeeStatus(Integer.valueOf(cursor.getInt(index[4])));
		oneAttendee.setAttendeeType(Integer.valueOf(cursor.getInt(index[5])));
		oneAttendee.setAttendeeRelationship(Integer.valueOf(cursor.getInt(index[6])));
		return oneAttendee;
	}

	/**
	 * Despite its name, this inserts a calendar row and returns its provider _id. On API level 14
	 * and above it fills in defaults, validates, and inserts through a sync-adapter URI. Below 14
	 * nothing is inserted and queryCalendarId receives a null URI.
	 */
	@Override
	public Long insertEvent(Calendar2 calendar) throws Exception {
		Uri newCalendarUri = null;

		if (getSdkVersion() >= 14) {
			// The URI is built before the account type is defaulted on the model, so
			// buildCalendarUri applies the same "LOCAL" default itself to keep the URI and the
			// values in agreement.
			Uri calUri = buildCalendarUri(calendarsUri, calendar);
			// Defaults the account type to "LOCAL", always sets the owner account to the account
			// name, and fills an empty name or display name from the account name. For example,
			// accountName "a" with no name set inserts name "a", calendar_displayName "a" and
			// ownerAccount "a".
			calendar.setAccountType(TextUtils.isEmpty(calendar.getAccountType()) ? "LOCAL" : calendar.getAccountType());
			calendar.setOwnerAccount(calendar.getAccountName());
			if (TextUtils.isEmpty(calendar.getName()))
				calendar.setName(calendar.getAccountName());
			if (TextUtils.isEmpty(calendar.getDisplayName()))
				calendar.setDisplayName(calendar.getAccountName());
			// Color and access level are always overwritten with these fixed values, whatever the
			// caller set.
			calendar.setCalendarColor(Integer.valueOf(-7829368));
			calendar.setCalendarAccessLevel(Integer.valueOf(700));
			try {
				// Validation runs after the defaults, so in this path it can only fail on a null
				// account name. Both the SyncException and any insert failure are logged and
				// rethrown.
				validate(calendar);
				newCalendarUri = this.contentResolver.insert(calUri, calendarToValues(calendar));
			} catch (Exception e) {
				Log.d("CalendarDaoImpl", "insert calendar failed", e);
				throw e;
			}
		}

		// Returns 0 when the insert gave no URI or the new row cannot be read back.
		return queryCalendarId(newCalendarUri);
	}

	/**
	 * Only non-empty strings and non-null numbers are copied; the row id and sid are never
	 * written.
	 */
	private ContentValues calendarToValues(Calendar2 calendar) {
		ContentValues values = new ContentValues();

		if (!TextUtils.isEmpty(calendar.getName()))
			values.put("name", calendar.getName());
		if (!TextUtils.isEmpty(calendar.getDisplayName()))
			values.put("calendar_displayName", calendar.getDisplayName());
		if (!TextUtils.isEmpty(calendar.getAccountName()))
			values.put("account_name", calendar.getAccountName());
		if (!TextUtils.isEmpty(calendar.getAccountType()))
			values.put("account_type", calendar.getAccountType());
		if (calendar.getCalendarColor() != null)
			values.put("calendar_color", calendar.getCalendarColor());
		if (calendar.getCalendarAccessLevel() != null) {
			values.put("calendar_access_level", calendar.getCalendarAccessLevel());
		}
		if (!TextUtils.isEmpty(calendar.getOwnerAccount()))
			values.put("ownerAccount", calendar.getOwnerAccount());
		if (calendar.getVisible() != null) {
			values.put("visible", calendar.getVisible());
		}
		if (calendar.getMaxReminder() != null)
			values.put("maxReminders", calendar.getMaxReminder());
		if (!TextUtils.isEmpty(calendar.getCalendarTimezone())) {
			values.put("calendar_timezone", calendar.getCalendarTimezone());
		}

		return values;
	}

	/**
	 * Reads back the inserted row and returns the _id of its first row. A null cursor, an empty
	 * cursor or any exception results in 0.
	 */
	private Long queryCalendarId(Uri newCalendarUri) {
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(newCalendarUri, null, null, null, null);
			if ((cursor != null) && (cursor.moveToNext()))
				return Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		} finally {
			closeCursor(cursor);
		}
		return Long.valueOf(0L);
	}

	/**
	 * Inserts an event, then its reminders and attendees, and returns the new event id. A failed
	 * event insert is logged and rethrown; failed child inserts are only logged, so the id is
	 * still returned when they fail.
	 */
	@Override
	public Long insertEntry(Event event) throws Exception {
		Long eventId = Long.valueOf(-1L);
		// Validation sits outside the try, so a SyncException reaches the caller without the debug
		// log.
		validate(event);
		try {
			ContentValues values = eventToValues(event);

			Uri newEventUri = this.contentResolver.insert(eventsUri, values);
			// The new id is the last path segment of the returned URI; a null URI makes parseId
			// throw, and that exception is rethrown below.
			eventId = ContentUris.parseId(newEventUri);
			this.contentResolver.notifyChange(newEventUri, null);
			// Writes the new id back into the caller's Event, which replaceReminders and
			// replaceAttendees later depend on through getRowId.
			event.setRowId(eventId);

			List<Reminder> reminders = event.getReminders();
			List<Attendee> attendees = event.getAttendees();
			// A null or empty list skips the child inserts; each child row gets event_id set to
			// the new id.
			if ((reminders != null) && (reminders.size() > 0)) {
				insertReminders(eventId, event.getReminders());
			}
			if ((attendees != null) && (attendees.size() > 0)) {
				insertAttendees(eventId, event.getAttendees());
			}
		} catch (Exception ex) {
			Log.d("CalendarDaoImpl", "insert event failed", ex);
			throw ex;
		}
		return eventId;
	}

	/**
	 * Shared by insert and update: fields that are null or empty are left out, so an update keeps
	 * the stored value for them. dtend is the exception, as handled below.
	 */
	private ContentValues eventToValues(Event event) {
		ContentValues values = new ContentValues();
		if (event.getCalendarId() != null)
			values.put("calendar_id", event.getCalendarId());
		if (!TextUtils.isEmpty(event.getTitle()))
			values.put("title", event.getTitle());
		if (!TextUtils.isEmpty(event.getEventLocation()))
			values.put("eventLocation", event.getEventLocation());
		if (!TextUtils.isEmpty(event.getDescription()))
			values.put("description", event.getDescription());
		if (!TextUtils.isEmpty(event.getOrganizer()))
			values.put("organizer", event.getOrganizer());
		if (event.getEventColor() != null)
			values.put("eventColor", event.getEventColor());
		if (event.getDtStart() != null)
			values.put("dtstart", event.getDtStart());
		// dtend is always written, either as the value or as an explicit null. On update a null or
		// 0 end time therefore clears the stored dtend; for example, an event switched to a
		// recurrence with a duration loses its old end.
		if ((event.getDtEnd() != null) && (event.getDtEnd().longValue() != 0L)) {
			values.put("dtend", event.getDtEnd());
		} else {
			String nullString = null;
			values.put("dtend", nullString);
		}

		if (!TextUtils.isEmpty(event.getEventTimezone()))
			values.put("eventTimezone", event.getEventTimezone());
		if (!TextUtils.isEmpty(event.getEventEndTimezone()))
			values.put("eventEndTimezone", event.getEventEndTimezone());
		if (!TextUtils.isEmpty(event.getDuration()))
			values.put("duration", event.getDuration());
		if (event.getAllDay() != null)
			values.put("allDay", event.getAllDay());
		if (!TextUtils.isEmpty(event.getRRule()))
			values.put("rrule", event.getRRule());
		if (!TextUtils.isEmpty(event.getRDate()))
			values.put("rdate", event.getRDate());
		if (!TextUtils.isEmpty(event.getExRule()))
			values.put("exrule", event.getExRule());
		if (!TextUtils.isEmpty(event.getExDate()))
			values.put("exdate", event.getExDate());
		if (!TextUtils.isEmpty(event.getOriginalId()))
			values.put("original_id", event.getOriginalId());
		if (!TextUtils.isEmpty(event.getOriginalSyncId()))
			values.put("original_sync_id", event.getOriginalSyncId());
		if (!TextUtils.isEmpty(event.getOriginalInstanceTime()))
			values.put("originalInstanceTime", event.getOriginalInstanceTime());
		if (event.getOriginalAllDay() != null)
			values.put("originalAllDay", event.getOriginalAllDay());
		if (event.getAccessLevel() != null)
			values.put("accessLevel", event.getAccessLevel());
		if (event.getAvailability() != null)
			values.put("availability", event.getAvailability());
		if (event.getGuestsCanModify() != null)
			values.put("guestsCanModify", event.getGuestsCanModify());
		if (event.getGuestsCanInviteOthers() != null)
			values.put("guestsCanInviteOthers", event.getGuestsCanInviteOthers());
		if (event.getGuestsCanSeeGuests() != null)
			values.put("guestsCanSeeGuests", event.getGuestsCanSeeGuests());
		if (event.getEventStatus() != null)
			values.put("eventStatus", event.getEventStatus());
		if (event.getHasAttendeeData() != null)
			values.put("hasAttendeeData", event.getHasAttendeeData());
		if (!TextUtils.isEmpty(event.getOrganizer()))
			values.put("organizer", event.getOrganizer());
		return values;
	}

	/**
	 * Inserts reminders one at a time; each failure is logged inside insertReminder and the loop
	 * carries on with the next.
	 */
	private void insertReminders(Long eventId, List<Reminder> reminders) {
		for (Reminder reminder : reminders)
			insertReminder(eventId, reminder);
	}

	/**
	 * A null result from insert makes toString throw, and that is logged as a warning like any
	 * other failure.
	 */
	private void insertReminder(Long eventId, Reminder reminder) {
		try {
			ContentValues values = buildReminderValues(eventId, reminder);
			Uri result = this.contentResolver.insert(remindersUri, values);
			LogUtil2.logDebug("calendar", result.toString());
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		}
	}

	/**
	 * event_id is put last so it always overrides any value from toReminderValues.
	 */
	private ContentValues buildReminderValues(Long eventId, Reminder reminder) {
		ContentValues values = toReminderValues(reminder);
		values.put("event_id", eventId);
		return values;
	}

	private ContentValues toReminderValues(Reminder reminder) {
		ContentValues values = new ContentValues();
		if (reminder.getMinute() != null)
			values.put("minutes", reminder.getMinute());
		if (reminder.getMethod() != null)
			values.put("method", reminder.getMethod());
		return values;
	}

	/**
	 * Same one-by-one pattern as insertReminders; each failure is logged as an error and the loop
	 * continues.
	 */
	private void insertAttendees(Long eventId, List<Attendee> attendee) {
		for (Attendee each : attendee)
			insertAttendee(eventId, each);
	}

	private void insertAttendee(Long eventId, Attendee attendee) {
		try {
			ContentValues values = buildAttendeeValues(eventId, attendee);
			this.contentResolver.insert(attendeesUri, values);
		} catch (Exception ex) {
			LogUtil2.logError(ex);
		}
	}

	/**
	 * event_id comes from the parameter, never from the Attendee model.
	 */
	private ContentValues buildAttendeeValues(Long eventId, Attendee attendee) {
		ContentValues values = toAttendeeValues(attendee);
		values.put("event_id", eventId);
		return values;
	}

	private ContentValues toAttendeeValues(Attendee attendee) {
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(attendee.getAttendeeName()))
			values.put("attendeeName", attendee.getAttendeeName());
		if (!TextUtils.isEmpty(attendee.getAttendeeEmail()))
			values.put("attendeeEmail", attendee.getAttendeeEmail());
		if (attendee.getAttendeeStatus() != null)
			values.put("attendeeStatus", attendee.getAttendeeStatus());
		if (attendee.getAttendeeType() != null)
			values.put("attendeeType", attendee.getAttendeeType());
		if (attendee.getAttendeeRelationship() != null)
			values.put("attendeeRelationship", attendee.getAttendeeRelationship());
		return values;
	}

	/**
	 * Returns the non-deleted event with this id, with children and sid filled in. It returns null
	 * if the event is missing or deleted, or if the query fails.
	 */
	@Override
	public Event findEntry(Long eventId) {
		String eventSelection = "_id = ? AND deleted = ? ";
		String[] selectionArgs = { String.valueOf(eventId), String.valueOf(0) };
		Event event = null;
		Cursor cursor = null;
	
		try {
			cursor = this.contentResolver.query(eventsUri, null, eventSelection, selectionArgs, null);
			event = readEvent(cursor);
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		} finally {
			closeCursor(cursor);
		}
		return event;
	}

	/**
	 * Only the first row is used, which is enough because the selection is on the unique _id.
	 */
	private Event readEvent(Cursor cursor) {
		if ((cursor != null) && (cursor.moveToNext())) {
			Integer columnCount = Integer.valueOf(29);
			Integer[] index = eventColumnIndexes(cursor, columnCount);
			if (index != null) {
				return buildEvent(cursor, index);
			}
		}
		return null;
	}

	/**
	 * Deletes by URI without the sync-adapter parameter. The listing and find queries filter on
	 * deleted = 0, so rows the provider only flags as deleted stay hidden. Failures, including a
	 * null eventId, are logged and swallowed.
	 */
	@Override
	public void deleteEntry(Long eventId) {
		try {
			Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId.longValue());
			if ((this.contentResolver != null) && (deleteUri != null))
				this.contentResolver.delete(deleteUri, null, null);
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		}
	}

	/**
	 * Updates the event row, then handles each child list by its state. A null list leaves the
	 * stored rows alone, an empty list deletes them all, and a non-empty list replaces them.
	 */
	@Override
	public Long updateEntry(Event event) throws Exception {
		// The event must carry a row id; validation errors propagate, while update and child
		// failures are logged and swallowed.
		validate(event);
		ContentValues values = eventToValues(event);
		try {
			Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getRowId().longValue());
			this.contentResolver.update(updateUri, values, null, null);
			List<Reminder> reminders = event.getReminders();
			List<Attendee> attendees = event.getAttendees();
			// For example, reminders of size 2 with attendees null deletes the old reminders,
			// inserts the two new ones, and leaves the attendees untouched.
			if ((reminders != null) && (reminders.size() > 0))
				replaceReminders(event);
			else if ((reminders != null) && (reminders.size() == 0)) {
				deleteReminders(event.getRowId());
			}
			if ((attendees != null) && (attendees.size() > 0))
				replaceAttendees(event);
			else if ((attendees != null) && (attendees.size() == 0))
				deleteAttendees(event.getRowId());
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		}
		// Returns the caller's row id even when the update threw, so the result does not show
		// success.
		return event.getRowId();
	}

	/**
	 * Delete then insert, in that order, so the new reminders are not removed by the delete.
	 */
	private void replaceReminders(Event event) {
		Long eventId = event.getRowId();
		deleteReminders(eventId);
		insertReminders(eventId, event.getReminders());
	}

	/**
	 * The id is turned into text for the selection argument, so for example 42 becomes "42".
	 */
	private void deleteReminders(Long evetId) {
		String where = "event_id = ?";
		String[] selectionArgs = { evetId + "" };
		try {
			this.contentResolver.delete(remindersUri, where, selectionArgs);
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		}
	}

	/**
	 * Same delete-then-insert order as replaceReminders, applied to attendee rows.
	 */
	private void replaceAttendees(Event event) {
		Long eventId = event.getRowId();
		deleteAttendees(eventId);
		insertAttendees(eventId, event.getAttendees());
	}

	/**
	 * Deletes every attendee row of the event; a failure is logged and the insert step in
	 * replaceAttendees still runs.
	 */
	private void deleteAttendees(Long evetId) {
		String where = "event_id = ?";
		String[] selectionArgs = { evetId + "" };
		try {
			this.contentResolver.delete(attendeesUri, where, selectionArgs);
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		}
	}

	/**
	 * Dispatches on the runtime type; any other object, including null, passes without a check.
	 */
	private void validate(Object obj) throws Exception {
		if ((obj instanceof Calendar2))
			validateCalendar(obj);
		else if ((obj instanceof Event))
			validateEvent(obj);
	}

	/**
	 * Checks fields one by one and throws a SyncException naming the first null field; empty
	 * strings pass.
	 */
	private void validateCalendar(Object obj) throws Exception {
		Calendar2 calendar = (Calendar2) obj;

		if (calendar.getAccountName() == null)
			throw new SyncException("accountName is null!");
		if (calendar.getAccountType() == null)
			throw new SyncException("AccountType is null");
		if (calendar.getName() == null)
			throw new SyncException("Name is null");
		if (calendar.getDisplayName() == null)
			throw new SyncException("displayname is null ");
		if (calendar.getCalendarColor() == null)
			throw new SyncException("calendarcolor is null");
		if (calendar.getCalendarAccessLevel() == null)
			throw new SyncException("calendarAccessLevel is null");
		if (calendar.getOwnerAccount() == null)
			throw new SyncException("ownerAccount is null");
	}

	/**
	 * dtstart, eventTimezone and calendarId are always required.
	 */
	private void validateEvent(Object obj) throws Exception {
		Event event = (Event) obj;

		if (event.getDtStart() == null)
			throw new SyncException("dtstart is null");
		if (event.getEventTimezone() == null)
			throw new SyncException("eventTimeZone is null");
		if (event.getCalendarId() == null) {
			throw new SyncException("calendarId is null");
		}
		// An event without a recurrence rule needs dtEnd, and a recurring one needs a duration
		// instead. For example, rrule set with duration null fails even if dtEnd is present.
		if (event.getRRule() == null) {
			if (event.getDtEnd() == null)
				throw new SyncException("dtend is null");
		} else if (event.getDuration() == null)
			throw new SyncException("duration is null");
	}

	/**
	 * Marks the caller as a sync adapter and names the account, with the account type defaulting
	 * to "LOCAL" as in insertEvent.
	 */
	private Uri buildCalendarUri(Uri calendarUri, Calendar2 calendar) {
		String accountType = TextUtils.isEmpty(calendar.getAccountType()) ? "LOCAL" : calendar.getAccountType();
		return calendarUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", calendar.getAccountName())
				.appendQueryParameter("account_type", accountType).build();
	}

	/**
	 * Wraps Build.VERSION.SDK_INT so insertEvent reads the level through one method.
	 */
	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Null-tolerant close; an exception on close is logged instead of replacing the method's own
	 * result.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null)
			try {
				cursor.close();
			} catch (Exception e) {
				LogUtil2.logWarning(e);
			}
	}

	/**
	 * Counts non-deleted events by running the full query and taking the cursor's row count; any
	 * failure gives 0.
	 */
	public int countEvents() {
		String eventSelection = "deleted = 0 ";
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = this.contentResolver.query(eventsUri, null, eventSelection, null, null);
			if (cursor != null)
				count = cursor.getCount();
		} catch (Exception e) {
			LogUtil2.logWarning(e);
		} finally {
			closeCursor(cursor);
		}
		return count;
	}

	/**
	 * Returns one page of non-deleted events ordered by _id, or null on failure.
	 */
	@Override
	public List<Event> listEntriesInRange(int index, int count) {
		String eventSelection = "deleted = 0 ";
		Cursor cursor = null;
		List<Event> results = null;
		// The LIMIT clause is added to the sort order. For example, index 20 and count 10 give
		// "_id limit 20,10", which skips 20 rows and returns up to the next 10.
		String sortOlder = "_id limit " + index + "," + count;
		try {
			cursor = this.contentResolver.query(eventsUri, null, eventSelection, null, sortOlder);
			results = readEvents(cursor);
		} catch (Exception ex) {
			// Only the index and count are logged; the exception itself is dropped.
			LogUtil2.logMessage("读取数据库index=" + index + ", count=" + count + "日历事件失败");
		} finally {
			closeCursor(cursor);
		}
		return results;
	}
}
