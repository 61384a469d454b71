/*
 * Edits a stored countdown event. onCreate loads the row named by the "id" extra from the
 * countdown content provider into fields and labels, and the picker dialogs and callbacks then
 * rewrite those fields. The date is kept in dateMillis and the time of day in timeMillis.
 * saveCountdown merges the two into alarmTimeMillis, and SaveCountdownTask passes that value, with
 * the title, memo, alertFlags, alertEnabled and isLunar, to ReminderUtils.saveCountdown off the
 * main thread before the activity closes. Reminder choices are held both as a six-entry boolean
 * array and as the alertFlags bit mask; alertEnabled ties that mask to the repeat check box and to
 * whether the alert and time labels can be clicked.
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

public class EditCountdownActivity extends Activity implements MultiChoiceDialog.MultiChoiceListener, FlaggedDateDialog.FlaggedDateCallback {
    public static final Uri REMEMBER_URI = Uri.parse("content://com.calendar.remember/test");
    /**
     * Entry i mirrors bit 1 << i of alertFlags, so it has six entries; it is rebuilt from the mask
     * in onCreate and written back through applyAlertFlags.
     */
    private boolean[] alertChoices;//闹钟选项
    /**
     * When true, refreshDateLabel leaves the date label untouched; onDateSelected clears it.
     */
    private boolean labelsLocked = false;
    /**
     * 1 when the event is kept as a lunar date, else 0; refreshDateLabel and the save call read
     * it.
     */
    private int isLunar = 0;//农历
    private FlaggedDateDialog datePickerDialog;
    /**
     * In lunar mode these hold the converted lunar date that refreshDateLabel formats; in
     * Gregorian mode the label is built from dateMillis instead.
     */
    private int year;
    private int month;
    private int day;
    private int hourOfDay;
    private int minuteOfHour;
    /**
     * 1 when the picker asked for the year to be hidden; refreshDateLabel then formats the date
     * without it.
     */
    private int ignoreYear = 0;
    /**
     * Only the year, month and day of dateMillis count at save time, and only the hour and minute
     * of timeMillis; zero means unset to the label methods.
     */
    private long dateMillis = 0;
    private long timeMillis = 0;

    private Context context = null;
    private TextView dateView = null;
    private TextView titleView = null;
    private TextView timeView = null;
    private TextView alertView = null;
    private TextView memoView = null;
    private Button saveButton = null;
    private Button backButton = null;
    private CheckBox gregorianCheckBox = null;
    private CheckBox lunarCheckBox = null;
    /**
     * Stays null when no row matched rowId, which also stops the alarm and notification from being
     * cancelled.
     */
    private Long countdownId;
    private ProgressDialog progressDialog;
    private long pendingId = -1;
    /**
     * Filled by saveCountdown just before the task starts, so the task always reads the value for
     * the current form.
     */
    private long alarmTimeMillis;//设置的闹钟时间
    /**
     * Bit mask: 0x001 through 0x020 match the six reminder choices in index order; the default of
     * 1 selects only the first.
     */
    private int alertFlags = 1;//闹钟类型flag
    private int alertEnabled = 1;//闹钟开关 0：关闭,1:开启
    /**
     * Scratch copy edited by the reminder dialog, so pressing Cancel leaves alertChoices
     * unchanged.
     */
    private boolean[] tempAlertChoices;//临时闹钟选项
    private CheckBox repeatCheckBox = null;
    private Intent extrasIntent;
    private int lunarFlag = 0;//切换农历,重新编辑
    /**
     * The event row id, used both for the provider query and as the row to overwrite on save; -1
     * when the extra is missing.
     */
    private long rowId = -1;//记录进入编辑页面的事件rowId
    private boolean hasNotificationId = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.edit_countdown_layout);
        dateView = (TextView) findViewById(R.id.RememberDate);
        timeView = (TextView) findViewById(R.id.RememberTime);
        alertView = (TextView) findViewById(R.id.RememberAlertTime);
        saveButton = (Button) findViewById(R.id.BtnSave);
        backButton = (Button) findViewById(R.id.BtnBack);
        titleView = (TextView) findViewById(R.id.RememberContent);
        memoView = (TextView) findViewById(R.id.RememberMemo);
        repeatCheckBox = (CheckBox) findViewById(R.id.cbrepeat);
        gregorianCheckBox = (CheckBox) findViewById(R.id.checkbox_gregorian);
        lunarCheckBox = (CheckBox) findViewById(R.id.checkbox_lunar);
        // Starts from the current clock, so with no matching row the pickers open at today and
        // now.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(c.getTimeInMillis());
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        minuteOfHour = c.get(Calendar.MINUTE);

        dateMillis = Calendar.getInstance().getTimeInMillis();
        Bundle extras = getIntent().getExtras();


        // The creation-time extra below seeds both millisecond fields so the labels have a value
        // even when the query finds nothing.
        rowId = extras.getLong("id", -1);
        String rowTitle = extras.getString("title");
        titleView.setText(rowTitle);

        dateMillis = extras.getLong("add_countdown_extra_key_create_time");
        timeMillis = extras.getLong("add_countdown_extra_key_create_time");

        Cursor cursor = null;
        try {
            // The row is addressed by appending rowId to the countdown URI; moveToFirst reads only
            // the first matching row.
            cursor = getContentResolver().query(Uri.parse(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN + "/" + rowId), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                countdownId = cursor.getLong(cursor.getColumnIndex("_id"));
                String title = cursor.getString(cursor.getColumnIndex("Title"));
                titleView.setText(title);
                long date = cursor.getLong(cursor.getColumnIndex("StartDate"));
                dateMillis = date;
                timeMillis = date;
                // The calendar fields come back with a 0-based month, which is also what
                // solarToLunar receives below.
                c.setTimeInMillis(date);
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);

                int state = cursor.getInt(cursor
                        .getColumnIndex("state"));

                // state 0 keeps the Gregorian date; state 1 converts it, so year, month and day
                // then hold lunar values; any other value keeps the earlier isLunar.
                if (state == 0) {//阳历
                    isLunar = 0;

                } else if (state == 1) {//农历
                    isLunar = 1;
                    LunarCalendarUtil mLunarCalendarUtil = LunarCalendarUtil.getInstance(context);
                    LunarDate lunarDate = mLunarCalendarUtil.solarToLunar(year, month, day);
                    year = lunarDate.lunarYear;
                    month = lunarDate.lunarMonth;
                    day = lunarDate.lunarDay;

                }
                // HasAlarm is taken as the on/off value directly, and card_reminders as the raw
                // alertFlags mask.
                int hasAlarm = cursor.getInt(cursor.getColumnIndex("HasAlarm"));
                alertEnabled = hasAlarm;
                int reminder = cursor.getInt(cursor.getColumnIndex("card_reminders"));
                alertFlags = reminder;
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                memoView.setText(description);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Opened from a fired reminder, the pending alarm and its notification for this countdown
        // are cleared at once.
        extrasIntent = getIntent();
        if (extrasIntent.hasExtra("notification_id")) {
            hasNotificationId = true;
        }
        //取消提醒，清除通知
        if (hasNotificationId && countdownId != null) {
            ReminderUtils.cancelAlarm(this, countdownId, "action.start_countdown_alarm");//取消闹钟
            ReminderUtils.cancelNotification(this, countdownId, "action.start_countdown_alarm");//清除通知
        }

        // These need alertEnabled and alertFlags from the row, which is why they run after the
        // query.
        refreshDateLabel();
        refreshTimeLabel();
        refreshAlertLabel();
        syncRepeatCheckBox();
        updateAlertViews();

        //初始化临时闹钟选项
        tempAlertChoices = new boolean[6];
        // Example: alertFlags 5 (0x001 | 0x004) gives {true, false, true, false, false, false}.
        alertChoices = new boolean[]{
                (alertFlags & 0x001) != 0,
                (alertFlags & 0x002) != 0,
                (alertFlags & 0x004) != 0,
                (alertFlags & 0x008) != 0,
                (alertFlags & 0x010) != 0,
                (alertFlags & 0x020) != 0,
        };

        // Seeded with the Gregorian date in c; a lunar row opens in lunar mode.
        datePickerDialog = new FlaggedDateDialog(this,
                R.layout.goto_remember_date_picker_dialog, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), isLunar == 1, false, 0);
        // The dialog reports back through onDateSelected, since this activity is its callback.
        datePickerDialog.attachTo(dateView);

        timeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens at hourOfDay and minuteOfHour, which onCreate took from the current clock;
                // the result arrives in timeSetListener.
                TimePickerDialog tpd = new TimePickerDialog(context, timeSetListener, hourOfDay, minuteOfHour, DateFormat.is24HourFormat(context));
                tpd.show();
            }
        });

        alertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the committed choices so the dialog starts from them and edits only the
                // scratch array.
                System.arraycopy(alertChoices, 0, tempAlertChoices, 0, alertChoices.length);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMultiChoiceItems(R.array.array_birthday_alert,
                        tempAlertChoices, alertChoiceListener).setNegativeButton(
                        android.R.string.cancel, null).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK commits: the scratch choices are copied back, turned
                                // into the bit mask and shown.
                                System.arraycopy(tempAlertChoices, 0, alertChoices, 0, tempAlertChoices.length);
                                applyAlertFlags(alertChoices);
                                refreshAlertLabel();
                            }
                        }).show();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCountdown();
            }
        });

        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the box on or off switches reminders as a whole and enables or disables
                // the reminder label.
                repeatCheckBox.setChecked(isChecked);
                alertView.setEnabled(isChecked);
                alertEnabled = isChecked ? 1 : 0;
                // With no reminder kind chosen, switching on falls back to mask 3, that is 0x001 |
                // 0x002, so the label shows the current-day and one-day-ahead reminders.
                if (alertEnabled == 1 && alertFlags == 0) {
                    alertFlags = 3;
                }
                updateAlertViews();
                refreshAlertLabel();
            }
        });

    }


    /**
     * Runs the provider write off the main thread; the progress dialog shown by saveCountdown
     * stays up until onPostExecute.
     */
    private class SaveCountdownTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        public SaveCountdownTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doSave(params);
        }

        /**
         * Reads the title and memo text at run time and hands every form value to
         * ReminderUtils.saveCountdown, which writes the row given by rowId.
         */
        protected Boolean doSave(Void... params) {
            String title = titleView.getText().toString();
            String description = memoView.getText().toString();
            Log.e("myDebug", alertFlags + "********");
            ReminderUtils.saveCountdown(context, title, description, alarmTimeMillis, alertEnabled, rowId, alertFlags, isLunar);
            // The result is always true, so onSaveFinished always shows the finished toast and
            // closes the screen.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            onSaveFinished(result);
        }

        protected void onSaveFinished(final Boolean result) {
            // Dismisses the dialog from saveCountdown, then closes the activity so the user
            // returns to the caller.
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(EditCountdownActivity.this, R.string.countdownfinish, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void saveCountdown() {

        // An empty title stops the save: a toast asks for one and the title field shakes.
        if (TextUtils.isEmpty(titleView.getText().toString())) {
            Toast.makeText(this,
                    getResources().getString(R.string.str_please_input_countdown_titile), Toast.LENGTH_SHORT).show();
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            titleView.startAnimation(shake);
        } else {
            // Joins the hour and minute of timeMillis with the calendar date of dateMillis.
            // Example: a time part of 09:30 on any day and a date part of day D give D at
            // 09:30:00.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            calendar.setTimeInMillis(dateMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            // Seconds are zeroed; the millisecond field stays as it was in dateMillis.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            alarmTimeMillis = calendar.getTimeInMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sd = sdf.format(new Date(alarmTimeMillis));
            Log.e("myDebug", sd + "******");

            // Non-cancelable, so the user cannot edit the form while the task reads it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.wait_tip));
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.titlecountdown);
            progressDialog.show();

            SaveCountdownTask task = new SaveCountdownTask(this);
            task.execute();


        }
    }

    // 更新日期标签
    private void refreshDateLabel() {
        // dateMillis of zero means no date was set: the text is built, but the label keeps its old
        // text.
        if (dateView != null && !labelsLocked) {
            // 获取当前时间
            Calendar c = Calendar.getInstance();
            if (dateMillis != 0) {
                c.setTimeInMillis(dateMillis);
            }
            StringBuffer dateBuffer = new StringBuffer();

            // 综合农历和格式化日期的值
            if (isLunar == 1) {
                // Lunar text is produced only for a Chinese-language locale; in any other locale
                // the buffer stays empty and the label is blanked.
                if (Locale.getDefault().getLanguage().equals("zh")) {
                    LunarCalendarUtil mLunarCalendarUtil = LunarCalendarUtil.getInstance(context);
                    LunarDate mDate = new LunarDate(year, month, day);
                    String dateStr;
                    // With the year shown, the whole lunar date is formatted; with it hidden, only
                    // the lunar month and day strings are joined.
                    if (ignoreYear == 0) {
                        dateStr = mLunarCalendarUtil.formatLunarDate(mDate);
                    } else {
                        String sYear = mLunarCalendarUtil.formatLunarMonth(mDate);
                        String sDate = mLunarCalendarUtil.formatLunarDay(day);
                        dateStr = sYear + sDate;
                    }
                    if (dateBuffer.length() > 0) {
                        dateBuffer.setLength(0);
                    }
                    if (dateStr != null) {
                        dateBuffer.append(dateStr);
                    }
                }
            } else {
                String s;
                // Hiding the year also switches to abbreviating only the month, where the full
                // form abbreviates all fields.
                if (ignoreYear == 1) {
                    s = String.format("%s", DateUtils.formatDateTime(context, dateMillis,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                                    | DateUtils.FORMAT_ABBREV_MONTH));
                } else {
                    s = String.format("%s", DateUtils.formatDateTime(context, dateMillis,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                                    | DateUtils.FORMAT_ABBREV_ALL));
                }
                if (dateBuffer.length() > 0) {
                    dateBuffer.setLength(0);
                }
                dateBuffer.append(s);
            }
            if (dateMillis != 0) {
                dateView.setText(dateBuffer);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the date picker is shown, Back only hides it instead of closing the activity.
        if (datePickerDialog.isPickerShowing()) {
            datePickerDialog.setPickerShowing(false);
        } else {
            super.onBackPressed();
        }
    }

    // 通用信号回调
    @Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth, boolean isLunar,
                  boolean ignoreYear, int flag) {
        labelsLocked = false;
        // The dialog passes Gregorian values, so lunar mode converts them with solarToLunar;
        // Gregorian mode stores the month as monthOfYear + 1.
        if (isLunar) {
            LunarCalendarUtil mLunarCalendarUtil = LunarCalendarUtil.getInstance(context);
            LunarDate lunarDate = mLunarCalendarUtil.solarToLunar(year, monthOfYear, dayOfMonth);
            this.year = lunarDate.lunarYear;
            this.month = lunarDate.lunarMonth;
            this.day = lunarDate.lunarDay;
            lunarFlag = 1;
        } else {
            this.year = year;
            this.month = monthOfYear + 1;
            this.day = dayOfMonth;
            lunarFlag = 0;
        }
        final Calendar calendar = Calendar.getInstance();
        final long curYear = calendar.get(Calendar.YEAR);
        final long curMonth = calendar.get(Calendar.MONTH);
        final long curDay = calendar.get(Calendar.DATE);
        // With the year kept, a date before today is refused with a toast and dateMillis stays as
        // it was. Example: if today is the 10th, the 9th of this month is refused and the 10th
        // itself is accepted, because the tests are strictly less-than.
        if (!ignoreYear && ((year < curYear) || ((year == curYear) && (monthOfYear < curMonth)) || ((year == curYear) && (monthOfYear == curMonth) && (dayOfMonth < curDay)))) {
            Toast.makeText(this, R.string.str_countdown_wrong_ind, Toast.LENGTH_SHORT).show();
        } else {
            // Only year, month and day are set, so the current time of day stays in dateMillis;
            // saveCountdown takes the time from timeMillis anyway.
            calendar.set(year, monthOfYear, dayOfMonth);

            this.isLunar = isLunar ? 1 : 0;
            this.ignoreYear = ignoreYear ? 1 : 0;
            this.dateMillis = calendar.getTimeInMillis();
            refreshDateLabel();
        }
    }

    private DialogInterface.OnMultiChoiceClickListener alertChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Index which follows the order of R.array.array_birthday_alert, which lines up with
            // the bits in applyAlertFlags.
            tempAlertChoices[which] = isChecked;
        }
    };

    //TimePicker 监听
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTime(hourOfDay, minute);
        }
    };

    /**
     * Replaces only the hour and minute of timeMillis; its date, seconds and milliseconds stay.
     */
    private void setTime(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        timeMillis = calendar.getTimeInMillis();
        refreshTimeLabel();
    }

    private void refreshTimeLabel() {
        if (timeView != null) {
            Calendar calendar = Calendar.getInstance();
            // With no time set yet, 09:00 today is used and stored, so a later save uses it too.
            if (timeMillis != 0) {
                calendar.setTimeInMillis(timeMillis);
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                calendar.set(Calendar.MINUTE, 0);
                timeMillis = calendar.getTimeInMillis();
            }
            String timeString = DateUtils.formatDateTime(this, calendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME);
            timeView.setText(timeString);
        }
    }

    /**
     * MultiChoiceListener 闹钟类型选择回调监听
     */
    @Override
    public void onChoicesConfirmed(boolean[] choices) {
        // Keeps the caller's array itself, so any later change to that array shows up here; it
        // must have at least six entries.
        alertChoices = choices;
        applyAlertFlags(alertChoices);
        refreshAlertLabel();
    }

    /**
     * 根据选项标记闹钟类型
     *
     * @param choices
     */
    private void applyAlertFlags(boolean[] choices) {
        // Each index i sets or clears bit 1 << i, leaving other bits alone. Example: {true, false,
        // true, false, false, false} gives 0x005, that is 5.
        if (choices[0]) {
            alertFlags |= 0x001;//0x001=2^0
        } else {
            alertFlags &= ~0x001;
        }
        if (choices[1]) {
            alertFlags |= 0x002;//0x002=2^1
        } else {
            alertFlags &= ~0x002;
        }
        if (choices[2]) {
            alertFlags |= 0x004;//0x004=2^2
        } else {
            alertFlags &= ~0x004;
        }
        if (choices[3]) {
            alertFlags |= 0x008;//0x008=2^3
        } else {
            alertFlags &= ~0x008;
        }
        if (choices[4]) {
            alertFlags |= 0x010;//0x010=2^4
        } else {
            alertFlags &= ~0x010;
        }
        if (choices[5]) {
            alertFlags |= 0x020;//0x020=2^5
        } else {
            alertFlags &= ~0x020;
        }
        // Reminders count as enabled exactly when some bit is set, and the check box is then moved
        // to match.
        if (alertFlags == 0) {
            alertEnabled = 0;
        } else {
            alertEnabled = 1;
        }
        // A change of checked state fires the check box listener, which also refreshes the alert
        // views and the label.
        syncRepeatCheckBox();

    }

    /**
     * 更新提醒信息显示
     */
    private void refreshAlertLabel() {
        if (alertView != null) {
            if (alertEnabled == 1) {
                StringBuffer sb = new StringBuffer();
                StringBuffer sbFinal = new StringBuffer();
                // Each selected reminder adds its label and a "/", in bit order; mask 5 shows the
                // current-day and three-days-ahead labels.
                if ((alertFlags & 0x001) != 0) {
                    sb.append(getString(R.string.str_current_day));
                    sb.append("/");
                }
                if ((alertFlags & 0x002) != 0) {
                    sb.append(getString(R.string.str_1_day_ahead));
                    sb.append("/");
                }
                if ((alertFlags & 0x004) != 0) {
                    sb.append(getString(R.string.str_3_days_ahead));
                    sb.append("/");
                }
                if ((alertFlags & 0x008) != 0) {
                    sb.append(getString(R.string.str_1_week_ahead));
                    sb.append("/");
                }
                if ((alertFlags & 0x010) != 0) {
                    sb.append(getString(R.string.str_15_days_ahead));
                    sb.append("/");
                }
                if ((alertFlags & 0x020) != 0) {
                    sb.append(getString(R.string.str_1_month_ahead));
                    sb.append("/");
                }
                // Enabled with an empty mask shows no alert and also turns alertEnabled off.
                if (alertFlags == 0) {
                    alertView.setText(getString(R.string.no_alert));
                    alertEnabled = 0;
                } else {
                    // Drops the trailing "/" and appends one space before setting the label.
                    String strTrimEnd = sb.substring(0, sb.length() - 1);
                    sbFinal.append(strTrimEnd);
                    sbFinal.append(" ");
                    alertView.setText(sbFinal);
                }
            } else {
                alertView.setText(getString(R.string.no_alert));
            }

        }
    }

    @Override
    protected void onResume() {
        // Refreshed on each resume so the labels, check box and enabled states match the fields
        // after any dialog or return to the screen.
        refreshTimeLabel();
        refreshAlertLabel();
        syncRepeatCheckBox();
        updateAlertViews();
        super.onResume();
        AnalyticsTracker.getInstance().trackResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().trackPause(this);
    }

    /**
     * 同步主界面开关和闹钟开关
     */
    private void syncRepeatCheckBox() {
        if (repeatCheckBox != null) {
            // Changing the checked state here runs the check box listener, which writes
            // alertEnabled back and may set alertFlags to 3 if it is zero.
            repeatCheckBox.setChecked(alertEnabled == 1 ? true : false);
        }
    }

    /**
     * 根据闹钟开关更新相关view
     */
    private void updateAlertViews() {
        // The time of day matters only for reminders, so both the reminder and time labels follow
        // alertEnabled.
        if (alertEnabled == 1) {
            alertView.setEnabled(true);
            timeView.setEnabled(true);
        } else {
            alertView.setEnabled(false);
            timeView.setEnabled(false);
        }
    }
}
