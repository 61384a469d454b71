/*
 * Edits a remembrance entry. onCreate first seeds the date and time from the intent's create-time
 * extra, then overrides them with the stored row found by the "id" extra, filling in the title,
 * memo, solar or lunar flag, alarm switch and alert bitmask. The date picker, time picker and
 * alert dialog write back into shared fields such as selectedDate, selectedTime, calendarType,
 * yearMode, alarmFlags and alarmEnabled, and the update methods redraw the buttons from those
 * fields. Saving merges the time of day from selectedTime with the day from selectedDate into
 * reminderTime. A SaveTask then hands everything to ReminderUtils.saveRemember off the UI thread
 * and closes the activity.
 */
package com.lenovo.android.calendar.remember;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.LunarToggleDatePicker;
import com.lenovo.android.calendar.reminder.ReminderUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditRememberActivity extends Activity implements LunarToggleDatePicker.DateSelectionListener {
    /**
     * Components of the chosen date. When the lunar calendar is active they hold the lunar year,
     * month and day, which updateDateText turns into the lunar label.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private Context context;
    private TextView dateButton;
    private TextView contentEdit;
    private TextView timeButton;
    private TextView alertButton;
    private TextView memoEdit;
    /**
     * Epoch milliseconds whose calendar day becomes the reminder's day at save time; 0 makes
     * updateDateText leave the date label untouched.
     */
    private long selectedDate = 0L;
    /**
     * Only the hour and minute of this value are used at save time; 0 makes updateTimeText fall
     * back to 09:00 today.
     */
    private long selectedTime = 0L;
    private ProgressDialog progressDialog;
    private Button saveButton;
    private Button cancelButton;
    private CheckBox gregorianCalendar;
    private CheckBox lunarCalendar;
    private long rememberEventId = -1L;
    /**
     * Alert bitmask in which bit i matches index i of alertSelection; the default 1 selects only
     * the first choice.
     */
    private int alarmFlags = 1;
    /**
     * 1 when the reminder alarm is on, 0 when off; kept in step with the repeat checkbox by
     * updateRepeatCheck.
     */
    private int alarmEnabled = 1;
    private long reminderTime;
    private CheckBox repeatReminder;
    /**
     * Scratch copy edited by the open alert dialog; alertSelection changes only when OK is
     * pressed, so Cancel drops the edits.
     */
    private boolean[] tempAlertSelection;
    private boolean[] alertSelection;
    public static final Uri testUri;
    private int isLunarInput = 0;
    /**
     * Row id taken from the "id" extra, or -1 when absent; used both for the lookup query and as
     * the id passed to saveRemember.
     */
    private long sourceId = -1;
    private Intent intent;
    /**
     * _id of the row found by the query; stays null when nothing matched, which skips the alarm
     * reschedule below.
     */
    private Long rememberId;
    private boolean fromNotification = false;

    static {
        testUri = Uri.parse("content://com.calendar.remember/test");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.edit_remember_layout);

        dateButton = (TextView) findViewById(R.id.RememberDate);
        timeButton = (TextView) findViewById(R.id.RememberTime);
        alertButton = (TextView) findViewById(R.id.RememberAlertTime);
        saveButton = (Button) findViewById(R.id.BtnSave);
        cancelButton = (Button) findViewById(R.id.BtnBack);
        contentEdit = (TextView) findViewById(R.id.RememberContent);
        memoEdit = (TextView) findViewById(R.id.RememberMemo);
        repeatReminder = (CheckBox) findViewById(R.id.cbrepeat);
        gregorianCalendar = (CheckBox) findViewById(R.id.checkbox_gregorian);
        lunarCalendar = (CheckBox) findViewById(R.id.checkbox_lunar);
        // Current date and time as starting values; the intent extras and the stored row overwrite
        // the date parts below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendar.getTimeInMillis());
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        selectedDate = java.util.Calendar.getInstance().getTimeInMillis();
        // The launching intent must carry extras, because the bundle is read without a null check.
        Bundle bundle = getIntent().getExtras();
        sourceId = bundle.getLong("id", -1);
        String title = bundle.getString("title");
        contentEdit.setText(title);
        // One extra seeds both the date and the time. If the key is missing, getLong returns 0, so
        // the time falls back to 09:00 and the date label stays unset.
        selectedDate = bundle.getLong("add_remember_extra_key_create_time");
        selectedTime = bundle.getLong("add_remember_extra_key_create_time");
        calendar.setTimeInMillis(bundle.getLong("add_remember_extra_key_create_time"));
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
        // The origin fields keep the Gregorian date for the picker, even after year, month and day
        // are switched to lunar values below.
        originYear = calendar.get(Calendar.YEAR);
        originMonth =  calendar.get(Calendar.MONTH);
        originDay = calendar.get(Calendar.DATE);
        calendarType = 0;
        Cursor cs = null;
        try {
            // Only the first row is read. Any exception is printed and the values seeded from the
            // extras stay in effect.
            cs = getContentResolver().query(Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMEMBER + "/" + sourceId), null, null, null, null);
            if (cs != null && cs.moveToFirst()) {
                    rememberId = cs.getLong(cs.getColumnIndex("_id"));
                    String mTitle  = cs.getString(cs.getColumnIndex("Title"));
                    contentEdit.setText(mTitle);
                    Long mStartDate = cs.getLong(cs.getColumnIndex("StartDate"));
                    selectedDate = mStartDate;
                    selectedTime = mStartDate;
                    calendar.setTimeInMillis(mStartDate);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DATE);
                    originYear = calendar.get(Calendar.YEAR);
                    originMonth =  calendar.get(Calendar.MONTH);
                    originDay = calendar.get(Calendar.DATE);
                    int mstate = cs.getInt(cs.getColumnIndex("state"));
                    // The state column is 0 for Gregorian and 1 for lunar. Any other value leaves
                    // calendarType at 0 and the checkboxes as they were.
                    if (mstate == 0) {
                        calendarType = 0;
                        gregorianCalendar.setChecked(true);
                        lunarCalendar.setChecked(false);
                    } else if (mstate == 1) {
                        calendarType = 1;
                        LunarCalendarUtil lcu = LunarCalendarUtil.getInstance(context);
                        // Converts the stored Gregorian date, whose month is Calendar's 0-based
                        // month, into lunar parts for the lunar label.
                        LunarDate mLunarDate = lcu.toLunarDate(year, month, day);
                        year = mLunarDate.lunarYear;
                        month = mLunarDate.lunarMonth;
                        day = mLunarDate.lunarDay;
                        lunarCalendar.setChecked(true);
                        gregorianCalendar.setChecked(false);
                    }
                    // HasAlarm and card_reminders are copied straight into alarmEnabled and
                    // alarmFlags, so the stored bitmask uses the same bit layout as
                    // alertSelection.
                    int mHasAlarm = cs.getInt(cs.getColumnIndex("HasAlarm"));
                    alarmEnabled = mHasAlarm;
                    int reminder = cs.getInt(cs.getColumnIndex("card_reminders"));
                    alarmFlags = reminder;
                    String mDescription = cs.getString(cs.getColumnIndex("Description"));
                    memoEdit.setText(mDescription);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the cursor on both the success and the exception path.
            if (cs != null) {
                cs.close();
            }
        }

        intent = getIntent();
        if (intent.hasExtra("notification_id")) {
            fromNotification = true;
        }
        // When opened from a notification for an existing row, the alarm is cancelled and then
        // started again with the same id and action, which reschedules it.
        if (fromNotification && rememberId != null) {
            ReminderUtils.cancelAlarm(EditRememberActivity.this, rememberId.longValue(),
                                      "action.start_remember_alarm");
            ReminderUtils.startAlarm(EditRememberActivity.this, rememberId.longValue(),
                                     "action.start_remember_alarm");
        }
        // These render from the fields just loaded. They run before alertSelection exists, which
        // is safe because they read only alarmFlags and alarmEnabled.
        updateDateText();
        updateTimeText();
        updateAlarmText();
        updateRepeatCheck();
        updateAlertEnabled();

        // Alert bits: same day, 1 day, 3 days, 1 week, 15 days and 1 month ahead
        tempAlertSelection = new boolean[6];
        // Decodes the bitmask into one boolean per dialog row; for example, alarmFlags 5 (binary
        // 101) gives true, false, true, false, false, false.
        alertSelection = new boolean[] {
            (alarmFlags & 1) != 0,
            (alarmFlags & 2) != 0,
            (alarmFlags & 4) != 0,
            (alarmFlags & 8) != 0,
            (alarmFlags & 0x10) != 0,
            (alarmFlags & 0x20) != 0
        };
        // Both branches open the picker on the Gregorian origin date. Only the boolean argument
        // differs, selecting lunar or solar display.
        if (calendarType == 1) {
            datePickerDialog = new LunarToggleDatePicker(this,
                R.layout.goto_remember_date_picker_dialog, this, originYear, originMonth, originDay,
                true, false);
        } else if (calendarType == 0) {
            datePickerDialog = new LunarToggleDatePicker(this,
                    R.layout.goto_remember_date_picker_dialog, this, originYear, originMonth, originDay,
                    false, false);
        } else {
            datePickerDialog = new LunarToggleDatePicker(this,
                    R.layout.goto_remember_date_picker_dialog, this, year, month, day, false, false);
        }
        datePickerDialog.bindTitleClick(dateButton);

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's 24-hour mode follows the system time format setting.
                TimePickerDialog dialog = new TimePickerDialog(context, timeSetListener,
                        hour, minute, DateFormat.is24HourFormat(context));
                dialog.show();
            }
        });

        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the committed choice into the scratch array so that the dialog opens
                // showing the current selection.
                System.arraycopy(alertSelection, 0, tempAlertSelection, 0, alertSelection.length);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMultiChoiceItems(R.array.array_birthday_alert,
                        tempAlertSelection, alertChoiceListener)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK commits the scratch array, rebuilds the bitmask from it and
                                // then refreshes the label.
                                System.arraycopy(tempAlertSelection, 0, alertSelection, 0,
                                        tempAlertSelection.length);
                                applyAlarmSelection(alertSelection);
                                updateAlarmText();
                            }
                        }).show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRemember();
            }
        });

        repeatReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                repeatReminder.setChecked(isChecked);
                alertButton.setEnabled(isChecked);
                // Turning the alarm on with an empty mask defaults it to 3, meaning the same day
                // plus one day ahead, so an enabled alarm never shows no alert.
                alarmEnabled = isChecked ? 1 : 0;
                if (alarmEnabled == 1 && alarmFlags == 0) {
                    alarmFlags = 3;
                }
                updateAlertEnabled();
                updateAlarmText();
            }
        });
    }

    private void saveRemember() {
        // An empty title only shows a short toast (duration 0 is Toast.LENGTH_SHORT) and shakes
        // the field; nothing is saved.
        if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            Toast.makeText(this, this.getResources().getString(R.string.str_please_input_remember_titile), 0).show();
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            contentEdit.startAnimation(shake);
        } else {
            // Takes the hour and minute from selectedTime and the day from selectedDate. If
            // selectedTime reads 14:30 and selectedDate falls on the 5th, reminderTime is the 5th
            // at 14:30:00. Milliseconds are not cleared and keep selectedDate's value.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(selectedTime);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            calendar.setTimeInMillis(selectedDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            // Writes back the year, month and day just read, so the day from selectedDate is
            // unchanged.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            reminderTime = calendar.getTimeInMillis();
            // The formatted string is used only for the log line.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = sdf.format(new Date(reminderTime));
            Log.e("myDebug" , date+"******");
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.wait_tip));
            // Not cancelable, so the user waits until SaveTask dismisses it in onSaveFinished.
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.add_remember);
            progressDialog.show();
            new SaveTask(this).execute();
        }
    }

    private int calendarType = 0;
    private int yearMode = 0;
    private LunarToggleDatePicker datePickerDialog;
    private int originYear;
    private int originMonth;
    private int originDay;
    /**
     * Writes only into the scratch array; alertSelection and alarmFlags change only through the OK
     * button.
     */
    private DialogInterface.OnMultiChoiceClickListener alertChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            tempAlertSelection[which] = isChecked;
        }
    };

    @Override
    public void onDateSelected(final int year, final int monthOfYear,
            final int dayOfMonth, boolean isLunar, boolean ignoreYear) {
        // Clears the flag so that the updateDateText call at the end is not suppressed.
        updatingDisplay = false;
        // For a lunar pick, the picker's values go through toLunarDate in the same way the stored
        // date does in onCreate, so year, month and day end up as lunar parts.
        if (isLunar) {
            LunarCalendarUtil lcu = LunarCalendarUtil.getInstance(context);
            LunarDate lunarDate = lcu.toLunarDate(year, monthOfYear, dayOfMonth);
            this.year = lunarDate.lunarYear;
            this.month = lunarDate.lunarMonth;
            this.day = lunarDate.lunarDay;
            lunarCalendar.setChecked(true);
            gregorianCalendar.setChecked(false);
            isLunarInput = 1;
        } else {
            this.year = year;
            this.month = monthOfYear + 1;
            this.day = dayOfMonth;
            lunarCalendar.setChecked(false);
            gregorianCalendar.setChecked(true);
            isLunarInput = 0;
        }
        // The Calendar starts at the current moment, so selectedDate carries the current clock
        // time. saveRemember discards that time in favour of selectedTime.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        calendarType = isLunar ? 1 : 0;
        // ignoreYear sets yearMode to 1, which drops the year from the date label in both the
        // lunar and the solar format.
        yearMode = (ignoreYear) ? 1 : 0;
        selectedDate = calendar.getTimeInMillis();
        updateDateText();
    }

    private boolean updatingDisplay = false;
    private void updateDateText() {
        // Returns early if the view is not bound yet or the display update is suppressed.
        if (dateButton == null || updatingDisplay) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // With selectedDate at 0 the calendar stays at the current time. The label is still not
        // written, because the final setText also requires a nonzero selectedDate.
        if (selectedDate != 0L) {
            calendar.setTimeInMillis(selectedDate);
        }
        StringBuffer dateInfo = new StringBuffer();
        if (this.calendarType == 1) {
            // Lunar text is built only for the Chinese locale. In other locales dateInfo stays
            // empty and the label is cleared.
            if (Locale.getDefault().getLanguage().equals("zh")) {
                LunarCalendarUtil lcu = LunarCalendarUtil.getInstance(context);
                LunarDate lunarDate = new LunarDate(year, month, day);
                String lunarStr;
                // yearMode 0 shows the full lunar date; otherwise only the lunar month text
                // followed by the day text.
                if (yearMode == 0) {
                    lunarStr = lcu.getLunarDateText(lunarDate);
                } else {
                    String lunarMonth = lcu.getLunarMonthText(lunarDate);
                    String lunarDay = lcu.getLunarDayText(day);
                    lunarStr = lunarMonth + lunarDay;
                }
                if (dateInfo.length() > 0) {
                    dateInfo.setLength(0);
                }
                if (lunarStr != null) {
                    dateInfo.append(lunarStr);
                }
            }
        } else {
            String solarStr;
            // yearMode 1 gives an abbreviated month, the day and the weekday with no year;
            // otherwise the year is shown as well.
            if (yearMode == 1) {
                solarStr = String.format("%s", DateUtils.formatDateTime(context, selectedDate,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
            } else {
                solarStr = String.format("%s", DateUtils.formatDateTime(context, selectedDate,
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
            }
            if (dateInfo.length() > 0) {
                dateInfo.setLength(0);
            }
            dateInfo.append(solarStr);
        }
        if (selectedDate != 0L) {
            dateButton.setText(dateInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // An open date picker takes the back press and is hidden instead of the activity
        // finishing.
        if (datePickerDialog.isShown()) {
            datePickerDialog.hide(false);
        } else {
            super.onBackPressed();
        }
    }

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTime(hourOfDay, minute);
        }
    };

    /**
     * Keeps the day stored in selectedTime and replaces only the hour and minute. Seconds are left
     * alone here and zeroed by saveRemember.
     */
    private void setTime(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedTime);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        selectedTime = calendar.getTimeInMillis();
        updateTimeText();
    }

    private void updateTimeText() {
        if (timeButton == null) {
            return;
        }
        // With selectedTime at 0, the time defaults to 09:00 today and is written back, so later
        // setTime and saveRemember calls start from that value.
        Calendar calendar = Calendar.getInstance();
        if (selectedTime != 0L) {
            calendar.setTimeInMillis(selectedTime);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            selectedTime = calendar.getTimeInMillis();
        }
        String timeStr = DateUtils.formatDateTime(this,
                calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
        timeButton.setText(timeStr);
    }

    /**
     * Each index sets or clears its own bit; for example, selection false, true, false, true,
     * false, false leaves alarmFlags at 2 | 8 = 10. alarmEnabled then follows whether any bit
     * remains.
     */
    private void applyAlarmSelection(boolean[] selection) {
        if (selection[0]) {
            alarmFlags |= 1;
        } else {
            alarmFlags &= ~1;
        }
        if (selection[1]) {
            alarmFlags |= 2;
        } else {
            alarmFlags &= ~2;
        }
        if (selection[2]) {
            alarmFlags |= 4;
        } else {
            alarmFlags &= ~4;
        }
        if (selection[3]) {
            alarmFlags |= 8;
        } else {
            alarmFlags &= ~8;
        }
        if (selection[4]) {
            alarmFlags |= 0x10;
        } else {
            alarmFlags &= ~0x10;
        }
        if (selection[5]) {
            alarmFlags |= 0x20;
        } else {
            alarmFlags &= ~0x20;
        }
        if (alarmFlags == 0) {
            alarmEnabled = 0;
        } else {
            alarmEnabled = 1;
        }
        // If the checkbox state changes, its listener fires and redoes the alert button enablement
        // and label.
        updateRepeatCheck();
    }

    /**
     * Joins the label of each set bit with "/" in bit order, drops the trailing "/" and appends a
     * space. For example, flags 3 show the same-day label, a slash, the one-day-ahead label and a
     * space.
     */
    private void updateAlarmText() {
        if (alertButton == null) {
            return;
        }
        if (alarmEnabled == 1) {
            StringBuffer alertStr = new StringBuffer();
            StringBuffer reminderStr = new StringBuffer();
            if ((alarmFlags & 1) != 0) {
                alertStr.append(getString(R.string.str_current_day));
                alertStr.append("/");
            }
            if ((alarmFlags & 2) != 0) {
                alertStr.append(getString(R.string.str_1_day_ahead));
                alertStr.append("/");
            }
            if ((alarmFlags & 4) != 0) {
                alertStr.append(getString(R.string.str_3_days_ahead));
                alertStr.append("/");
            }
            if ((alarmFlags & 8) != 0) {
                alertStr.append(getString(R.string.str_1_week_ahead));
                alertStr.append("/");
            }
            if ((alarmFlags & 0x10) != 0) {
                alertStr.append(getString(R.string.str_15_days_ahead));
                alertStr.append("/");
            }
            if ((alarmFlags & 0x20) != 0) {
                alertStr.append(getString(R.string.str_1_month_ahead));
                alertStr.append("/");
            }
            // An enabled alarm with an empty mask shows the no-alert text and forces alarmEnabled
            // to 0.
            if (alarmFlags != 0) {
                String str = alertStr.substring(0, alertStr.length() - 1);
                reminderStr.append(str);
                reminderStr.append(" ");
                alertButton.setText(reminderStr);
            } else {
                alertButton.setText(getString(R.string.no_alert));
                alarmEnabled = 0;
            }
        } else {
            alertButton.setText(getString(R.string.no_alert));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().trackPause(this);
    }

    @Override
    protected void onResume() {
        // Redraws from the current fields each time the activity returns to the foreground, before
        // the analytics resume call.
        updateTimeText();
        updateAlarmText();
        updateRepeatCheck();
        updateAlertEnabled();
        super.onResume();
        AnalyticsTracker.getInstance().trackResume(this);
    }

    private void updateRepeatCheck() {
        if (repeatReminder != null) {
            repeatReminder.setChecked(alarmEnabled == 1);
        }
    }

    private void updateAlertEnabled() {
        // Unlike the other update methods there is no null check, so this must run after
        // alertButton is bound in onCreate.
        if (alarmEnabled == 1) {
            alertButton.setEnabled(true);
        } else {
            alertButton.setEnabled(false);
        }
    }

    /**
     * Runs the save off the UI thread, reading the outer activity's views and fields, and closes
     * the activity once the save has run.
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
         * Returns true once saveRemember has returned. onSaveFinished does not look at the value.
         */
        protected Boolean saveInBackground(Void... params) {
            String title = contentEdit.getText().toString();
            String description = memoEdit.getText().toString();
            Log.e("myDebug", alarmFlags+"********");
            // reminderTime must already be set by saveRemember before this task starts;
            // calendarType tells the store whether the entry is solar or lunar.
            ReminderUtils.saveRemember(this.context, title, description,
                    reminderTime, alarmEnabled, sourceId, alarmFlags, calendarType);
            return true;
        }

        /**
         * Dismisses the progress dialog only if it is still showing, then confirms with a long
         * toast and closes the editor.
         */
        protected void onSaveFinished(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(EditRememberActivity.this, R.string.rememberfinish, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }
}
