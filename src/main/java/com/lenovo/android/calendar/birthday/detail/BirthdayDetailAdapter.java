/*
 * Builds the rows below the detail header from one birthday cursor row. setCursor reads the
 * columns once and precomputes the solar, lunar, constellation, zodiac and alarm texts into
 * fields. getCount and getItemViewType then decide the row order from the locale,
 * CmccCountdown.isEnabled(), isLunar and ignoreYear, giving three or four rows. getView inflates a
 * layout per row type and fills it from the cached texts, so setCursor must be called before the
 * list shows any rows.
 */
package com.lenovo.android.calendar.birthday.detail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.common.CmccCountdown;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.BirthdayUtils;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.SolarDateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class BirthdayDetailAdapter extends BaseAdapter {
	private String TAG = "BirthdayDetailListViewAdapter";
	Context context;
	Cursor cursor;
	LayoutInflater inflater;
	
	/**
	 * These row type ids are returned by getItemViewType and switched on in getView.
	 */
	final int TYPE_NOTE = 0;
	final int TYPE_SOLAR = 1;
	final int TYPE_LUNAR = 2;
	final int TYPE_ALARM = 3;
	
	private long birthMillis;
	private boolean hasAlarm, ignoreYear = false;
	int birthYear, birthMonth, birthDay;
	private int isLunar = 0;
	private String solarText, lunarText, constellationText, zodiacText,
			note = "";
	String language;
	
	/**
	 * Reused across setCursor calls; it is emptied before each refill so texts do not pile up.
	 */
	StringBuffer alarmText = new StringBuffer();
	
	public BirthdayDetailAdapter(Context c) {
		context = c;
		language = Locale.getDefault().getLanguage();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Caches the new row's data and tells the list to redraw.
	 */
	public void setCursor(Cursor cur) {
		cursor = cur;
		readCursor();
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Maps a position to a row type. A lunar yearless record gives lunar, alarm and note. A lunar
	 * record with a year, or a solar record with a year in Chinese with CmccCountdown off, gives
	 * solar, lunar, alarm and note. Everything else gives solar, alarm and note.
	 */
	@Override
	public int getItemViewType(int position) {
		// Defaulting to TYPE_LUNAR is what makes the empty "lunar date row" branches return the
		// lunar type.
		int viewId = TYPE_LUNAR;
		if (((TextUtils.equals(language, "zh") && !CmccCountdown.isEnabled()) || isLunar != 0)
				&& (isLunar != 0 || !ignoreYear)) {
			if (isLunar == 1 && ignoreYear) {
				if (position == 0) {
					// lunar date row
				} else if (position == 1) {
					viewId = TYPE_ALARM;
				} else {
					viewId = TYPE_NOTE;
				}
			} else if (position == 0) {
				viewId = TYPE_SOLAR;
			} else if (position == 1) {
				// lunar date row
			} else if (position == 2) {
				viewId = TYPE_ALARM;
			} else {
				viewId = TYPE_NOTE;
			}
		} else {
			if (position == 0) {
				viewId = TYPE_SOLAR;
			} else if (position == 1) {
				viewId = TYPE_ALARM;
			} else {
				viewId = TYPE_NOTE;
			}
		}
		return viewId;
	}

	@Override
	public int getCount() {
		// Four rows when the year is known and either the birthday is lunar or the locale is
		// Chinese with CmccCountdown off; every other case has three rows.
		boolean b = !TextUtils.equals(language, "zh");
		// Matches getItemViewType. For example, a solar record with a year in an English locale
		// returns 3 (solar, alarm, note), and a lunar record with a year returns 4.
		if(((b||CmccCountdown.isEnabled()) && isLunar == 0)||ignoreYear){
			Log.i("DetailCount","b IS TRUE");
			
			return 3;
		}
		Log.i("DetailCount","b IS FALSE");
		return 4;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reads the columns this adapter needs, sets birthMillis, then rebuilds the date and alarm
	 * texts from those fields.
	 */
	private void readCursor() {
		hasAlarm = cursor.getInt(cursor.getColumnIndex("HasAlarm")) == 1;
		ignoreYear = cursor.getInt(cursor.getColumnIndex("ignoreYear")) == 1;
		isLunar = cursor.getInt(cursor.getColumnIndex("IsLunar"));
		note = cursor.getString(cursor.getColumnIndex("note"));

		birthYear = cursor.getInt(cursor.getColumnIndex("year"));
		birthMonth = cursor.getInt(cursor.getColumnIndex("month"));
		birthDay = cursor.getInt(cursor.getColumnIndex("day"));
		
		Calendar calendar = Calendar.getInstance();
		// birthMillis is recomputed for solar dates (the current year stands in when none is
		// stored) and for lunar dates with a year; otherwise it keeps its earlier value.
		if(birthYear != 0 || isLunar == 0){
			if (isLunar == 0) {
				calendar.set(birthYear != 0 ? birthYear : calendar.get(Calendar.YEAR),
						birthMonth - 1, birthDay);
			} else {
				// A lunar date with a year is converted to solar, and sysDate is passed to
				// Calendar.set as year, month and day in that order.
				LunarDate lunarDate = new LunarDate(birthYear, birthMonth, birthDay);
				LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
				int[] sysDate = lunarUtil.lunarToSolar(lunarDate);
				calendar.set(sysDate[0], sysDate[1], sysDate[2]);
			}
			birthMillis = calendar.getTimeInMillis();
		}
		

		Log.i(TAG, "birthMonth" + birthMonth + " birthDay " + birthDay);
		
		updateDateTexts();

		updateAlarmText();
	}

	/**
	 * Fills solarText and lunarText from the stored date. It then fills constellationText from
	 * birthMillis and, when the year is known, zodiacText.
	 */
	private void updateDateTexts() {
		// lunar
		if (isLunar == 1) {
			LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
			LunarDate lunarDate = new LunarDate(birthYear, birthMonth,
					birthDay);
			if (!ignoreYear) {
				lunarText = lunarUtil.getLunarDateText(lunarDate);
				// The solar string is parsed and reformatted in the default locale's date style.
				// If parsing fails, the string from SolarDateUtil stays as is.
				solarText = SolarDateUtil.getSolarDateString(birthYear,
						birthMonth, birthDay);
				Date birthDate = BirthdayUtils.parseBirthDate(solarText);
				if (birthDate != null) {
					StringBuilder output = new StringBuilder(50);
					Formatter formatter = new Formatter(output, Locale.getDefault());
					int flags = DateUtils.FORMAT_SHOW_DATE;

					DateUtils.formatDateRange(context, formatter, birthDate.getTime(),
							birthDate.getTime(), flags);
					solarText = output.toString();
				}
			} else {
				// A yearless lunar date gets only month and day text; solarText is not assigned in
				// this branch.
				String lunarMonth = lunarUtil.getLunarMonthText(lunarDate);
				String lunarDay = lunarUtil.getLunarDayText(birthDay);
				Log.i(TAG, "lunarMonth " + lunarMonth + " lunarDay"
						+ lunarDay);
				lunarText = lunarMonth + lunarDay;
			}
		} else {
			if (ignoreYear) {
				// A yearless solar date is shown as abbreviated month and day without a year.
				solarText = String.format("%s", DateUtils.formatDateTime(context,
						birthMillis,
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
			} else {
				solarText = String.format("%s", DateUtils.formatDateTime(context,
						birthMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
				// The month is passed 0-based here, unlike the 1-based stored value.
				lunarText = SolarDateUtil.getLunarDateString(context,
						birthYear, birthMonth - 1, birthDay);
			}
			Log.i(TAG, "updateBirthday solar " + birthMonth + " " + birthDay
					+ " ");
		}

		// constellation
		BirthdayUtils birthdayUtils = BirthdayUtils.getInstance(context);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(birthMillis);
		// Calendar.MONTH is 0-based, hence the +1: a March date passes 3.
		constellationText = birthdayUtils.getConstellation(
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));

		// Zodiac
		if (!ignoreYear) {
			// A lunar record already holds its lunar year. A solar date is converted first because
			// a January birth before the lunar new year belongs to the previous lunar year.
			if (isLunar == 1) {
				zodiacText = birthdayUtils.getZodiac(birthYear);
			} else {
				final int MIN_BIRTHYEAR = 1910;
				final int MAX_BIRTHYEAR = 2036;
				
				// Outside 1910 to 2036 zodiacText is not assigned here.
				if (birthYear >= MIN_BIRTHYEAR && birthYear <= MAX_BIRTHYEAR) {
					LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
					if (lunarUtil != null) {
						LunarDate lunarBirth = lunarUtil.solarToLunar(birthYear,
								birthMonth - 1, birthDay);
						if (lunarBirth != null) {
							zodiacText = birthdayUtils.getZodiac(lunarBirth.lunarYear);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds alarmText from the birthday_reminders bit flags and the AlertTime time of day, but
	 * only when HasAlarm is 1.
	 */
	private void updateAlarmText() {
		if (hasAlarm) {
			// show remind day
			int reminderValue = cursor.getInt(cursor.getColumnIndex("birthday_reminders"));

			// Bits 1, 2, 4, 8, 0x10 and 0x20 select the same-day, 1-day, 3-day, 1-week, 15-day and
			// 1-month reminders. For example, the value 5 sets day_0 and day_3.
			int day_0 = reminderValue & 1;
			int day_1 = reminderValue & 2;
			int day_3 = reminderValue & 4;
			int day_7 = reminderValue & 8;
			int day_15 = reminderValue & 0x10;
			int day_30 = reminderValue & 0x20;

			long alertTime = cursor.getLong(cursor.getColumnIndex("AlertTime"));

			StringBuffer strBuffer = new StringBuffer();
			if (day_0 == 0 && day_1 == 0 && day_3 == 0 && day_7 == 0 && day_15 == 0 && day_30 == 0) {
				strBuffer.append(context.getString(R.string.no_alert));
			} else {
				if (day_0 != 0) {
					strBuffer.append(context.getString(R.string.str_current_day));
					strBuffer.append("/");
				}

				if (day_1 != 0) {
					strBuffer.append(context.getString(R.string.str_1_day_ahead));
					strBuffer.append("/");
				}
				if (day_3 != 0) {
					strBuffer.append(context.getString(R.string.str_3_days_ahead));
					strBuffer.append("/");
				}
				if (day_7 != 0) {
					strBuffer.append(context.getString(R.string.str_1_week_ahead));
					strBuffer.append("/");
				}
				if (day_15 != 0) {
					strBuffer.append(context.getString(R.string.str_15_days_ahead));
					strBuffer.append("/");
				}
				if (day_30 != 0) {
					strBuffer.append(context.getString(R.string.str_1_month_ahead));
					strBuffer.append("/");
				}

				if (alarmText.length() > 0) {
					alarmText.setLength(0);
				}
				// Every appended label ends with "/", so dropping the last character removes the
				// trailing slash. With value 5 this leaves "<same day>/<3 days>", followed by a
				// space and the formatted alert time.
				String strTrimEnd = strBuffer.substring(0, strBuffer.length() - 1);
				Log.i(TAG, "strTrimEnd " + strTrimEnd);
				alarmText.append(strTrimEnd);
				alarmText.append(" ");
				String strTime = DateUtils.formatDateTime(context, alertTime,
						DateUtils.FORMAT_SHOW_TIME);
				alarmText.append(strTime);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new layout is inflated on every call, and a holder is filled only to reach its views.
		int type = getItemViewType(position);
		NoteHolder n_holder = null;
		BirthdayHolder b_holder = null;
		AlarmHolder a_holder = null;

		switch (type) {
		case TYPE_NOTE: {
			convertView = inflater.inflate(R.layout.birthday_detail_note_item, parent, false);
			n_holder = new NoteHolder();
			 
			n_holder.icon = (ImageView) convertView.findViewById(R.id.type_image);
			n_holder.typeText = (TextView) convertView.findViewById(R.id.type);
			n_holder.dataText = (TextView) convertView.findViewById(R.id.data);
			Log.e("convertView = ", "NULL TYPE_NOTE");
		}
			break;
		case TYPE_SOLAR:
		case TYPE_LUNAR: {
			convertView = inflater.inflate(R.layout.birthday_detail_date_item, parent, false);
			b_holder = new BirthdayHolder();
			b_holder.birthdayText = (TextView) convertView.findViewById(R.id.birthdayStr);
			b_holder.secondaryText = (TextView) convertView.findViewById(R.id.secondaryInfo);
			b_holder.icon = (ImageView) convertView.findViewById(R.id.typeIcon);
			Log.e("convertView = ", "NULL TYPE_BIRTHDAY");
		}
			break;

		case TYPE_ALARM: {
			convertView = inflater.inflate(R.layout.birthday_detail_alarm_item, parent, false);
			a_holder = new AlarmHolder();
			a_holder.icon = (ImageView) convertView.findViewById(R.id.alarmIcon);
			a_holder.timeText = (TextView) convertView.findViewById(R.id.alarmTime);
			Log.e("convertView = ", "NULL TYPE_ALARM");
		}
			break;
		default:
			convertView = null;
			break;
		}

		switch (type) {
		case TYPE_NOTE: {
			n_holder.typeText.setText(context.getString(R.string.str_notes));
			n_holder.dataText.setText(note);
			n_holder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
					R.drawable.info));
		}
			break;
		case TYPE_SOLAR: {
			// The solar icon variant follows the same locale and CmccCountdown test that decides
			// whether a lunar row exists.
			if (TextUtils.equals(language, "zh") && !CmccCountdown.isEnabled()) {
				b_holder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
						R.drawable.solar));
			} else {
				b_holder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
						R.drawable.solar_row));
			}
			
			b_holder.birthdayText.setText(solarText);
			// A null constellation leaves the secondary text as inflated, while an empty one hides
			// it.
			if (constellationText!=null) {
				if (constellationText.isEmpty()) {
					b_holder.secondaryText.setVisibility(View.GONE);
				} else {
					b_holder.secondaryText.setText(constellationText);
				}
			}
		}
			break;
		case TYPE_LUNAR: {
			b_holder.birthdayText.setText(lunarText);
			// A yearless lunar date has no zodiac, so its secondary text is hidden.
			if (ignoreYear) {
				b_holder.secondaryText.setVisibility(View.GONE);
			} else {
				b_holder.secondaryText.setText(zodiacText);
			}
			b_holder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
					R.drawable.lunar));
		}
			break;
		case TYPE_ALARM: {
			// Without an alarm the row shows no_alert instead of the cached alarmText.
			if (!hasAlarm) {
				a_holder.timeText.setText(context.getString(R.string.no_alert));
			} else {
				a_holder.timeText.setText(alarmText);
			}
			a_holder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
					R.drawable.alert));
		}
			break;
		}
		 
		return convertView;
	}
}
