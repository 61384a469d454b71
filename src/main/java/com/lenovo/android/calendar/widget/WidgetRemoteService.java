/*
 * Feeds rows to a widget's collection view through the RemoteViewsService mechanism. The factory
 * reads event rows from the static WidgetMultiTaskService.eventModel list and turns each one into
 * a day header or an event item. When the list is null or empty, it returns a single placeholder
 * row instead. Styling comes from theme attributes: onDataSetChanged re-wraps the shared context
 * in the theme named by the entryTheme preference, and getViewAt resolves colors through that
 * context. Because the host calls onDataSetChanged before asking for views, a theme change shows
 * on the next refresh.
 */
package com.lenovo.android.calendar.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.day.DayEventRow;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.reminder.ReminderUtils;

import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetRemoteService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each request gets a new factory, but its context and time zone fields are static, so the
		// newest factory's values are seen by every instance.
		return new WidgetRemoteFactory(getApplicationContext(), intent);
	}
	public static class WidgetRemoteFactory implements RemoteViewsFactory {
		/**
		 * Static, so it is replaced by every constructor call and every onDataSetChanged.
		 */
		private static Context mContext;
		private static String timeZoneId;

		protected WidgetRemoteFactory(Context context, Intent intent) {
			mContext = context;
			timeZoneId = PreferenceUtil.getTimeZone(mContext);
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			Log.i("WidgetRemoteService", "onDataSetChanged() called");
			int themeId = ThemeStyle.getThemeId(mContext,"entryTheme",WidgetDefaults.DEFAULT_THEME);
			// Unwrapping first keeps wrappers from nesting on each refresh: the new
			// ContextThemeWrapper always sits directly on the base context.
			Context base = (mContext instanceof ContextThemeWrapper)
					? ((ContextThemeWrapper) mContext).getBaseContext() : mContext;
			mContext = new ContextThemeWrapper(base, themeId);
			mContext.setTheme(ThemeStyle.getThemeId(mContext,
					"entryTheme", WidgetDefaults.DEFAULT_THEME));
		}

		@Override
		public void onDestroy() {
		}

		@Override
		public RemoteViews getLoadingView() {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.appwidget_loading);
			return rv;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = null;
			// getCount is at least 1, so position 0 passes this check even with no events.
			if (position < 0 || position >= getCount()) {
				Log.i("WidgetRemoteService",
						"position < 0 || position >= getCount(),return");
				return null;
			}
			// Empty or missing model: a no-events row whose click fill-in is built with zero ids
			// and times.
			if (WidgetMultiTaskService.eventModel == null
					|| WidgetMultiTaskService.eventModel.isEmpty()) {
				rv = new RemoteViews(mContext.getPackageName(),
						R.layout.appwidget_no_events);
				Intent intent = WidgetIntents.getEventFillInIntent(mContext, 0L, 0L, 0L, false);
				// Fill-in intents only take effect when merged with a pending-intent template set
				// on the collection view, so each row supplies just its own extras.
				rv.setOnClickFillInIntent(R.id.no_events, intent);
				Log.i("WidgetRemoteService", "mArrayModel.isEmpty(),return");
				return rv;
			}
			Log.i("WidgetRemoteService", "mArrayModel[" + position + "] ="
					+ String.valueOf(WidgetMultiTaskService.eventModel.get(position)));
			DayEventRow rowInfo = WidgetMultiTaskService.eventModel.get(position);
			boolean bAllDay = (rowInfo.allDay != 0);
			// Type 0 rows are day headers; any other type is built as an event item.
			if (rowInfo.type == 0) {
				SharedPreferences mPrefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				String dayHeaderAlignment = mPrefs.getString(
						"dayHeaderAlignment",
						WidgetDefaults.DEFAULT_ALIGNMENT);
				// valueOf throws IllegalArgumentException if the stored string names no
				// AlignmentStyle constant.
				AlignmentStyle style = AlignmentStyle
						.valueOf(dayHeaderAlignment);
				rv = new RemoteViews(mContext.getPackageName(), style.getLayoutId());

				// Set the title for this day
				Time time = new Time(PreferenceUtil.getTimeZone(mContext));
				long throughlyTime = System.currentTimeMillis();
				time.set(throughlyTime);
				
				// Julian day of now, taken with the local offset, so the difference below counts
				// calendar days: row day 2460001 against today 2460000 gives 1, shown as tomorrow.
				int todayJulianDay = Time.getJulianDay(throughlyTime,
						time.gmtoff);
				int julianDay = rowInfo.julianDay - todayJulianDay;
				Log.i("WidgetRemoteService", "ppppppppp rowInfo.julianDay = " + rowInfo.julianDay 
						+ ",todayJulianDay=" + todayJulianDay);
				if (julianDay == 0) {
					rv.setTextViewText(R.id.day_header_title,mContext.getString(R.string.today));
				} else if (julianDay == 1) {
					rv.setTextViewText(R.id.day_header_title,mContext.getString(R.string.tomorrow));
				} else {
					// Later days move the Time to the row's Julian day and format it as
					// abbreviated weekday, month and day, without the year.
					PreferenceUtil.setJulianDay(time, rowInfo.julianDay);
					String dayOfWeek = DateUtils.formatDateTime(mContext, time.toMillis(true),
									DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR
									| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
									| DateUtils.FORMAT_ABBREV_MONTH);
					rv.setTextViewText(R.id.day_header_title, dayOfWeek);
				}

				// Set the colors and padding
				WidgetViewUtils.setTextColorFromAttr(mContext, rv,
						R.id.day_header_title, R.attr.dayHeaderTitle);
				WidgetViewUtils.setBackgroundColorFromAttr(mContext, rv,
						R.id.day_header_separator, R.attr.dayHeaderSeparator);
				// Left padding passes 0 rather than a resource id; WidgetViewUtils turns the
				// failed lookup into 0 pixels.
				WidgetViewUtils.setPadding(mContext, rv,R.id.day_header_title, 0,
						R.dimen.day_header_padding_top,
						R.dimen.day_header_padding_right,
						R.dimen.day_header_padding_bottom);

				// Fill in intent
				Intent intent = WidgetIntents.getDayFillInIntent(mContext,rowInfo.julianDay, bAllDay);
				rv.setOnClickFillInIntent(R.id.day_header, intent);

			} else {
				rv = new RemoteViews(mContext.getPackageName(),R.layout.widget_item);

				Log.i("WidgetRemoteService", rowInfo.julianDay + " " + rowInfo.title);
				setTextWithVisibility(rv, R.id.title, View.VISIBLE,rowInfo.title);
				// Types 8, 9 and 10 show only the title and location; their when line is hidden.
				if (rowInfo.type != 9
						&& rowInfo.type != 8
						&& rowInfo.type != 10) {
					// Type 1 wraps the title in a birthday string, using the lunar variant when
					// lunar is nonzero, with an orange marker and no time line.
					if (rowInfo.type == 1) {
						if (rowInfo.lunar != 0) {
							setTextWithVisibility(rv, R.id.title, View.VISIBLE,
									mContext.getString(
											R.string.name_lunar_birthday_text,
											rowInfo.title));
						} else {
							setTextWithVisibility(rv, R.id.title, View.VISIBLE,
									mContext.getString(
											R.string.name_birthday_text,
											rowInfo.title));

						}
						setImageColor(rv, R.id.event_entry_color,
								android.R.color.holo_orange_light);
						rv.setViewVisibility(R.id.when, View.GONE);
					} else if (rowInfo.type == 2) {
						rv.setViewVisibility(R.id.when, View.GONE);
					} else if (rowInfo.type == 3) {
						// Type 3 shows the day of month through the localized monthly_on_day
						// format string.
						String localizedMonthDay = mContext
								.getString(R.string.monthly_on_day);
						rv.setViewVisibility(R.id.when, View.VISIBLE);
						setTextWithVisibility(rv, R.id.when, View.VISIBLE, String
								.format(localizedMonthDay, rowInfo.dayOfMonth));
					} else if (rowInfo.type == 4) {
						rv.setViewVisibility(R.id.when, View.GONE);
					} else if (rowInfo.type == 5) {
						// Types 5, 12, 13 and 14 are handled identically: alarm date text from
						// ReminderUtils and a green marker.
						String alarmTime = ReminderUtils.formatAlarmDate(mContext,
								rowInfo.alarmType, rowInfo.startMillis);
						setTextWithVisibility(rv, R.id.when, View.VISIBLE,
								alarmTime);
						setImageColor(rv, R.id.event_entry_color,
								android.R.color.holo_green_light);
					} else if (rowInfo.type == 12) {
						String alarmTime = ReminderUtils.formatAlarmDate(mContext,
								rowInfo.alarmType, rowInfo.startMillis);
						setTextWithVisibility(rv, R.id.when, View.VISIBLE,
								alarmTime);
						setImageColor(rv, R.id.event_entry_color,
								android.R.color.holo_green_light);
					} else if (rowInfo.type == 13) {
						String alarmTime = ReminderUtils.formatAlarmDate(mContext,
								rowInfo.alarmType, rowInfo.startMillis);
						setTextWithVisibility(rv, R.id.when, View.VISIBLE,
								alarmTime);
						setImageColor(rv, R.id.event_entry_color,
								android.R.color.holo_green_light);
					} else if (rowInfo.type == 14) {
						String alarmTime = ReminderUtils.formatAlarmDate(mContext,
								rowInfo.alarmType, rowInfo.startMillis);
						setTextWithVisibility(rv, R.id.when, View.VISIBLE,
								alarmTime);
						setImageColor(rv, R.id.event_entry_color,
								android.R.color.holo_green_light);
					} else {
						// Remaining types get a start-to-end range from formatEventWhen and a blue
						// marker; flags 0 is the starting value that all-day rows keep.
						String tmp = formatEventWhen(bAllDay, 0,rowInfo.startMillis,rowInfo.endMillis,rowInfo.timezone);
						setTextWithVisibility(rv, R.id.when, View.VISIBLE,tmp);
						setImageColor(rv, R.id.event_entry_color,android.R.color.holo_blue_light);
					}
				} else {
					rv.setViewVisibility(R.id.when, View.GONE);
				}

				String locationString = rowInfo.location;
				// The where line is hidden when the location is null or empty.
				if (locationString != null && locationString.length() > 0) {
					setTextWithVisibility(rv, R.id.where, View.VISIBLE,
							locationString);
				} else {
					rv.setViewVisibility(R.id.where, View.GONE);
				}

				Intent intent = WidgetIntents.getDayFillInIntent(mContext,
						rowInfo.julianDay, bAllDay);
				rv.setOnClickFillInIntent(R.id.widget_row, intent);

			}
			return rv;
		}

		@Override
		public int getViewTypeCount() {
			// Declares three view types, matching the three kinds of row getViewAt builds:
			// placeholder, day header and event item.
			return 3;
		}

		@Override
		public int getCount() {
			// Returns 1 for an empty model so the placeholder row has a slot; otherwise the list
			// size.
			if (WidgetMultiTaskService.eventModel == null
					|| WidgetMultiTaskService.eventModel.isEmpty()) {
				return 1;
			} else {
				return Math.max(1, WidgetMultiTaskService.eventModel.size());
			}
			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		private void setTextWithVisibility(RemoteViews rv, int id,
				int visibility, String string) {
			// Text is only set when the view becomes visible; otherwise the view keeps whatever
			// text it had.
			rv.setViewVisibility(id, visibility);
			if (visibility == View.VISIBLE) {
				rv.setTextViewText(id, string);
			}
		}

		private void setImageColor(RemoteViews rv, int viewId, int colorId) {
			// Uses a color resource id as the image drawable, so the marker is drawn as a solid
			// block of that color.
			rv.setImageViewResource(viewId, colorId);
		}

		private String formatEventWhen(boolean allDay,int flags, long startTime, long endTime,
				String eventTz) {
			StringBuilder mStringBuilder = new StringBuilder(50);
			Formatter mFormatter = new Formatter(mStringBuilder, Locale.getDefault());

			String localTimezone = PreferenceUtil.getTimeZone(mContext);
			String whenString = null;
			// All-day rows are formatted in UTC with the caller's flags (0 here), giving a
			// date-only range; timed rows replace the flags with FORMAT_SHOW_TIME.
			if (allDay) {
				localTimezone = "UTC";
			} else {
				flags = DateUtils.FORMAT_SHOW_TIME;
			}
			// Follows the device 12/24-hour setting, e.g. 14:00 instead of 2:00 PM.
			if (DateFormat.is24HourFormat(mContext)) {
				flags |= DateUtils.FORMAT_24HOUR;
			}
			// formatDateRange appends into the builder behind mFormatter, so the builder must
			// start empty.
			mStringBuilder.setLength(0);
			whenString = DateUtils.formatDateRange(mContext, mFormatter, startTime,endTime, flags, localTimezone).toString();

			// Show the local timezone if the event is in a different
			// timezone
			if (!allDay && !TextUtils.equals(localTimezone, eventTz)) {
				// The check compares zone id strings, so the same zone under two different ids
				// still gets the suffix.
				Time date =new Time(localTimezone);
				date.set(startTime);
				TimeZone tz = TimeZone.getTimeZone(localTimezone);
				String displayName;
				// TimeZone.getTimeZone returns GMT for ids it does not know, so in that case the
				// raw id string is shown instead of GMT's name.
				if (tz == null || tz.getID().equals("GMT")) {
					displayName = localTimezone;
				} else {
					// The name follows whether daylight saving applies at the event start, e.g. a
					// standard versus a daylight name for the same zone.
					displayName = tz.getDisplayName(date.isDst != 0,TimeZone.LONG);
				}
				whenString += " (" + displayName + ")";
			}
			return whenString;

		}

	}

}
