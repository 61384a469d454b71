/*
 * Keeps the app's birthday records and their reminder alarms in step: rows in the
 * CalendarContract2 birthday provider are created from contact data, updated, marked deleted or
 * removed, and each change is followed by setting or cancelling an AlarmManager broadcast for that
 * row. Contact raw ids come from getBirthdayRawContactIds and their dates from
 * getBirthdayInfoByRawId. insertImportedBirthday or saveBirthday then writes the row, and
 * updateBirthdayAlarm runs getEarliestAlarmTime, which rests on calcAlarmTimes and
 * getNextBirthdayTime. Every alarm PendingIntent is built from ACTION_BIRTHDAY_ALERT, the row's
 * provider URI and the request code id * 4386, so scheduling and cancelling reach the same alarm.
 * Solar and lunar dates share most paths, with LunarCalendarUtil converting between them. A lazily
 * built singleton holds the localized constellation and zodiac names; the other static helpers
 * cover age, date parsing, the import notification, a prompt dialog and avatar images.
 */
package com.lenovo.android.calendar.birthday;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.detail.BirthdayDetailActivity;
import com.lenovo.android.calendar.birthday.widget.CircularImage;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BirthdayUtils {
    private static final String TAG = "BirthdayUtils";
    /**
     * Broadcast action shared by updateBirthdayAlarm, updateAllBirthdayAlarms and
     * cancelBirthdayAlarm. Together with the row URI as data and the request code, it decides
     * which pending alarm a later cancel or reschedule replaces.
     */
    private static final String ACTION_BIRTHDAY_ALERT = "com.lenovo.android.calendar.ACTION_BIRTHDAY_ALERT";

    /**
     * Created lazily by getInstance and dropped by clearInstance; it only carries the
     * resource-backed name tables used by getConstellation and getZodiac.
     */
    private static BirthdayUtils instance;
    public static int defaultYear = 1980;
    public static int defaultMonth = 1;
    public static int defaultDay = 1;

    /**
     * Fixed to Locale.US so digits and separators do not follow the device locale. The leading
     * "--" form is a year-less date; split on "-", it gives four parts, which is the case
     * parseMonth and parseDay read from indexes 2 and 3.
     */
    public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat(
            "--MM-dd", Locale.US);

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.US);

    // 2011-02-28T13:00:00.000Z
    public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * Year-less counterpart of isoDateTimeFormat: month, day and a time of day with a literal Z,
     * but no year.
     */
    public static final SimpleDateFormat isoMonthDayFormat = new SimpleDateFormat(
            "--MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * One comma-separated string, split on each getConstellation call. An empty string makes
     * getConstellation return "" for any input.
     */
    private final String constellationNames;
    /**
     * Indexed 0 to 11 by getZodiac; a null array makes getZodiac return "".
     */
    private final String[] zodiacNames;

    private static final String[] birthdayColumns = { "_id",
            "Name", "AlertTime", "PhoneNum",
            "RawContactId", "month", "day", };

    /**
     * Built from the package name, so each installed package gets its own action string, for
     * example "<package>.BIRTHDAY_ALERT_UPDATE".
     */
    public static String getAlertUpdateAction(Context context) {
        return context.getPackageName() + ".BIRTHDAY_ALERT_UPDATE";
    }

    /**
     * Recomputes and stores next_alarm_time for one birthday row, then sets or cancels its
     * broadcast. The row's reminder bitmask, date, IsLunar flag and AlertTime go into
     * getEarliestAlarmTime. A result of 0 means no reminder is still ahead, and the pending alarm
     * is cancelled instead of set. The provider write happens before the AlarmManager call, so
     * next_alarm_time holds the same value that gets scheduled.
     */
    public static void updateBirthdayAlarm(Context context, long id) {
        Cursor c = null;

        int is_alert_on = 0;
        int birthdayyear = 0;
        int birthdayMonth = 0;
        int birthday = 0;
        long alerttime = 0; 
        int birthdayAlertDays = 0;
        int birthdayAlertType = 0;
        Log.i(TAG, "updateBirthdayAlarmById " + id);
        try {
            c = context.getContentResolver()
                    .query(CalendarContract2.BirthdayUris.APP_BIRTHDAY,
                            new String[] { "HasAlarm",
                                    "birthday_reminders", "year",
                                    "month", "day",
                                    "IsLunar", "AlertTime",
                                    "day", "month" },
                            "_id=" + id, null, null);
            Log.i(TAG, "updateBirthdayAlarmById c != null, before , id "
                    + id);

            if (c != null) {
                if (c.moveToFirst()) {
                    is_alert_on = c.getInt(c
                            .getColumnIndex("HasAlarm"));
                    // With the alarm switched off, any alarm already scheduled for this id is
                    // cancelled and the method returns, leaving next_alarm_time as it was.
                    if (is_alert_on == 0) {
                        cancelBirthdayAlarm(context, (int) id);
                        return;
                    }

                    // Bitmask of reminder offsets decoded in calcAlarmTimes: 1 on the day, 2 one
                    // day before, 4 three days, 8 seven days, 0x10 fifteen days, 0x20 one calendar
                    // month before.
                    birthdayAlertDays = c.getInt(c
                            .getColumnIndex("birthday_reminders"));

                    birthdayyear = c.getInt(c.getColumnIndex("year"));
                    birthdayMonth = c.getInt(c
                            .getColumnIndex("month"));
                    birthday = c.getInt(c.getColumnIndex("day"));
                    // Only the hour and minute of this timestamp matter; calcAlarmTimes discards
                    // its date.
                    alerttime = c.getLong(c
                            .getColumnIndex("AlertTime"));
                    // IsLunar is passed on as the alert type and chooses the lunar or the solar
                    // branch of getNextBirthdayTime.
                    birthdayAlertType = c.getInt(c
                            .getColumnIndex("IsLunar"));
                    Log.i(TAG, "addbirthday saveBirthdayToDB -- updateBirthdayAlarmById "
                        + birthdayyear+" birthdayMonth "+birthdayMonth+" birthday "+birthday+" islunar "+birthdayAlertType);
                }
                c.close();
            }
        } finally {
            if (c != null)
                c.close();
        }
        // Reached when HasAlarm was non-zero or when no row was read. The result is 0 when every
        // enabled reminder time is already past.
        long nextAlertTime = getEarliestAlarmTime(context, birthdayyear,
                birthdayMonth, birthday, alerttime, birthdayAlertDays, birthdayAlertType);
        Uri uri2 = Uri.parse(CalendarContract2.BirthdayUris.APP_BIRTHDAY + "/" + id);

        ContentValues values2 = new ContentValues();
        // Stored even when it is 0, so the row always reflects the latest computation.
        values2.put("next_alarm_time", nextAlertTime);
        context.getContentResolver().update(uri2, values2, null, null);
        
        AlarmManager mAlarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // The row URI is set as intent data, which makes each birthday's PendingIntent distinct.
        // The "id" extra is a long here; extras play no part in PendingIntent matching, so
        // cancelBirthdayAlarm's int extra still finds this alarm.
        Intent intent = new Intent(ACTION_BIRTHDAY_ALERT, uri2); 
        intent.putExtra("id", id);
        // The request code is the id times 4386 in int arithmetic, the same expression
        // cancelBirthdayAlarm and updateAllBirthdayAlarms use. FLAG_UPDATE_CURRENT updates the
        // extras of an existing matching PendingIntent instead of creating a second one.
        PendingIntent pendingAlertIntent = PendingIntent.getBroadcast(context,
                (int) id * 4386, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Zero is the no-reminder marker from getEarliestAlarmTime. Any other value is a
        // wall-clock time that lay in the future when it was computed.
        if (nextAlertTime != 0) {
            Log.i(TAG, "devx5 BirthdayUtils updateBirthdayAlarmById setAlarmManager "
                    + DateFormat.format("MM/dd/yy h:mmaa", nextAlertTime)+"Intent:"+intent);
            PreferenceUtil.setAlarm(mAlarmManager, AlarmManager.RTC_WAKEUP, nextAlertTime,
                    pendingAlertIntent);
            Log.i(TAG, "devx done set" + nextAlertTime + " now " + Calendar.getInstance().getTimeInMillis());
        } else
            mAlarmManager.cancel(pendingAlertIntent);
    }

    /**
     * Returns six candidate trigger times, one per reminder bit, each 0 when its bit is off or the
     * time is not after now. All offsets are measured back from the next occurrence of the
     * birthday at the AlertTime hour and minute, so a lead reminder already passed for that
     * occurrence stays 0 and does not move to the following year. Example: alertDays 0x06, next
     * birthday June 10 at 10:00, now June 8 at 09:00. Slot 1 is June 9 10:00 and is kept; slot 2
     * is June 7 10:00 and becomes 0.
     */
    private static long[] calcAlarmTimes(Context context, long alertTime, int year,
            int month, int day, int alertDays, int alertType) {
        long[] alarmtime = { 0, 0, 0, 0, 0, 0 };

        Calendar calendar = Calendar.getInstance();       
        // Captured before the calendar is reused, so every slot is compared against one instant.
        long now = calendar.getTimeInMillis();

        calendar.setTimeInMillis(alertTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        Log.i(TAG, "calcBirthdayAlarmTime hour " + hour + " minute " + minute);
        // getNextBirthdayTime already applies the hour and minute, but it leaves the seconds and
        // milliseconds of the moment of the call.
        long dueTime = getNextBirthdayTime(context, year, month, day, alertType,
                hour, minute);

        calendar.setTimeInMillis(dueTime);
        // Clearing and then setting hour and minute again zeroes the seconds and milliseconds, so
        // a trigger lands exactly on the minute, e.g. 10:00:00.000 rather than 10:00 plus the
        // seconds at which the call ran.
        calendar = clearTime(calendar);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        Log.i(TAG, "calcBirthdayAlarmTime year " + calendar.get(Calendar.YEAR)
                + " MONTH " + calendar.get(Calendar.MONTH) + " day "
                + (calendar.get(Calendar.DAY_OF_MONTH)) + " hour "
                + calendar.get(Calendar.HOUR_OF_DAY) + " minute "
                + calendar.get(Calendar.MINUTE));

        dueTime = calendar.getTimeInMillis();

        Calendar c = Calendar.getInstance();
        // for 0 day
        if ((alertDays & 1) != 0) {
            // Bit 1: the birthday itself at the alert time, kept only while it is after now.
            alarmtime[0] = (dueTime) > now ? dueTime : 0;
        } else {
            alarmtime[0] = 0;
        }
        c.setTimeInMillis(alarmtime[0]);
        Log.i(TAG, "alarm 0 " + c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH)
                + " " + c.get(Calendar.DAY_OF_MONTH));

        if ((alertDays & 2) != 0) {
            // Bit 2: exactly 86,400,000 ms (24 hours) before dueTime, kept only while still ahead
            // of now.
            alarmtime[1] = (dueTime - 86400000L) > now ? (dueTime - 86400000L)
                    : 0;
        } else
            alarmtime[1] = 0;
        c.setTimeInMillis(alarmtime[1]);
        Log.i(TAG, "alarm 1 " + c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH)
                + " " + c.get(Calendar.DAY_OF_MONTH));

        if ((alertDays & 4) != 0) {
            // Bit 4: three fixed 24-hour days before; e.g. dueTime June 10 10:00 gives June 7
            // 10:00.
            alarmtime[2] = (dueTime - 3 * 86400000L) > now ? (dueTime - 3 * 86400000L)
                    : 0;
        } else
            alarmtime[2] = 0;
        c.setTimeInMillis(alarmtime[2]);
        Log.i(TAG, "alarm 2 " + c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH)
                + " " + c.get(Calendar.DAY_OF_MONTH));

        if ((alertDays & 8) != 0) {
            // Bit 8: seven fixed days before, with the same rule that a past time becomes 0.
            alarmtime[3] = (dueTime - 7 * 86400000L) > now ? (dueTime - 7 * 86400000L)
                    : 0;
        } else
            alarmtime[3] = 0;
        c.setTimeInMillis(alarmtime[3]);
        Log.i(TAG, "alarm 3 " + c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH)
                + " " + c.get(Calendar.DAY_OF_MONTH));

        if ((alertDays & 0x10) != 0) {
            // Bit 0x10: fifteen fixed days before, with the same rule.
            alarmtime[4] = (dueTime - 15 * 86400000L) > now ? (dueTime - 15 * 86400000L)
                    : 0;
        } else
            alarmtime[4] = 0;

        c.setTimeInMillis(alarmtime[4]);
        Log.i(TAG, "alarm 4 " + c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH)
                + " " + c.get(Calendar.DAY_OF_MONTH));

        if ((alertDays & 0x20) != 0) {
            // Bit 0x20 steps back one calendar month, not a fixed count of days. normalize rolls
            // month -1 into December of the previous year, so a January 5 due time yields December
            // 5.
            Time time = new Time();
            time.set(dueTime);
            time.month -= 1;
            time.normalize(true);

            Log.i(TAG,"devy asddddtime:" + DateFormat.format("MM/dd/yy h:mmaa",time.normalize(true)));
            // normalize(true) returns the millisecond value, so both the comparison and the stored
            // slot use the month-earlier time.
            alarmtime[5] = (time.normalize(true)) > now ? (time
                    .normalize(true)) : 0;
        } else
            alarmtime[5] = 0;
        c.setTimeInMillis(alarmtime[5]);
        Log.i(TAG, "alarm 5 " + c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH)
                + " " + c.get(Calendar.DAY_OF_MONTH));
        Log.i(TAG, "alarmtime[0] " + alarmtime[0] + "alarmtime[1] " + alarmtime[1]
                + "alarmtime[2] " + alarmtime[2] + "alarmtime[3] "
                + alarmtime[3] + "alarmtime[4] " + alarmtime[4]
                + "alarmtime[5] " + alarmtime[5]);

        // Index order follows growing lead time, which getEarliestAlarmTime depends on.
        return alarmtime;
    }

    /**
     * Returns the full row for the id with the cursor already on its first row. Returns null when
     * no row matches, the query returns null, or the query throws. A non-null cursor is the
     * caller's to close.
     */
    public static Cursor queryBirthdayById(Context context, long currentId) {
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    CalendarContract2.BirthdayUris.APP_BIRTHDAY,
                    null,
                    "_id=" + currentId,
                    null,
                    "_id ASC");

            if (cursor != null) {
                if (!cursor.moveToFirst()) { // move pointer to DB
                    cursor.close();
                    return null;
                }
            }
            else 
                return null;
        } catch (Exception e) { // if type query/match issue
            cursor = null;
            return null;
        }

        return cursor;
    }

    // delete birthday: imported birthdays are only marked as deleted,
    // birthdays added by the user are removed
    public static void deleteBirthday(Context context, int birthdayId) {
        // If the lookup finds no row or throws, is_imported stays 0 and the row is deleted
        // outright.
        Cursor cursor = null;
        int is_imported = 0;
        String strUri = null;
        Uri uri = null;
        try {
            cursor = context.getContentResolver()
                    .query(CalendarContract2.BirthdayUris.APP_BIRTHDAY,
                            new String[] { "is_imported",
                                    "photo_uri" }, "_id=" + birthdayId,
                            null, "_id ASC");

            if (cursor != null) {
                if (!cursor.moveToFirst()) { // move pointer to DB
                } else {
                    is_imported = cursor.getInt(cursor
                            .getColumnIndex("is_imported"));
                    cursor.getString(cursor
                            .getColumnIndex("photo_uri"));
                }
                cursor.close();
            }
        } catch (Exception e) { // if type query/match issue
            // DO nothing
        } finally {
            if(cursor != null)
                cursor.close();
        }

        strUri = CalendarContract2.BirthdayUris.APP_BIRTHDAY + "/" + birthdayId;
        uri = Uri.parse(strUri);
  
        // Imported rows remain with is_deleted = 1. importBirthday's duplicate check only counts
        // rows with is_deleted = 0, while getImportedBirthdays still returns them together with
        // their deleted flag.
        if (is_imported == 1) {
            ContentValues values = new ContentValues();
            values.put("is_deleted", 1);
            context.getContentResolver().update(uri,
                    values, null, null);
            
        } else {
            context.getContentResolver().delete(uri, null, null);
        }
        // Runs on both paths, so no alarm for the id fires after either kind of deletion.
        cancelBirthdayAlarm(context, birthdayId);
    }

    // import birthday

    public static void importBirthday(Context context, BirthdayInfo2 birthday) {
        // Inserts a birthday and schedules its alarm, unless a non-deleted row with the same name
        // and IsLunar value already has the same year, month and day. An exception inside the
        // duplicate query is printed and the insert still goes ahead.
        Cursor cursor = null;
        long birthdateExist = -1;
        try {
            cursor = context.getContentResolver().query(
                    CalendarContract2.BirthdayUris.APP_BIRTHDAY,
                    new String[] { "year", "month",
                            "day" }, "Name=? AND is_deleted = 0 AND IsLunar =?",
                    new String[] { birthday.name, String.valueOf(birthday.isLunar) },
                    "_id ASC");

            Calendar c = Calendar.getInstance();
            if (cursor != null) {
                if (cursor.moveToFirst()) { // move pointer to DB
                    do {
                        int yearExist = cursor.getInt(cursor
                                .getColumnIndex("year"));
                        int monthExist = cursor.getInt(cursor
                                .getColumnIndex("month"));
                        int dayExist = cursor.getInt(cursor
                                .getColumnIndex("day"));

                        c.setTimeInMillis(birthday.birthdayMillis);
                        int year = birthday.year;
                        int month = birthday.month;
                        int day = birthday.day;

                        // Any stored row with an equal date ends the import with nothing written.
                        // The comparison uses birthday.year, month and day, not the values derived
                        // from the millis further down.
                        if (birthdateExist == birthday.birthdayMillis
                                || (year == yearExist && month == monthExist && day == dayExist))
                            return;

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(birthday.birthdayMillis);

        // Month and day are taken again from birthdayMillis in the device time zone. Calendar
        // months are 0-based, hence the +1: a March timestamp gives 2 + 1 = 3.
        int month = (c.get(Calendar.MONTH)) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        

        Log.i(TAG, "imported birthday month " + month + "day "
                + day + "name " + birthday.name);

        ContentValues cv = new ContentValues();
        Log.i(TAG, "import birthday, new" + birthday.birthdayId);

        cv.put("year", birthday.year);
        cv.put("month", birthday.month);
        cv.put("day", birthday.day);
        cv.put("sex", birthday.sex);
        cv.put("photo_uri", birthday.photoUri);
        cv.put("Name", birthday.name);
        cv.put("note", birthday.note);
        cv.put("birthday_reminders", birthday.birthdayReminders);
        cv.put("PhoneNum", birthday.phoneNum);
        
        // The raw contact id is kept only if that contact's name and birthday still match;
        // otherwise 0 is stored.
        birthday.rawContactId = findMatchingRawContact(context, birthday.rawContactId,
                birthday.name, birthday.birthdayMillis);
        cv.put("RawContactId", birthday.rawContactId);
        // Putting the same keys again replaces the birthday.month and birthday.day values put
        // above, so the stored month and day are the ones derived from the millis.
        cv.put("month", month);
        cv.put("day", day);
        cv.put("IsLunar", birthday.isLunar);
        cv.put("ignoreYear", birthday.ignoreYear);
        cv.put("photo", birthday.photoBytes);
        // Any non-zero reminder bitmask turns the alarm flag on.
        cv.put("HasAlarm", birthday.birthdayReminders != 0 ? 1 : 0);
        
        Uri uri = context.getContentResolver().insert(CalendarContract2.BirthdayUris.APP_BIRTHDAY, cv);
        // The new row id is read from the second path segment of the returned URI and parsed as an
        // int; a non-numeric segment throws NumberFormatException.
        int birthdayIdNew = Integer.parseInt(uri.getPathSegments().get(1));
        updateBirthdayAlarm(context, birthdayIdNew);
    }

    /**
     * Rebuilds the PendingIntent identity used when scheduling: the action, the row URI and the
     * request code 4386 * id. AlarmManager.cancel therefore removes that pending alarm. The id
     * extra differs in type from the scheduling side, but extras are ignored when intents are
     * compared.
     */
    private static void cancelBirthdayAlarm(Context context, int birthdayId) {
        AlarmManager mAlarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Uri uri = Uri.parse(CalendarContract2.BirthdayUris.APP_BIRTHDAY + "/"+ birthdayId);

        Intent badgeIntent = new Intent(ACTION_BIRTHDAY_ALERT, uri);
        badgeIntent.putExtra("id", birthdayId);
        PendingIntent pendingBadgeIntent = PendingIntent.getBroadcast(context,
                4386 * birthdayId, badgeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManager.cancel(pendingBadgeIntent);
    }

    /**
     * Recomputes next_alarm_time for every row with is_deleted = 0 and HasAlarm on. The broadcast
     * is set only when that time is within one day of now; later times are cancelled here, and
     * only the stored next_alarm_time records them. Rows with HasAlarm 0 are skipped entirely,
     * with neither an update nor a cancel.
     */
    public static void updateAllBirthdayAlarms(Context context) {
        Log.i(TAG, "---devx--- updateAllBirthDayAlert");
        Cursor c =null;
        try {
            c = context
                    .getContentResolver()
                    .query(CalendarContract2.BirthdayUris.APP_BIRTHDAY,
                            new String[] { "_id", "HasAlarm",
                                    "year", "month",
                                    "day", "IsLunar",
                                    "AlertTime", "day",
                                    "month", "birthday_reminders" },
                            "is_deleted=0", null, "_id ASC");

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(c.getColumnIndex("_id"));
                        int is_alert_on = c.getInt(c
                                .getColumnIndex("HasAlarm"));
                        int birthdayyear = c.getInt(c
                                .getColumnIndex("year"));
                        int birthday = c.getInt(c.getColumnIndex("day"));
                        int birthdayMonth = c.getInt(c
                                .getColumnIndex("month"));
                        long alerttime = c.getLong(c
                                .getColumnIndex("AlertTime"));
                        int birthdayAlertDays = c.getInt(c
                                .getColumnIndex("birthday_reminders"));
                        int birthdayAlertType = c.getInt(c
                                .getColumnIndex("IsLunar"));

                        if (is_alert_on == 0) {
                            Log.i(TAG, "is_alert_on is off " + id);
                            // A continue inside do-while still evaluates c.moveToNext(), so the
                            // loop moves on to the next row.
                            continue;
                        }
                        Uri uri2 = Uri.parse(CalendarContract2.BirthdayUris.APP_BIRTHDAY + "/"+ id);
                        ContentValues values2 = new ContentValues();
                        long tmpAlertTime = getEarliestAlarmTime(context,
                                birthdayyear, birthdayMonth, birthday,
                                alerttime, birthdayAlertDays, birthdayAlertType);
                        // next_alarm_time is written for every enabled row, including rows whose
                        // alarm is cancelled just below.
                        values2.put("next_alarm_time", tmpAlertTime);
                        context.getContentResolver().update(uri2, values2, null, null);

                        Intent intent = new Intent(ACTION_BIRTHDAY_ALERT, uri2);
                        intent.putExtra("id", (long) id);
                        PendingIntent pendingAlertIntent = PendingIntent
                                .getBroadcast(context, id * 4386, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager mAlarmManager = (AlarmManager) context
                                .getSystemService(Context.ALARM_SERVICE);

                        // Example: a next alert 20 hours away is set; one 3 days away is cancelled
                        // even though its next_alarm_time was just stored.
                        if (tmpAlertTime != 0 && isWithinOneDay(tmpAlertTime)) {
                            Log.i(TAG, "---devx--- set alarm for " + id);
                            PreferenceUtil.setAlarm(mAlarmManager, AlarmManager.RTC_WAKEUP, tmpAlertTime,
                                    pendingAlertIntent);
                        } else {
                            Log.i(TAG, "---devx--- cancel alarm for " + id);
                            mAlarmManager.cancel(pendingAlertIntent);
                        }

                    } while (c.moveToNext()); // move pointer to DB

                }
            } 
        } finally {
            if(c != null)
                c.close();
        }        
    }

    /**
     * Collects every row with is_imported = 1, deleted ones included, ordered by RawContactId. Any
     * exception, including one from a null cursor, is logged, and the rows collected so far are
     * returned. An empty list can therefore mean either no imports or a failure.
     */
    public static ArrayList<BirthdayInfo> getImportedBirthdays(Context context) {
        Cursor cBirthdayCursor = null;
        ArrayList<BirthdayInfo> calendarBirthdayArray = new ArrayList<BirthdayInfo>();
        calendarBirthdayArray.clear();
        
        try {
            cBirthdayCursor = context.getContentResolver().query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, 
                    new String[] {"_id", "RawContactId", "Name",
                    "PhoneNum", "is_deleted", "year", "month",
                    "day", "IsLunar"}, "is_imported=1", null, "RawContactId ASC");
            
            while(cBirthdayCursor.moveToNext()) {
              long birthdayId = cBirthdayCursor.getLong(cBirthdayCursor.getColumnIndex("_id"));
              long rawContactIdOfCalendar = cBirthdayCursor.getLong(cBirthdayCursor.getColumnIndex("RawContactId"));  
              int birthYear = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("year"));
              int birthMonth = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("month"));
              int birthDay = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("day"));
              String nameOfCalendar = cBirthdayCursor.getString(cBirthdayCursor.getColumnIndex("Name"));
              String phoneOfBirthday = cBirthdayCursor.getString(cBirthdayCursor.getColumnIndex("PhoneNum"));
              int isDeleted = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("is_deleted")); 
              int isLunar = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("IsLunar"));
              
              BirthdayInfo info = new BirthdayInfo(nameOfCalendar, phoneOfBirthday, birthYear,
                      birthMonth, birthDay, rawContactIdOfCalendar, isDeleted, birthdayId, "account");
              info.setLunar(isLunar);
            
              // rowId is set to the raw contact id, which saveBirthday and insertImportedBirthday
              // later use as the key for RawContactVersions.
              info.setRowId(rawContactIdOfCalendar);
              
              calendarBirthdayArray.add(info);
            }
        } catch (Exception e) {
            Log.e(TAG, "get birthday from contacts exception");
        }
        finally {
            if (cBirthdayCursor != null)
                cBirthdayCursor.close();
        }
        return calendarBirthdayArray;
       
    }
    
    /**
     * Updates the existing row addressed by birthdayInfo.birthdayId with the given name, number,
     * date and photo, then reschedules its alarm and records the contact version. Returns false
     * and writes nothing when the date counts as in the future.
     */
    public static boolean saveBirthday(Context context, BirthdayInfo birthdayInfo,
            int alerttype, boolean checkBirthday) {
        boolean isSavebirthdayinfo = false;
        Uri uri2;
        ContentValues values2 = new ContentValues();
        // An empty name is replaced with the localized unknown string, and the caller sees the
        // change through birthdayInfo.
        if (birthdayInfo.name.isEmpty()) {
            birthdayInfo.name = context.getResources().getString(R.string.str_unknown);
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int islunar = birthdayInfo.lunar;

        // For a lunar birthday, today's date is converted to lunar before the comparison so both
        // sides are in the same calendar. solarToLunar takes a 0-based month, hence month-1.
        if (islunar == 1) {
            LunarCalendarUtil lcUtil = LunarCalendarUtil.getInstance(context);
            LunarDate lunar = lcUtil.solarToLunar(year,month-1,day) ;
            year = lunar.lunarYear;
            month = lunar.lunarMonth ;
            day = lunar.lunarDay;
        }
        
        // A later year rejects the save only when checkBirthday is true. A later month in the same
        // year, or a later day in the same month, rejects it either way. Example: with today
        // 2024-06-10, a birthday of 2024-06-15 is rejected and 2023-12-31 is saved.
        if ((checkBirthday && birthdayInfo.year > year)
                || (birthdayInfo.year == year
                        && birthdayInfo.month > month)
                || (birthdayInfo.year == year
                        && (birthdayInfo.month == month && birthdayInfo.day > day))) {
        } else {               
            // A fresh cache file name is made on every call, and only the part after the last "/"
            // is stored. is_system_headicon becomes 0 when a contact photo was copied and 11 when
            // none was; setBirthdayPhoto reads that value as photoType.
            String strIconPath = PhotoFileUtils.getCachePath(context,
                    PhotoFileUtils.createPhotoFileName());
            if (copyContactPhoto(context, birthdayInfo.contactId, strIconPath)) {
                if (strIconPath != null) {
                    int start = strIconPath.lastIndexOf("/");
                    String photoName = strIconPath.substring(start + 1);
                    values2.put("photo_uri", photoName);
                    values2.put("is_system_headicon", 0);
                }
            } else {
                values2.put("is_system_headicon", 11);
            }
            values2.put("Name", birthdayInfo.name);
            values2.put("PhoneNum", birthdayInfo.phoneNumber);
            values2.put("year", birthdayInfo.year);
            values2.put("month", birthdayInfo.month);
            values2.put("day", birthdayInfo.day);
            values2.put("birthday_reminders", alerttype);

            if (alerttype != 0) {
                values2.put("HasAlarm", 1);
            } else {
                values2.put("HasAlarm", 0);
            }
            
            values2.put("is_deleted", 0);
            
            // A year of 0 marks the date as year-less; a non-zero year leaves ignoreYear as it was
            // stored.
            if (birthdayInfo.year == 0) {
                values2.put("ignoreYear", 1);
            }

            uri2 = Uri.parse(CalendarContract2.BirthdayUris.APP_BIRTHDAY+ "/" + birthdayInfo.birthdayId);

            context.getContentResolver().update(uri2, values2,
                    null, null);

            // A year of 3333 skips rescheduling; every other year goes through
            // updateBirthdayAlarm.
            if (birthdayInfo.year != 3333)
                BirthdayUtils.updateBirthdayAlarm(context,
                        birthdayInfo.birthdayId);
            
            // The contact version is stored under the raw contact id as a string key.
            RawContactVersions.putLongPreference(context,
                    String.valueOf(birthdayInfo.rowId),
                    birthdayInfo.version);
            isSavebirthdayinfo = true;
        }
        return isSavebirthdayinfo;
    }
    
    /**
     * Inserts a new imported row for a contact birthday with the given reminders, the default
     * alert time from preferences and the contact photo if there is one, then schedules its alarm.
     * Returns false for a null input or a future date, and true after the insert.
     */
    public static boolean insertImportedBirthday(Context context, BirthdayInfo birthdayInfo,
            int alerttype, boolean checkBirthday) {
        
        if (birthdayInfo == null) {
            return false;
        }
        
        boolean isSavebirthdayinfo = false;
        ContentValues values2 = new ContentValues();
     
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int islunar = birthdayInfo.lunar;

        // Same lunar conversion as in saveBirthday, so a lunar birthday is compared with today's
        // lunar date.
        if (islunar == 1) {
            LunarCalendarUtil lcUtil = LunarCalendarUtil.getInstance(context);
            LunarDate lunar = lcUtil.solarToLunar(year,month-1,day) ;
            year = lunar.lunarYear;
            month = lunar.lunarMonth ;
            day = lunar.lunarDay;
        }
        
        // birthdays in the future are not imported
        if ((birthdayInfo.year > year)
                || (birthdayInfo.year == year
                        && birthdayInfo.month > month)
                || (birthdayInfo.year == year
                        && (birthdayInfo.month == month && birthdayInfo.day > day))) {
            return isSavebirthdayinfo;
        }
        
        if (birthdayInfo.name.isEmpty()) {
            birthdayInfo.name = context.getResources().getString(R.string.str_unknown);
        }
        
        values2.put("Name", birthdayInfo.name);
        values2.put("PhoneNum", birthdayInfo.phoneNumber);
        // RawContactId links the row back to the contact. getImportedBirthdays orders by it, and
        // findBirthdayId looks rows up by it together with IsLunar.
        values2.put("RawContactId", birthdayInfo.rowId);
        // sex -1 together with is_system_headicon 11 below is the pair that setBirthdayPhoto turns
        // into the plain default image when no photo was copied.
        values2.put("sex", -1);
        values2.put("is_imported", 1);
        values2.put("birthday_reminders", alerttype);
        if (alerttype != 0) {
            values2.put("HasAlarm", 1);
        } else {
            values2.put("HasAlarm", 0);
        }
        
        values2.put("month", birthdayInfo.month);
        values2.put("day", birthdayInfo.day);
        values2.put("year", birthdayInfo.year);
        values2.put("ignoreYear", birthdayInfo.noYear);
        values2.put("IsLunar", birthdayInfo.lunar);
        
        String strIconPath = PhotoFileUtils.getCachePath(context,
                PhotoFileUtils.createPhotoFileName());
        if (copyContactPhoto(context, birthdayInfo.contactId, strIconPath)) {
            if (strIconPath != null) {
                int start = strIconPath.lastIndexOf("/");
                String photoName = strIconPath.substring(start + 1);
                values2.put("photo_uri", photoName);
                values2.put("is_system_headicon", 0);
            }
        } else {
            values2.put("is_system_headicon",
                    11);
        }
        
        Calendar calendarAlertTimeIns = Calendar.getInstance();
        // Hour and minute come from preferences with defaults 10 and 0. The date part is today,
        // but calcAlarmTimes later uses only the time of day.
        int hour = PreferenceUtil.getIntPreference(context, "default_birthday_remind_hour", 10);
        int minute = PreferenceUtil.getIntPreference(context, "default_birthday_remind_min", 0);
        calendarAlertTimeIns.set(Calendar.HOUR_OF_DAY, hour);
        calendarAlertTimeIns.set(Calendar.MINUTE, minute);
        calendarAlertTimeIns.set(Calendar.SECOND, 0);
        calendarAlertTimeIns.set(Calendar.MILLISECOND, 0);
        values2.put("AlertTime", calendarAlertTimeIns.getTimeInMillis());
        
        Uri uri = context.getContentResolver().insert(CalendarContract2.BirthdayUris.APP_BIRTHDAY, values2);
        
        // The new id comes from the second path segment of the returned URI, as in importBirthday.
        int birthdayIdNew = Integer.parseInt(uri.getPathSegments().get(1));
        if (birthdayInfo.year != 3333)
            BirthdayUtils.updateBirthdayAlarm(context, birthdayIdNew);
        
        // Recorded only after the insert succeeded, under the raw contact id as the key.
        RawContactVersions.putLongPreference(context,
                String.valueOf(birthdayInfo.rowId),
                birthdayInfo.version);
        isSavebirthdayinfo = true;

        return isSavebirthdayinfo;
    }
    
    /**
     * Writes the contact's photo, as returned by openContactPhotoInputStream, to the given path
     * and returns true only after the bytes are written. No photo gives false. Any read or write
     * exception is logged and also gives false, which both callers turn into is_system_headicon
     * 11.
     */
    private static boolean copyContactPhoto(Context context, long contactId,
            String strIconPicturePath) {
        
        boolean result = false;
        // copy the contact's photo into the given file
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), uri);
        if (input == null) {
            result = false;
        } else {
            try {
                // readStream already closes input; under the Closeable contract, closing an
                // already closed stream again has no effect.
                byte b[] = readStream(input);
                FileOutputStream outStream = new FileOutputStream(strIconPicturePath);
                outStream.write(b);
                outStream.close();

                result = true;

            } catch (Exception e) {
                Log.v("copyHeadIconFromContacts2Calendar", e.toString());
            }
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Copies the whole stream into memory in 1024-byte chunks and closes the input stream before
     * returning. Read errors propagate as thrown exceptions.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024]; 
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outstream.write(buffer, 0, len);
        }
        outstream.close();
        inStream.close();
        return outstream.toByteArray();
    }
    
    /**
     * Returns the lowest _id among rows linked to the raw contact with the given IsLunar value, or
     * -1 when none matches or the query throws.
     */
    public static int findBirthdayId(Context context, long rawId, int isLunar) {
        Cursor c = null;
        int id = -1;
        try{
            c = context.getContentResolver()
                    .query(CalendarContract2.BirthdayUris.APP_BIRTHDAY,
                            new String[] { "_id" },             
                            "RawContactId=" + rawId +
                            " And IsLunar=" + isLunar, null,
                            "_id ASC");

            if (c != null) {
                if(c.moveToFirst()){
                    id = c.getInt(c.getColumnIndex("_id"));
                }
                c.close();               
            }
        } catch(Exception e) {
            return id;
            
        } finally {
            if (c != null)
                c.close();
        }
        return id;
    }

    /**
     * Age the person turns at the next birthday, counted from today at midnight. Solar example:
     * born 1990 on March 5, today June 1 2024. March 5 2024 is before today, so the result is 2024
     * - 1990 + 1 = 35. If the birthday is today, the two midnights are equal and the result is
     * 2024 - 1990 = 34.
     */
    public static int getNextBirthdayAge(Context context, int birthyear,
            int birthdayMonth, int birthday, int islunar) {
        int age = 0;

        Calendar calendar = Calendar.getInstance();
        calendar = clearTime(calendar);
        if (islunar == 0) {
            long now = calendar.getTimeInMillis();
            int year = calendar.get(Calendar.YEAR);
            // calendar.set with the current year keeps the cleared time, so both values are
            // midnights and only the dates differ.
            calendar.set(year, birthdayMonth - 1, birthday);

            long nextBirthday = calendar.getTimeInMillis();

            if (nextBirthday < now) { 
                age = year - birthyear + 1;
            } else {
                age = year - birthyear;
            }
        } else {
            LunarCalendarUtil lcUtil = LunarCalendarUtil.getInstance(context);
            LunarDate currentLunarDate = lcUtil.solarToLunar(calendar);
            Log.i(TAG, "getNextBirthdayAge year " + currentLunarDate.lunarYear
                    + "month " + currentLunarDate.lunarMonth + " day"
                    + currentLunarDate.lunarDay);
            // The lunar branch compares lunar month and day. A birthday earlier in the lunar year
            // than today adds one to the lunar-year difference; today itself does not.
            if ((birthdayMonth < currentLunarDate.lunarMonth)
                    || ((currentLunarDate.lunarMonth == birthdayMonth) 
                            && (birthday < currentLunarDate.lunarDay))) {
                age = currentLunarDate.lunarYear - birthyear + 1;
            } else {
                age = currentLunarDate.lunarYear - birthyear;
            }
        }       
        return age;
    }

    /**
     * Returns the next occurrence of the birthday at hour:minute, in milliseconds. A solar
     * birthday is placed in the current year and moved forward when it is not after now. A lunar
     * one is placed in the current or the next lunar year and converted to solar. Seconds and
     * milliseconds keep the values of the moment of the call, and calcAlarmTimes clears them.
     */
    public static long getNextBirthdayTime(Context context, int birthyear,
            int birthdayMonth, int birthday, int islunar, int hour, int minute) {

        Calendar calendar = Calendar.getInstance();
        int cHour = calendar.get(Calendar.HOUR_OF_DAY);
        int cMinute = calendar.get(Calendar.MINUTE);

        if (islunar == 0) { 

            boolean is_Feb29th = false;

            // A Feb 29 birthday is recognized only when the birth year is known and is a leap
            // year.
            if (birthyear != 0) {
                if (isLeapYear(birthyear) && birthdayMonth == 2
                        && birthday == 29) {
                    is_Feb29th = true;
                }
            }

            // now is taken before month, day, hour and minute are overwritten, so nextBirth and
            // now differ only in those fields and the year stays the current one.
            long now = calendar.getTimeInMillis(); 
            
            calendar.set(Calendar.MONTH, birthdayMonth - 1);
            calendar.set(Calendar.DAY_OF_MONTH, birthday);

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            long nextBirth = calendar.getTimeInMillis(); 

            // An occurrence equal to now counts as passed.
            if (nextBirth <= now) {
                if (is_Feb29th) {
                    // A Feb 29 birthday jumps ahead by 4 minus (years since birth mod 4). Example:
                    // born 2000, current year 2024: 24 % 4 = 0, so 4 years are added, giving 2028.
                    int year = calendar.get(Calendar.YEAR);
                    year = year - birthyear;
                    year = 4 - year % 4;
                    calendar.add(Calendar.YEAR, year);
                } else
                    calendar.add(Calendar.YEAR, 1);
            }            
        } else {
            LunarCalendarUtil lcUtil = LunarCalendarUtil.getInstance(context);
            LunarDate currentLunarDate = lcUtil.solarToLunar(calendar);
            Log.i(TAG, "lunar getNextBirthday year " + currentLunarDate.lunarYear
                    + "month " + currentLunarDate.lunarMonth + " day"
                    + currentLunarDate.lunarDay);
            int nextLunarBirthdayYear = 0;
            nextLunarBirthdayYear = currentLunarDate.lunarYear;
            // The lunar birthday counts as passed when its month is earlier, its day is earlier in
            // the same month, or it is today and hour:minute is already behind the current time;
            // the next lunar year is then used. An alert minute equal to the current minute does
            // not count as passed.
            if ((birthdayMonth < currentLunarDate.lunarMonth)
                    || ((currentLunarDate.lunarMonth == birthdayMonth) && (birthday < currentLunarDate.lunarDay))
                    || ((currentLunarDate.lunarMonth == birthdayMonth) 
                            && (birthday == currentLunarDate.lunarDay)
                            && ((hour < cHour) || (hour == cHour) && (minute < cMinute)))) {
                nextLunarBirthdayYear = currentLunarDate.lunarYear + 1;
            }
            LunarDate lunar = new LunarDate(nextLunarBirthdayYear, birthdayMonth, birthday);
            // lunarToSolar's result is passed to Calendar.set as year, month and day, so its
            // middle element is used as Calendar's 0-based month field.
            int[] s = lcUtil.lunarToSolar(lunar);
            calendar.set(s[0], s[1], s[2]);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Compares only month and day with today, in lunar terms when islunar is non-zero; the birth
     * year plays no part.
     */
    public static boolean isBirthdayToday(Context context, int birthyear,
            int birthdayMonth, int birthday, int islunar) {
        Calendar calendar = Calendar.getInstance();
        calendar = clearTime(calendar);
        if (islunar == 0) {
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            if (birthdayMonth == month && day == birthday) {
                return true;
            }
        } else {

            LunarCalendarUtil lcUtil = LunarCalendarUtil.getInstance(context);
            LunarDate currentLunarDate = lcUtil.solarToLunar(calendar);

            if ((currentLunarDate.lunarMonth == birthdayMonth) && (birthday == currentLunarDate.lunarDay)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An id of 0 is not put into the intent, so in that case the detail screen gets no id extra.
     */
    public static final void startBirthdayDetail(Context context, long birthdayId) {
        Intent intent = new Intent();
        intent.setClass(context, BirthdayDetailActivity.class);
        if (birthdayId != 0)
            intent.putExtra("id", birthdayId);

        context.startActivity(intent);
        Log.i(TAG, "startBirthdayDetail");
    }

    /**
     * Returns the constellation name for a month from 1 to 12 and a day from 1 to 31, or "" for
     * out-of-range input or an empty name list. In the days table, a day at or after the month's
     * entry selects index month, and an earlier day selects month - 1.
     */
    public String getConstellation(int month, int day) {
        Log.i(TAG, "getAstro month: " + month + " day" + day);
        if ("".equals(constellationNames) || month < 1 || month > 12 || day < 1
                || day > 31) {
            return "";
        }
        String[] days = new String[] { "20", "19", "21", "21", "21", "22",
                "23", "23", "23", "23", "22", "22" };
        String[] constellationArr = constellationNames.split(",");
        // Example: March 25 gives 25 >= 21, so index 3; March 10 gives index 2.
        int index = (month * 1)
                - ((day >= Integer.parseInt(days[month - 1])) ? 0 : 1);
        return constellationArr[index];
    }
    
    /**
     * Twelve-year cycle counted from 1900. Example: 2024 gives (2024 - 1900) % 12 = 4; 1899 gives
     * -1, which is corrected to 11.
     */
    public String getZodiac(int year) {
        if (zodiacNames == null) {
            return "";
        }
        int base_year = 1900;
        int period = 12;
        int animal_index = ((year - base_year) % period);
        if (animal_index < 0) {  //for years before the base year
            animal_index += period;
        }
        return zodiacNames[animal_index];
    }

    /**
     * The application context is passed on, so the singleton holds no Activity. The first call
     * builds the name tables from the resources current at that moment.
     */
    public static BirthdayUtils getInstance(Context context) {
        if (instance == null) {
            instance = new BirthdayUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The next getInstance call rebuilds the singleton and reloads the resource strings.
     */
    public static void clearInstance() {
        instance = null;
    }

    // private constructor
    private BirthdayUtils(Context context) {
        Resources resources = context.getResources();
        // Both tables are read once here; a resource change takes effect only after clearInstance.
        this.constellationNames = resources.getString(R.string.str_birthday_constellation);
        this.zodiacNames = resources.getStringArray(R.array.shengxiao_text);
    }

    /**
     * Picks the earliest non-zero slot from calcAlarmTimes. Slots are ordered by growing lead
     * time, so scanning down from index 5 finds the earliest reminder still ahead. Example: slots
     * [June 10, June 9, 0, 0, 0, 0] return June 9; all zeros return 0.
     */
    public static long getEarliestAlarmTime(Context context, int birthyear,
            int birthdayMonth, int birthday, long alerttime,
            int birthdayAlertDays, int birthdayAlertType) {
        long[] alarmtime = { 0, 0, 0, 0, 0, 0 };
        long tmpAlertTime = 0;
        int i;
        alarmtime = calcAlarmTimes(context, alerttime, birthyear, birthdayMonth,
                birthday, birthdayAlertDays, birthdayAlertType);

        for (i = 5; i >= 0; i--) {
            if (alarmtime[i] != 0) {
                tmpAlertTime = alarmtime[i];
                break;
            }
        }

        return tmpAlertTime;
    }

    /**
     * Posts the import notification with the fixed id 0, so each call replaces the previous one.
     * Tapping it opens BirthdayActivity through createClickIntent, and auto-cancel removes it. The
     * accent color is applied only when PreferenceUtil reports that notification colors are
     * enabled.
     */
    @SuppressLint("NewApi")
    public static void showImportNotification(Context context) {

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder mBuilder = new Notification.Builder(context);
        mBuilder.setContentTitle(context.getString(R.string.str_birthday_alarm));
        mBuilder.setContentText(context.getString(R.string.notify_birthday_import_ind));
        mBuilder.setTicker(context.getString(R.string.notify_birthday_import_ind));
        mBuilder.setSmallIcon(R.drawable.stat_notify_birthday);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_notification_calendar));

        if (PreferenceUtil.isNotificationColorEnabled()) {
            mBuilder.setColor(15277667);
        }
        PendingIntent intent = createClickIntent(context);

        mBuilder.setContentIntent(intent);
        mBuilder.setAutoCancel(true);

        int notificationId = 0;

        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing BirthdayActivity to the front and delivers the
     * intent to it instead of stacking a new instance. Request code 0 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent across calls.
     */
    private static PendingIntent createClickIntent(Context context) {

        Intent clickIntent = new Intent();
        clickIntent.setClass(context,BirthdayActivity.class);
        clickIntent.setClass(context,BirthdayActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
     */
    private static boolean isLeapYear(int iYear) {
        if (((iYear % 4 == 0) && (iYear % 100) != 0) || iYear % 400 == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Opens the raw contact's entity view, one row per data item, with the mimetype, data id,
     * primary flag and the data1, data2 and data10 columns. The caller owns the cursor and must
     * close it.
     */
    public static Cursor queryRawContactEntity(Context context, long rawId)
    {
    
        Uri entityUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                RawContacts.Entity.CONTENT_DIRECTORY);
        Cursor cEntity = context.getContentResolver().query(entityUri, new String[] {
                RawContacts.Entity.MIMETYPE,
                RawContacts.Entity.DATA_ID,
                RawContacts.Entity.IS_PRIMARY,
                RawContacts.Entity.DATA1,
                RawContacts.Entity.DATA2,
                RawContacts.Entity.DATA10,
        }, null, null, null);
        return cEntity;
    }
    
    
    /**
     * Tries each pattern in order and returns the first date that parses, or null when none does.
     * The patterns use the default locale, and the ones without a year leave the year at 1970, the
     * SimpleDateFormat default. Order matters: "19900315" fails "yyyy-MM-dd" because it has no
     * separators, and "yyyyMMdd" then takes it.
     */
    public static Date parseBirthDate(String strBirth) {
        Date birthDate = null;
     // Date can be in many types, each country may have its own standard
        SimpleDateFormat[] birthdayFormats = {
                new SimpleDateFormat("yyyy-MM-dd"),
                new SimpleDateFormat("yyyyMMdd"),
                new SimpleDateFormat("yyyy.MM.dd"),
                new SimpleDateFormat("yy-MM-dd"),
                new SimpleDateFormat("yyMMdd"),
                new SimpleDateFormat("yy.MM.dd"),
                new SimpleDateFormat("yy/MM/dd"),
                new SimpleDateFormat("MM-dd"),
                new SimpleDateFormat("MMdd"),
                new SimpleDateFormat("MM/dd"),
                new SimpleDateFormat("MM.dd")
        };

        for (SimpleDateFormat dateFormat : birthdayFormats) {
            try {
                birthDate = dateFormat.parse(strBirth);
                if (birthDate != null) {
                    break;
                }
              }catch (Exception e) {
              }
        }
        return birthDate;
    }
    
    /**
     * Returns the first dash-separated field when the string has exactly three; "1990-03-15" gives
     * 1990, while "--03-15" splits into four fields and gives 0. Non-numeric fields throw
     * NumberFormatException.
     */
    public static final int parseYear(String strBirth) {
        int year = 0;

        if (strBirth != null) {
            String formatDate[] = strBirth.split("-");
            if (formatDate.length == 3) {
                year = Integer.parseInt(formatDate[0]);
            }
        }
        return year;
    }

    /**
     * Three fields read the middle one; four, as in the year-less "--03-15", read index 2, giving
     * 3. Any other shape returns the default 1.
     */
    public static final int parseMonth(String strBirth) {
        int month = 1;

        if (strBirth != null) {
            String formatDate[] = strBirth.split("-");
            if (formatDate.length == 3) {
                month = Integer.parseInt(formatDate[1]);
                } else if (formatDate.length == 4) {
                    month = Integer.parseInt(formatDate[2]);
                } 
        }       
        return month;
    }

    /**
     * Mirrors parseMonth for the day: "1990-03-15" and "--03-15" both give 15, and any other shape
     * gives 1.
     */
    public static final int parseDay(String strBirth) {
        int day = 1;

        if (strBirth != null) {
            String formatDate[] = strBirth.split("-");
            if (formatDate.length == 3) {
                day = Integer.parseInt(formatDate[2]);
            } else if (formatDate.length == 4) {
                day = Integer.parseInt(formatDate[3]);
            } 
        }
        
        return day;
    }

    /**
     * Returns rawIdIn only when that raw contact has data rows, its display name equals
     * nameofCalendar, and its birthday at local midnight equals birthdayofCalendar in
     * milliseconds; otherwise it returns 0. A contact without a birthday row keeps
     * birthdateOfContact at 0, so it matches only a stored value of 0.
     */
    private static long findMatchingRawContact(Context context,
            long rawIdIn, String nameofCalendar, long birthdayofCalendar) {
        Cursor cEntity = queryRawContactEntity(context, rawIdIn);
        String nameOfContact = "";
        long birthdateOfContact = 0;
        Date birthDate = null;

        boolean isExistInContact = false;
        long rawContactIdOfCalendar = 0;
        
        // A null or empty entity cursor means the raw contact has no data rows, and the result
        // stays 0.
        if (cEntity != null && cEntity.getCount() > 0) {
            isExistInContact = true;
        }

        if (isExistInContact) {
            rawContactIdOfCalendar = rawIdIn;

            // Every entity row is examined for the name and the birthday.
            while (cEntity.moveToNext()) {
                String mimeType = cEntity.getString(cEntity
                        .getColumnIndex(RawContacts.Entity.MIMETYPE));
                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    nameOfContact = cEntity.getString(cEntity.getColumnIndex(StructuredName.DISPLAY_NAME));
                    Log.i(TAG, "Import Birthday name = " + nameOfContact);
                } else if (mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
                    int type = cEntity.getInt(cEntity.getColumnIndex(Event.TYPE));
                    if (type == Event.TYPE_BIRTHDAY) {
                        // A START_DATE longer than ten characters is cut to its first ten, the
                        // yyyy-MM-dd part, before parsing.
                        String strBirth = cEntity.getString(cEntity.getColumnIndex(Event.START_DATE));
                        if (strBirth != null && strBirth.length() > 10)
                            strBirth = strBirth.substring(0, 10);
                        birthDate = parseBirthDate(strBirth);
                        if (birthDate != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(birthDate);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            birthdateOfContact = calendar.getTimeInMillis();
                        } else {
                            Log.e(TAG, "birthDate == null");
                        }
                    }
                }
            }

            // Name and date must both match exactly. A contact renamed since import, or a birthday
            // stored with a time other than midnight, gives 0.
            if (!nameOfContact.equals(nameofCalendar) || (birthdateOfContact != birthdayofCalendar)) {
                rawContactIdOfCalendar = 0;
            }
        }
        if (cEntity != null) {
            cEntity.close();
        }
        
        return rawContactIdOfCalendar;
    }

    /**
     * Chooses the English suffix from the last digit, with 11, 12 and 13 forced to "th". Examples:
     * 21 gives "st", 22 "nd", 13 "th", 30 "th".
     */
    public static String getOrdinalSuffix(int toAge) {
        String strAge = String.valueOf(toAge);
        String sufix = "";
        if (strAge.endsWith("1") && toAge != 11) {
            sufix = "st";
        } else if (strAge.endsWith("2") && toAge != 12) {
            sufix = "nd";
        } else if (strAge.endsWith("3") && toAge != 13) {
            sufix = "rd";
        } else {
            sufix = "th";
        }
        return sufix;
    }
    
    /**
     * Moves the passed calendar to midnight of its current day and returns the same instance, so
     * callers can use it inline.
     */
    public static Calendar clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
    
    /**
     * Returns the _id of the first raw contact row whose contact_id equals contactID, or 0 when
     * none does.
     */
    public static long getRawContactIdByContact(Context context, String contactID) {
        ContentResolver cr = context.getContentResolver();
        long rawContactsId = 0;
        // query Raw Contacts Id by contactId
        Cursor rawContactsIdCur = cr.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID
                + " = ?", new String[] {
            contactID
        }, null);

        // The break makes the body run at most once, so the loop acts as an if.
        while (rawContactsIdCur.moveToFirst()) {
            // get general Raw Contacts Id by contactId, if more than 1, get the
            // first
            rawContactsId = rawContactsIdCur.getLong(rawContactsIdCur
                    .getColumnIndex(RawContacts._ID));
            break; // if more than 1, get the first raw contact
        }
        rawContactsIdCur.close();
        return rawContactsId;
    }

    /**
     * True when the time lies within 24 hours on either side of now, inclusive. Example: 23 hours
     * ahead or 23 hours behind is within; 25 hours ahead is not.
     */
    public static boolean isWithinOneDay(long nextAlertTime) {
        final int MILLISECOND_IN_DAY  = 24 * 3600 * 1000;
        long diff = Math.abs(nextAlertTime - System.currentTimeMillis());

        return diff <= MILLISECOND_IN_DAY;
    }

    /**
     * Shows a prompt with a checkbox. Toggling the box writes preferences_auto_sync_birthday at
     * once, whichever button later closes the dialog. OK runs the supplied listener, and Cancel
     * only dismisses.
     */
    public static void showAutoSyncDialog(final Context context, DialogInterface.OnClickListener next){
        //Use Dialog.Builder to create a alert dialog to show the prompt message
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_cta_prompt, null);
        TextView proptText = (TextView) contentView.findViewById(R.id.lenovo_cta_alert);
        proptText.setText(context.getString(R.string.preferences_auto_sync_birthday_title));

        CheckBox dont_promt_next = (CheckBox) contentView.findViewById(R.id.lenovo_about_cmcc_checkbox);

        dont_promt_next.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences pref = PreferenceUtil.getSharedPreferences(context);
                pref.edit().putBoolean("preferences_auto_sync_birthday", isChecked).apply();
            }
        });

        dialog.setTitle(R.string.lenovo_about_prompt)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, next)
                .setNegativeButton(android.R.string.cancel, null).show();
    }
    
    /**
     * Chooses the avatar. A stored photo file name wins and is loaded from the tmp folder under
     * the external cache directory. Otherwise sex and photoType select a default image (13 with
     * sex 1, 12 with sex 0, 11 with sex -1), and photoType 1 to 10 selects a numbered bundled
     * image. Any other combination leaves the view unchanged.
     */
    public void setBirthdayPhoto(Context context, CircularImage photo, String photoName, int sex, int photoType) {
        if (photoName != null && !photoName.isEmpty()) {
            photo.setImageURI(Uri.parse("file:///" + context.getExternalCacheDir() + "/tmp/" + photoName));
        } else if (sex == 1 && photoType == 13) {
            photo.setImageDrawable(context.getResources().getDrawable(R.drawable.default_image_male));
        } else if (sex == 0 && photoType == 12) {
            photo.setImageDrawable(context.getResources().getDrawable(R.drawable.default_image_female));
        } else if (sex == -1 && photoType == 11) {
            photo.setImageDrawable(context.getResources().getDrawable(R.drawable.default_image));
        } else if (photoType == 1) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_01));
        } else if (photoType == 2) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_02));
        } else if (photoType == 3) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_03));
        } else if (photoType == 4) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_04));
        } else if (photoType == 5) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_05));
        } else if (photoType == 6) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_06));
        } else if (photoType == 7) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_07));
        } else if (photoType == 8) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_08));
        } else if (photoType == 9) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_09));
        } else if (photoType == 10) {
            photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contacts_edit_phone_10));
        }
    }
    
    /**
     * Returns distinct raw contact ids that have a contact event or lunar birthday row and whose
     * birthday is not in the future. A lunar year at or below 1910, or at or above 2036, excludes
     * the contact before any conversion, and a lunar year of 0 skips the lunar check. A contact is
     * added when at least one of its solar and lunar infos exists and none of them is after now.
     */
    public static ArrayList<Long> getBirthdayRawContactIds(Context context) {
        Cursor cRawContactId = null;
        ArrayList<Long> rawContactsId = new ArrayList<Long>();

        // Both mimetypes are matched, but getBirthdayInfoByRawId later keeps only birthday-type
        // events, so other events give no solar info.
        String where = "(mimetype='vnd.android.cursor.item/contact_event' OR mimetype = 'vnd.android.cursor.item/lenovo_contact_lunar_birthday')";
        try {
            cRawContactId = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, 
                    new String[] { Event.RAW_CONTACT_ID },
                    where, 
                    null, 
                    Event.RAW_CONTACT_ID + " ASC");

            if (cRawContactId != null) {
                while (cRawContactId.moveToNext()) {
                    long tmpRawContactId = cRawContactId.getLong(0);

                    // Rows are sorted by raw contact id, so repeats are adjacent, but the contains
                    // check drops duplicates whatever their order.
                    if (!rawContactsId.contains(tmpRawContactId)) {
                        Calendar cal = Calendar.getInstance();
                        long now = cal.getTimeInMillis();

                        BirthdayInfo lunarBirthdayInfo = BirthdayUtils.getBirthdayInfoByRawId(context,
                                tmpRawContactId, 1);

                        if (lunarBirthdayInfo == null || lunarBirthdayInfo.year == 0) {
                            // no lunar birthday or no lunar birth year to check
                        } else if (lunarBirthdayInfo.year <= 1910 || lunarBirthdayInfo.year >= 2036) {
                            continue;
                        } else {
                            LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
                            LunarDate lunarBirthday = new LunarDate(lunarBirthdayInfo.year, lunarBirthdayInfo.month,
                                    lunarBirthdayInfo.day);
                            int[] solarBirthday = lunarUtil.lunarToSolar(lunarBirthday);
                            // cal.set changes only the date and keeps the time of day of now, so a
                            // birthday converted to today's date compares equal to now and is
                            // kept.
                            cal.set(solarBirthday[0], solarBirthday[1], solarBirthday[2]);
                            if (cal.getTimeInMillis() > now) {
                                continue;
                            }
                        }

                        // Same future check for the solar birthday; month - 1 turns the stored
                        // 1-based month into Calendar's 0-based one.
                        BirthdayInfo solarBirthdayInfo = BirthdayUtils.getBirthdayInfoByRawId(context, tmpRawContactId, 0);
                        if (solarBirthdayInfo != null) {
                            cal.set(solarBirthdayInfo.year, solarBirthdayInfo.month - 1, solarBirthdayInfo.day);
                            if (cal.getTimeInMillis() > now) {
                                continue;
                            }
                        }

                        // A contact with neither kind of birthday info is dropped.
                        if (solarBirthdayInfo == null && lunarBirthdayInfo == null) {
                            continue;
                        } else {
                            rawContactsId.add(tmpRawContactId);
                        }
                    }
                } 
                Log.i(TAG, "Import Birthday rawContactId size = " + rawContactsId.size());
            }        
        } catch (Exception e) {
              e.printStackTrace();
        } finally {
            if (cRawContactId != null)
                cRawContactId.close();
        } 
        return rawContactsId;
    }

    
    /**
     * Returns a timestamp whose hour and minute are set in the configured time zone. The Time's
     * date fields are left at the values its constructor gives them, so only the time of day
     * carries meaning, which is all calcAlarmTimes reads from AlertTime.
     */
    public static long getAlertTimeMillis(Context context, int hour, int min) {
        Time tempTime = new Time(PreferenceUtil.getTimeZoneId(context));
        tempTime.hour = hour;
        tempTime.minute = min;
        return tempTime.toMillis(true);
    }
   

    /**
     * Builds a BirthdayInfo from a raw contact's data rows: name, phone number, contact id and a
     * birthday string. The string comes from a birthday-type Event row when islunar is 0, or from
     * data1 of the lunar birthday row when islunar is 1. Returns null when the entity query gives
     * null or no birthday string was found; the raw id is copied into rowId.
     */
    public static BirthdayInfo getBirthdayInfoByRawId(Context context, long rawIdIn, int islunar) {
        Log.i(TAG, "getBirthdayInfoByRawId rawContactId = "+rawIdIn);
        String name = null;
        String number = null;
        String solarStrBirth = "";
        String lunarStrBirth = "";
        long contactId = 0;
    
        Uri entityUri = Uri.withAppendedPath(ContentUris
                .withAppendedId(RawContacts.CONTENT_URI, rawIdIn),
                RawContacts.Entity.CONTENT_DIRECTORY);
        Cursor cEntity = context
                .getContentResolver()
                .query(entityUri, new String[] {
                        RawContacts.Entity.MIMETYPE,
                        RawContacts.Entity.DATA_ID,
                        RawContacts.Entity.IS_PRIMARY,
                        RawContacts.Entity.DATA1,
                        RawContacts.Entity.DATA2,
                        RawContacts.Entity.DATA10,
                        "contact_id"
                }, null, null, null);

        if (cEntity == null) {
            Log.e(TAG, "devy contact no longer exist, rawiId = " + rawIdIn);
            return null;
        }

        // When several rows share a mimetype, the last one read wins, e.g. the last phone number.
        while (cEntity.moveToNext()) {
            String mimeType = cEntity.getString(cEntity
                    .getColumnIndex(RawContacts.Entity.MIMETYPE));
            if (mimeType == null) {
                Log.e(TAG, "devy mimeType == null, continue");
                continue;
            }

            if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                name = cEntity.getString(cEntity
                        .getColumnIndex(StructuredName.DISPLAY_NAME));
                Log.i(TAG, "Import birthdayOfContacts" + " name = " + name);
            } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                number = cEntity.getString(cEntity
                        .getColumnIndex(Phone.NUMBER));
                Log.i(TAG, "Import birthdayOfContacts" + " number = "
                        + number);
            } else if (islunar == 0 && mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
                int type = cEntity.getInt(cEntity.getColumnIndex(Event.TYPE));
                if (type == Event.TYPE_BIRTHDAY) {
                    solarStrBirth = cEntity.getString(cEntity
                            .getColumnIndex(Event.START_DATE));
                    Log.i(TAG, "strBirth "+solarStrBirth);
                    // An empty birthday ends the loop at once, so data rows after it are not read,
                    // their contact_id included.
                    if (solarStrBirth == null || solarStrBirth.isEmpty()) {
                        Log.e(TAG, "birthDate == null");
                        break;
                    }
                    Log.i(TAG, "Import Birthday" + " strBirth = "
                            + solarStrBirth);
                }
            } else if (islunar == 1 && mimeType.equals("vnd.android.cursor.item/lenovo_contact_lunar_birthday")) {
                // The lunar birthday string is taken raw from data1 and parsed later by the
                // BirthdayInfo constructor.
                lunarStrBirth = cEntity.getString(cEntity
                        .getColumnIndex("data1"));
                Log.i(TAG, "lunar strBirth "+lunarStrBirth);
                if (lunarStrBirth == null || lunarStrBirth.isEmpty()) {
                    Log.e(TAG, "birthDate == null");
                    break;
                }
                Log.i(TAG, "Import Birthday" + " strBirth = "
                        + lunarStrBirth);
            } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
            }
            // contact_id is read from each row that reaches this line; all entity rows of one raw
            // contact belong to one contact.
            contactId = cEntity.getLong(cEntity.getColumnIndex("contact_id"));
        }
        cEntity.close();
           
        BirthdayInfo birthdayInfo = null;
        // Only one of the two strings can be filled for a given islunar, so at most one
        // constructor runs; the last argument passes the lunar flag on.
        if (solarStrBirth != null && !solarStrBirth.isEmpty()) {         
            birthdayInfo = new BirthdayInfo(name, number, solarStrBirth, contactId, "account", 0);
        }
        if (lunarStrBirth != null && !lunarStrBirth.isEmpty()) {         
            birthdayInfo = new BirthdayInfo(name, number, lunarStrBirth, contactId, "account", 1);
        }
        
        if (birthdayInfo != null)
            birthdayInfo.rowId = rawIdIn;
        
        return birthdayInfo;
    }
}
