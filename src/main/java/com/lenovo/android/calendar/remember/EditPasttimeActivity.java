/*
 * Edits one stored past-time record. It loads the row for the given id from the content provider
 * into the form, lets the user change the date, time, repeat and reminder options, and writes the
 * result through ReminderUtils.savePasttime on a background task. The date and the time of day are
 * kept apart in dateMillis and timeMillis, and save() merges them into startTime before SaveTask
 * reads it. reminderFlags is a bit set that is mirrored by the alarmFlags array used by the
 * reminder-type dialog. When the screen is opened with a notification id, the pending alarm and
 * notification for the loaded event are cancelled first.
 */
package com.lenovo.android.calendar.remember;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.FlaggedDateDialog;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.MultiChoiceDialog;
import com.lenovo.android.calendar.reminder.ReminderUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the callback for both dialogs: FlaggedDateDialog calls onDateSelected and
 * MultiChoiceDialog calls onChoicesConfirmed.
 */
public class EditPasttimeActivity extends Activity implements MultiChoiceDialog.MultiChoiceListener,
        FlaggedDateDialog.FlaggedDateCallback {
    public static final Uri TEST_URI = Uri.parse("content://com.calendar.remember/test");
    private CheckBox repeatCheckBox;
    private LinearLayout repeatDetail;
    private boolean skipDisplayUpdate = false;
    private int year;
    private int month;
    private int day;
    private FlaggedDateDialog datePickerHelper;
    /**
     * Set to 1 only when an accepted date was picked as lunar; it switches updateDateDisplay to
     * lunar text and is passed to savePasttime.
     */
    private int lunarFlag = 0;
    private int ignoreYearFlag = 0;
    /**
     * Only the calendar date of this value is used by save(); the hour and minute come from
     * timeMillis.
     */
    private long dateMillis = 0;
    /**
     * Only the hour and minute of this value are used by save(); the date comes from dateMillis.
     */
    private long timeMillis = 0;
    private int hour;
    private int minute;
    private Context context = null;
    private TextView dateText = null;
    private TextView titleText = null;
    private TextView timeText = null;
    private Spinner reminderTypeSpinner;
    private EditText dayNumText = null;
    private TextView memoText = null;
    private Button saveButton = null;
    private Button backButton = null;
    private CheckBox gregorianCheckBox = null;
    private CheckBox lunarCheckBox = null;
    private long savedId = -1;
    private long startTime;
    /**
     * Starts with only bit 1 set, so the first reminder choice is pre-checked when no row is
     * loaded.
     */
    private int reminderFlags = 1;
    /**
     * Kept at 0 or 1 by the repeat checkbox listener, by the loaded HasAlarm value and by
     * applyAlarmFlags.
     */
    private int repeatFlag = 0;
    private int lunarInputFlag = 0;
    /**
     * Row id taken from the "id" extra, or -1 when that extra is absent; it builds the query URI
     * and is passed to savePasttime.
     */
    private long pasttimeId = -1;
    private MultiChoiceDialog alarmTypeDialog;
    private ProgressDialog progressDialog;
    private Intent intent;
    private boolean hasNotification = false;
    /**
     * Stays null when the query returns no row, which skips the alarm and notification
     * cancellation.
     */
    private Long eventId;
    private boolean[] alarmFlags;
    private int reminderType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.edit_pasttime_layout);
        reminderTypeSpinner = (Spinner) findViewById(R.id.pasttime_remindertype);
        dateText = (TextView) findViewById(R.id.RememberDate);
        timeText = (TextView) findViewById(R.id.RememberTime);

        saveButton = (Button) findViewById(R.id.BtnSave);
        backButton = (Button) findViewById(R.id.BtnBack);

        titleText = (TextView) findViewById(R.id.RememberContent);
        memoText = (TextView) findViewById(R.id.RememberMemo);

        gregorianCheckBox = (CheckBox) findViewById(R.id.checkbox_gregorian);
        lunarCheckBox = (CheckBox) findViewById(R.id.checkbox_lunar);
        dayNumText = (EditText) findViewById(R.id.daynum);

        repeatCheckBox = (CheckBox) findViewById(R.id.cbrepeat);
        repeatDetail = (LinearLayout) findViewById(R.id.repeatdetail);
        // Keeps repeatFlag in step with the checkbox, including the setChecked calls made while
        // the row is loaded.
        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    repeatDetail.setVisibility(View.VISIBLE);
                    repeatFlag = 1;
                } else {
                    repeatDetail.setVisibility(View.GONE);
                    repeatFlag = 0;
                }
            }

        });
        // Defaults the date and time fields to now; they are overwritten only when a row is found.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(c.getTimeInMillis());
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        dateMillis = Calendar.getInstance().getTimeInMillis();

        // The activity needs extras here, because b is used without a null check.
        Bundle b = getIntent().getExtras();
        pasttimeId = b.getLong("id", -1);
        String mTitle = b.getString("title");
        titleText.setText(mTitle);

        // Both values come from the same extra and are 0 when it is missing. A 0 date leaves the
        // date text unset, and a 0 time falls back to 09:00 in updateTimeDisplay.
        dateMillis = b.getLong("add_pasttime_extra_key_create_time");
        timeMillis = b.getLong("add_pasttime_extra_key_create_time");

        Cursor cs = null;
        try {
            // The row URI is the past-time base URI plus "/" and the id, so a missing id queries
            // ".../-1".
            cs = getContentResolver().query(
                    Uri.parse(CalendarContract2.EventUris.APP_EVENT_PASTTIME + "/" + pasttimeId), null, null,
                    null, null);
            // Only the first row is read, and its values replace those taken from the extras.
            if (cs != null && cs.moveToFirst()) {
                eventId = cs.getLong(cs.getColumnIndex("_id"));
                mTitle = cs.getString(cs.getColumnIndex("Title"));
                titleText.setText(mTitle);
                dateMillis = cs.getLong(cs.getColumnIndex("StartDate"));
                // Date and time both start from the stored StartDate, so the time label shows the
                // row's own time.
                timeMillis = dateMillis;
                c.setTimeInMillis(dateMillis);
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
                // Loaded rows are always shown as Gregorian dates until a lunar date is picked
                // again.
                lunarFlag = 0;
                // The int column is turned into text, so a stored 0 appears as "0" rather than an
                // empty field.
                dayNumText.setText("" + cs.getInt(cs.getColumnIndex("org")));
                repeatFlag = cs.getInt(cs.getColumnIndex("HasAlarm"));
                if (repeatFlag == 1) {
                    repeatCheckBox.setChecked(true);
                    repeatDetail.setVisibility(View.VISIBLE);
                } else {
                    repeatCheckBox.setChecked(false);
                    repeatDetail.setVisibility(View.GONE);
                }
                reminderFlags = cs.getInt(cs.getColumnIndex("card_reminders"));

                mTitle = cs.getString(cs.getColumnIndex("Description"));
                memoText.setText(mTitle);
                reminderType = cs.getInt(cs.getColumnIndex("state"));
                reminderTypeSpinner.setSelection(reminderType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        intent = getIntent();
        if (intent.hasExtra("notification_id")) {
            hasNotification = true;
        }

        // Cancels only when opened from a notification and a row was actually loaded.
        if (hasNotification && eventId != null) {
            ReminderUtils.cancelAlarm(this, eventId, "action.start_pasttime_alarm");
            ReminderUtils.cancelNotification(this, eventId, "action.start_pasttime_alarm");
        }

        // Runs after loading so the labels reflect the row, or the extras when no row was found.
        updateDateDisplay();
        updateTimeDisplay();

        // One entry per reminder bit of reminderFlags
        alarmFlags = new boolean[]{
                (reminderFlags & 1) != 0,
                (reminderFlags & 2) != 0,
                (reminderFlags & 4) != 0,
                (reminderFlags & 8) != 0,
                (reminderFlags & 0x10) != 0,
                (reminderFlags & 0x20) != 0,};
        // The date dialog is seeded with year, month and day, where month is the 0-based Calendar
        // month at this point.
        datePickerHelper = new FlaggedDateDialog(this, R.layout.goto_remember_date_picker_dialog, this, year, month,
                day, false, false, 0);
        datePickerHelper.attachTo(dateText);

        timeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens at the hour and minute captured in onCreate; updateTime changes
                // timeMillis but not these fields.
                TimePickerDialog tpd = new TimePickerDialog(context,
                        timeSetListener, hour, minute,
                        DateFormat.is24HourFormat(context));
                tpd.show();
            }

        });

        // The dialog gets the current alarmFlags and reports the confirmed choices back through
        // onChoicesConfirmed.
        alarmTypeDialog = new MultiChoiceDialog(this, R.layout.goto_alarmtype_dialog, R.array.array_birthday_alert,
                alarmFlags, this);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }

        });
    }

    /**
     * Checks the title first and then the day-number field; the save task starts only when both
     * pass.
     */
    private void save() {
        if (TextUtils.isEmpty(titleText.getText().toString())) {
            Toast.makeText(this, getResources().getString(R.string.str_please_input_pasttime_titile),
                    Toast.LENGTH_SHORT).show();

            final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            titleText.startAnimation(shake);
        } else if (isDayNumValid()) {
            // Takes the hour and minute from timeMillis and then moves the calendar to the date in
            // dateMillis. For example, a time of 14:30 and a date value at 08:00 give startTime on
            // that date at 14:30:00.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            calendar.setTimeInMillis(dateMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            // Seconds are cleared, but milliseconds are carried over from dateMillis.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);

            startTime = calendar.getTimeInMillis();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = sdf.format(new Date(startTime));
            Log.e("myDebug", date + "******");

            // The dialog cannot be cancelled, so it stays up until onSaveFinished dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.wait_tip));
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.titlepasttime);
            progressDialog.show();
            new SaveTask(this).execute();
        }
    }

    /**
     * An empty field counts as valid and is saved as 0. Text such as "12a", or a number too large
     * for a long, fails to parse, shakes the field and blocks the save. A negative value such as
     * "-5" parses and is accepted.
     */
    private boolean isDayNumValid() {
        if (TextUtils.isEmpty(dayNumText.getText())) {
            return true;
        }
        try {
            Long.parseLong(dayNumText.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            dayNumText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return false;
        }
    }

    /**
     * Runs the save off the main thread and then closes the activity.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        public SaveTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return saveInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveFinished(result);
        }

        /**
         * Reads the form again at save time. A filled day number is parsed again here and an empty
         * one is sent as 0L.
         */
        protected Boolean saveInBackground(Void... params) {
            String title = titleText.getText().toString();
            String memo = memoText.getText().toString();
            if (reminderTypeSpinner != null) {
                reminderType = reminderTypeSpinner.getSelectedItemPosition();
            }

            if (dayNumText.getText() != null && !TextUtils.isEmpty(dayNumText.getText())) {
                ReminderUtils.savePasttime(context, title, memo, startTime, repeatFlag, pasttimeId, reminderFlags,
                        lunarFlag, Long.parseLong(dayNumText.getText().toString()), reminderType);
            } else {
                ReminderUtils.savePasttime(context, title, memo, startTime, repeatFlag, pasttimeId, reminderFlags,
                        lunarFlag, 0L, reminderType);
            }
            // The result is always true, and onSaveFinished does not look at it.
            return true;
        }

        /**
         * Closes the progress dialog if it is showing, reports completion and finishes the
         * activity.
         */
        protected void onSaveFinished(final Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(EditPasttimeActivity.this, R.string.pasttimefinish, Toast.LENGTH_LONG).show();
            EditPasttimeActivity.this.finish();
        }
    }

    /**
     * Accepts a picked date unless the year is kept and the date lies after today. A rejected date
     * shows a toast and leaves dateMillis, lunarFlag and ignoreYearFlag unchanged.
     */
    @Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth, boolean isLunar, boolean ignoreYear,
                               int flag) {
        skipDisplayUpdate = false;
        if (isLunar) {
            // For a lunar pick, the year, month and day fields get the converted lunar values;
            // these fields are assigned before the future-date check.
            LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
            LunarDate lunar = lunarUtil.solarToLunar(year, monthOfYear, dayOfMonth);
            this.year = lunar.lunarYear;
            this.month = lunar.lunarMonth;
            this.day = lunar.lunarDay;
            lunarInputFlag = 1;
        } else {
            this.year = year;
            // The Gregorian branch stores a 1-based month, unlike the 0-based month set in
            // onCreate.
            this.month = monthOfYear + 1;
            this.day = dayOfMonth;
            lunarInputFlag = 0;
        }

        Calendar calendar = Calendar.getInstance();
        long curYear = calendar.get(Calendar.YEAR);
        long curMonth = calendar.get(Calendar.MONTH);
        long curDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Both sides compare 0-based months, because curMonth also comes from Calendar.MONTH.
        if (ignoreYear == false && ((year > curYear) || (year == curYear && monthOfYear > curMonth)
                || (year == curYear && monthOfYear == curMonth && dayOfMonth > curDay))) {
            Toast.makeText(this, R.string.str_pasttime_wrong_ind, Toast.LENGTH_SHORT).show();
        } else {
            // Only the date changes here; the time of day stays at now, and save() replaces it
            // with the time from timeMillis.
            calendar.set(year, monthOfYear, dayOfMonth);
            lunarFlag = isLunar ? 1 : 0;
            ignoreYearFlag = ignoreYear ? 1 : 0;
            dateMillis = calendar.getTimeInMillis();
            updateDateDisplay();
        }
    }

    /**
     * Rebuilds the date label from dateMillis and the flags. skipDisplayUpdate suppresses any
     * change.
     */
    private void updateDateDisplay() {

        if (dateText != null && !skipDisplayUpdate) {
            Calendar calendar = Calendar.getInstance();
            StringBuffer give = new StringBuffer();
            CharSequence line2;
            if (dateMillis != 0) {
                calendar.setTimeInMillis(dateMillis);
            }
            // Lunar text is produced only for a Chinese-language locale; in other locales give
            // stays empty and the label is cleared.
            if (lunarFlag == 1) {
                if (Locale.getDefault().getLanguage().equals("zh")) {
                    LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
                    // The LunarDate is built from the year, month and day fields, which
                    // onDateSelected filled with lunar values.
                    LunarDate lunar = new LunarDate(year, month, day);
                    if (ignoreYearFlag == 1) {
                        String gMonth = lunarUtil.getLunarMonthString(lunar);
                        String gDay = lunarUtil.getLunarDayString(day);
                        line2 = gMonth + gDay;
                    } else {
                        line2 = lunarUtil.getLunarDateString(lunar);
                    }

                    if (give.length() > 0)
                        give.setLength(0);
                    if (line2 != null) {
                        give.append(line2);
                    }
                }
            } else {
                // When the year is ignored, the Gregorian label leaves the year out but still
                // shows the weekday.
                if (ignoreYearFlag == 1) {
                    line2 = String.format("%s", DateUtils.formatDateTime(context, dateMillis,
                            DateUtils.FORMAT_ABBREV_MONTH
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_NO_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY));
                } else {
                    line2 = String.format("%s", DateUtils.formatDateTime(context, dateMillis,
                            DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY));
                }

                if (give.length() > 0) {
                    give.setLength(0);
                }

                give.append(line2);

            }
            // A 0 dateMillis leaves the existing label text untouched.
            if (dateMillis != 0) {
                dateText.setText(give);
            }
        }
    }

    /**
     * Back first closes an open date or reminder dialog, and leaves the screen only when neither
     * is showing.
     */
    @Override
    public void onBackPressed() {
        if (datePickerHelper.isShowing()) {
            datePickerHelper.setShowing(false);
        } else if (alarmTypeDialog.isShowing()) {
            alarmTypeDialog.setShowing(false);
        } else {
            super.onBackPressed();
        }
    }

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            updateTime(hour, minute);
        }

    };

    /**
     * Keeps the date part of timeMillis and replaces only the hour and minute.
     */
    private void updateTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        timeMillis = calendar.getTimeInMillis();
        updateTimeDisplay();
    }

    /**
     * When timeMillis is 0, it writes 09:00 today back into timeMillis, so a later save uses that
     * time.
     */
    private void updateTimeDisplay() {
        if (timeText != null) {
            Calendar calendar = Calendar.getInstance();
            if (timeMillis != 0) {
                calendar.setTimeInMillis(timeMillis);
            } else {
                // No time stored yet: default to 09:00
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                calendar.set(Calendar.MINUTE, 0);
                timeMillis = calendar.getTimeInMillis();
            }

            String time = DateUtils.formatDateTime(this, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
            timeText.setText(time);
        }
    }

    @Override
    public void onChoicesConfirmed(boolean[] checkedItems) {
        alarmFlags = checkedItems;
        applyAlarmFlags(checkedItems);
    }

    /**
     * Sets or clears one bit per entry, so indexes 0 to 5 must exist. For example,
     * {true,false,true,false,false,false} gives reminderFlags 5 and repeatFlag 1, while all false
     * gives 0 and repeatFlag 0. The repeat checkbox is not updated here.
     */
    private void applyAlarmFlags(boolean[] checked) {
        if (checked[0]) {
            reminderFlags |= 1;
        } else {
            reminderFlags &= ~1;
        }
        if (checked[1]) {
            reminderFlags |= 2;
        } else {
            reminderFlags &= ~2;
        }
        if (checked[2]) {
            reminderFlags |= 4;
        } else {
            reminderFlags &= ~4;
        }
        if (checked[3]) {
            reminderFlags |= 8;
        } else {
            reminderFlags &= ~8;
        }
        if (checked[4]) {
            reminderFlags |= 0x10;
        } else {
            reminderFlags &= ~0x10;
        }
        if (checked[5]) {
            reminderFlags |= 0x20;
        } else {
            reminderFlags &= ~0x20;
        }

        if (reminderFlags == 0) {
            repeatFlag = 0;
        } else {
            repeatFlag = 1;
        }
    }

    /**
     * Refreshes the time label on every resume, including the first one after onCreate.
     */
    @Override
    protected void onResume() {
        updateTimeDisplay();
        super.onResume();
        AnalyticsTracker.getInstance().trackResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().trackPause(this);
    }
}
