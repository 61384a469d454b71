/*
 * Keeps stored alarm items (reminders, credit cards, flights, remembered dates, countdowns and
 * past-time counters) in step with AlarmManager. A save method writes a row through the
 * ContentResolver, then an update method re-reads that row, computes the next fire time, writes it
 * back as next_alarm_time and arms or cancels a broadcast PendingIntent. Reminders get one alarm
 * per row keyed by the row id, flights share one request code, and the six-slot kinds spread their
 * slots over fixed request-code ranges while arming one PendingIntent for the earliest pending
 * time. Cancel and delete methods rebuild the same action, data URI and request code as the arming
 * method, because AlarmManager matches PendingIntents on those and ignores extras. The rest
 * formats alarm descriptions, reads alert preferences and maintains the reminders' SkipCount
 * column, which getNextReminderAlarmTime uses to push repeating alarms forward.
 */
package com.lenovo.android.calendar.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.alerts.AlarmActivity;
import com.lenovo.android.calendar.alerts.ReminderService;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.remember.LunarDateConverter;

import java.util.Calendar;

/**
 * The six-slot alarm arrays below put the due time itself in slot 0 and advance reminders further
 * before their due date in each higher slot, one bit of the row's card_reminders mask per slot; a
 * 0 entry means the slot is off or already past. For card, countdown and past-time items, scanning
 * from slot 5 down therefore meets the earliest pending time first.
 */
public class ReminderUtils {
    /**
     * Returns createTime only when the alarm flag is exactly 1 and the time is still in the
     * future; otherwise it returns -1, the value updateFlyAlarm treats as a request to cancel.
     */
    private static long validAlarmTime(long createTime, int hasAlarm) {
        Calendar curDate = Calendar.getInstance();
        long cur = curDate.getTimeInMillis();
        return (createTime <= cur || (hasAlarm != 1)) ? -1 : createTime;
    }

    /**
     * Re-reads one flight row, stores its alarm time in next_alarm_time and arms or cancels the
     * flight broadcast. The row's StartDate is the alarm time itself, with no advance offset.
     */
    public static void updateFlyAlarm(Context context, long flyId) {
        Cursor c = null;
        long StartTime = 0;
        int HasAlarm = 0;
        long time = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(CalendarContract2.EventUris.APP_EVENT_FLIGHT, null, "_id=" + flyId, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    StartTime = c.getLong(c.getColumnIndex("StartDate"));
                    HasAlarm = c.getInt(c.getColumnIndex("HasAlarm"));
                    time = validAlarmTime(StartTime, HasAlarm);
                }

                c.close();
            }

        } catch (Exception e) {
            // the alarm time stays 0
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The per-flight data URI keeps the PendingIntents of different flights apart, because
        // every flight uses request code 4369 and Intent matching compares action and data but not
        // extras.
        Uri uri_fly = Uri.parse(CalendarContract2.EventUris.APP_EVENT_FLIGHT + "/" + flyId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent_fly = new Intent("com.lenovo.android.calendar.ACTION_FLY_ALARM", uri_fly);
        intent_fly.putExtra("id", flyId);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and refreshes its id
        // extra, so re-arming replaces this flight's earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4369,
                intent_fly, PendingIntent.FLAG_UPDATE_CURRENT);
        ContentValues values = new ContentValues();
        values.put("next_alarm_time", time);

        // next_alarm_time is written before arming, so the row also records -1 when the alarm is
        // being cancelled.
        context.getContentResolver().update(uri_fly, values, null, null);
        if (time != -1) {
            Log.i("ReminderUtils", "yykkmm ReminderUtils updateFlyAlarmById setAlarmManager:"
                    + DateFormat.format("MM/dd/yy h:mmaa", time) + "Intent:" + intent_fly);
            PreferenceUtil.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            Log.i("ReminderUtils", "yykkmm ReminderUtils updateFlyAlarmById cancel AlarmManager Intent:"
                    + intent_fly);
            alarmManager.cancel(pendingIntent);
        }

    }

    /**
     * Cancel the alarm of the flight item.
     */
    public static void cancelFlyAlarm(Context context, long flightId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Uri uri_fly = Uri.parse(CalendarContract2.EventUris.APP_EVENT_FLIGHT + "/" + flightId);
        Intent intent_fly = new Intent("com.lenovo.android.calendar.ACTION_FLY_ALARM", uri_fly);
        intent_fly.putExtra("id", flightId);
        // The action, URI and request code 4369 mirror updateFlyAlarm so that the cancel matches
        // the armed alarm; the id extra plays no part in the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4369,
                intent_fly, PendingIntent.FLAG_CANCEL_CURRENT);
        Log.i("ReminderUtils", "yykkmm ReminderUtils cancelFlyAlarmById Intent:" + intent_fly);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Re-reads one credit-card row, computes its six reminder slots only when HasAlarm is 1, saves
     * the earliest slot as next_alarm_time and arms just that slot. If HasAlarm is not 1, the row
     * is missing or the query throws, every slot stays 0, next_alarm_time becomes -1 and nothing
     * is armed.
     */
    public static void updateCreditCardAlarm(Context context, long creditcardid) {
        Log.e("ReminderUtils", "yykkmm updateCreditCardAlarmById:" + creditcardid);
        Cursor c = null;
        int HasAlarm = 0;
        long[] alarmtime = {0, 0, 0, 0, 0, 0};
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(CalendarContract2.EventUris.APP_EVENT_CARD, null, "_id=" + creditcardid, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    long StartTime = c.getLong(c.getColumnIndex("StartDate"));
                    int DayOfMonth = c.getInt(c.getColumnIndex("DayOfMonth"));
                    HasAlarm = c.getInt(c.getColumnIndex("HasAlarm"));
                    int Reminders = c.getInt(c.getColumnIndex("card_reminders"));
                    // sms_id decides how computeCreditCardAlarmTimes reads StartDate: -1 marks a
                    // typed-in card with a monthly due day, and any other value marks a card whose
                    // StartDate is a fixed due date.
                    long smsid = c.getLong(c.getColumnIndex("sms_id"));

                    if (HasAlarm == 1) {
                        alarmtime = computeCreditCardAlarmTimes(StartTime, DayOfMonth, Reminders, smsid);
                    }

                }

                c.close();
            }

        } catch (Exception e) {
            // no alarm times are set
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Uri uri_card = Uri.parse(CalendarContract2.EventUris.APP_EVENT_CARD + "/" + creditcardid);

        ContentValues values = new ContentValues();
        // This is -1 when HasAlarm is not 1 or every slot is 0.
        values.put("next_alarm_time",
                getNextCreditcardAlarmTime(HasAlarm, alarmtime));
        context.getContentResolver().update(uri_card, values, null, null);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Slot i uses request code 4403 + i and a reminderType extra that names the slot; all six
        // share one URI, so the request code is what separates them. The loop stops at the first
        // non-zero slot counting down from 5, which is the earliest pending reminder, and leaves
        // the other slots untouched.
        for (int i = 5; i >= 0; i--) {

            Intent intent_card = new Intent("com.lenovo.android.calendar.ACTION_CREDITCARD_ALARM", uri_card);

            intent_card.putExtra("id", creditcardid);
            intent_card.putExtra("reminderType", "reminderType" + i);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4403 + i, intent_card, PendingIntent.FLAG_UPDATE_CURRENT);

            if (alarmtime[i] != 0) {
                Log.i("ReminderUtils", "yykkmm ReminderUtils updateCreditCardAlarmById set AlarmManager:"
                        + DateFormat.format("MM/dd/yy h:mmaa", alarmtime[i]) + " Intent" + intent_card);
                PreferenceUtil.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, alarmtime[i], pendingIntent);
                break;
            }
        }

    }

    // 通用
    public static long getNextReminderAlarmTime(Context context, long startTime, int alarmTime, int alarmType, int skipCount) {
        // Returns the next fire time of a reminder in epoch milliseconds, or -1 when a one-shot
        // reminder has passed or alarmType is outside 0 to 6. Each repeating case takes the clock
        // time from startTime and places it on a candidate date relative to today. It then
        // subtracts the advance offset chosen by alarmTime and moves forward by skipCount periods
        // so that skipped occurrences are passed over.
        Log.e("ReminderUtils", "getNextReminderAlarmTimeById alarmType=" + alarmType);
        long nextAlarmTime = -1;
        // time supplies today's calendar fields (year, month, day, weekDay), which the cases copy
        // onto startTime's clock time; timeNow is the point every candidate is compared against.
        Time time = new Time();
        time.setToNow();
        long timeNow = System.currentTimeMillis();
        long reminderTime = getReminderOffsetMillis(context, alarmTime);
        switch (alarmType) {
            case 0://不重复
                // One-shot: the alarm is startTime minus the offset, kept only while it is still
                // in the future; otherwise nextAlarmTime stays -1, which setReminderAlarm turns
                // into a cancel.
                if ((startTime - reminderTime) > timeNow) {
                    nextAlarmTime = startTime - reminderTime;
                }
                break;

            case 1://每天
                // Daily: today's date is copied onto startTime's clock time. Example: start at
                // 08:00, offset 10 minutes and now 09:00 give 07:50 today, which has passed, so
                // the loop adds one day and returns 07:50 tomorrow.
                Time temp = new Time();
                temp.set(startTime);
                temp.year = time.year;
                temp.month = time.month;
                temp.monthDay = time.monthDay;
                // normalize(true) recomputes the derived fields after the date fields were
                // overwritten, ignoring the daylight-saving flag.
                temp.normalize(true);
                if ((temp.toMillis(false) - reminderTime) > timeNow) {
                    nextAlarmTime = temp.toMillis(false) - reminderTime;
                } else {
                    long plus = temp.toMillis(false) - reminderTime;
                    int count = 0;
                    // Whole 86400000 ms days are added until the candidate is strictly after now.
                    while (plus <= timeNow) {
                        plus += 86400000L;
                        count++;
                    }
                    nextAlarmTime = plus;
                }

                // calculate the skip alarm
                if (skipCount > 0) {
                    nextAlarmTime += 86400000L * skipCount;
                }
                break;

            case 2: // weekdays
                // Weekdays: the candidate is today's date at startTime's clock time. If it is
                // still ahead, it moves two days when today is Saturday (weekDay 6) and one day
                // when today is Sunday (0), so it lands on Monday; from Monday to Friday it stays
                // today.
                Time temp2 = new Time();
                temp2.set(startTime);
                temp2.year = time.year;
                temp2.month = time.month;
                temp2.monthDay = time.monthDay;
                temp2.normalize(true);
                if ((temp2.toMillis(false) - reminderTime) > timeNow) {
                    if (time.weekDay == 6) {
                        nextAlarmTime = temp2.toMillis(false) - reminderTime + 172800000L;
                    } else if (time.weekDay == 0) {
                        nextAlarmTime = temp2.toMillis(false) - reminderTime + 86400000L;
                    } else {
                        nextAlarmTime = temp2.toMillis(false) - reminderTime;
                    }

                } else {
                    // Otherwise the date steps one calendar day at a time until the candidate is
                    // in the future and not a Saturday or Sunday; normalize(true) returns the
                    // millis that the loop condition compares. Example: a Friday evening after the
                    // alarm time steps to Saturday, then Sunday, and stops on Monday.
                    do {
                        temp2.monthDay++;
                    } while (temp2.normalize(true) - reminderTime <= timeNow
                            || temp2.weekDay == 6 || temp2.weekDay == 0);
                    nextAlarmTime = temp2.toMillis(false) - reminderTime;
                }

                // calculate the skip alarm
                if (skipCount > 0) {
                    Time temp3 = new Time();
                    // Each skip moves to the next weekday: Friday jumps 3 days to Monday, Saturday
                    // 2 days, and any other day 1 day. The weekday is read from the
                    // offset-adjusted alarm time itself.
                    for (int i = 0; i < skipCount; i++) {
                        temp3.set(nextAlarmTime);
                        if (temp3.weekDay == 5) {
                            nextAlarmTime = temp3.toMillis(false) + 259200000L;
                        } else if (temp3.weekDay == 6) {
                            nextAlarmTime = temp3.toMillis(false) + 172800000L;
                        } else {
                            nextAlarmTime = temp3.toMillis(false) + 86400000L;
                        }
                    }
                }
                break;

            case 3: // weekly

                // Weekly: reminderDay is startTime's weekday (0 is Sunday) and temp4 is today at
                // startTime's clock time. While that is still ahead, the alarm moves forward to
                // the next reminderDay, counting today. Example: a Wednesday (3) start with today
                // Monday (1) gives +2 days; with today Friday (5) it gives 3 + 7 - 5 = 5 days.
                Time temp4 = new Time();// remind time
                temp4.set(startTime);
                int reminderDay = temp4.weekDay;
                temp4.year = time.year;
                temp4.month = time.month;
                temp4.monthDay = time.monthDay;
                temp4.normalize(true);
                if ((temp4.toMillis(false) - reminderTime) > timeNow) {
                    if (time.weekDay <= reminderDay) {
                        nextAlarmTime = temp4.toMillis(false) - reminderTime + 86400000L * (reminderDay - time.weekDay);
                    } else {
                        nextAlarmTime = temp4.toMillis(false) - reminderTime + 86400000L * (reminderDay + 7 - time.weekDay);
                    }
                } else {
                    // Today's slot has passed. When today is reminderDay or later in the week, the
                    // else loop adds reminderDay + 7 - today days, so a Wednesday reminder missed
                    // on Wednesday fires next Wednesday. Both loops push temp4 forward by weeks
                    // and stop once the candidate is after now.
                    int addon = 1;
                    if (time.weekDay + 1 <= reminderDay) {
                        do {
                            nextAlarmTime = temp4.toMillis(false) - reminderTime + 86400000L * (reminderDay - time.weekDay);
                            temp4.set(temp4.toMillis(false) + addon * 86400000L * 7L); // add one week
                            addon++;
                            if (nextAlarmTime > timeNow) {
                                break;
                            }
                        } while (true);
                    } else {
                        do {
                            nextAlarmTime = temp4.toMillis(false) - reminderTime + 86400000L * (reminderDay + 7 - time.weekDay);
                            temp4.set(temp4.toMillis(false) + addon * 86400000L * 7L); // add one week
                            addon++;
                            if (nextAlarmTime > timeNow) {
                                break;
                            }
                        } while (true);
                    }
                }
                // Each skip adds one week, 604800000 ms.
                if (skipCount > 0) {
                    nextAlarmTime = nextAlarmTime + 604800000L * skipCount;
                }
                break;

            case 4: // monthly on the same weekday of the same week
                // Monthly on the nth weekday: weekIndex is the zero-based week of startTime within
                // its month, so day 15 gives (15 - 1) / 7 = 2, the third occurrence. The candidate
                // is rebuilt in the current month from the weekday of that month's first day.
                Time temp5 = new Time();
                temp5.set(startTime);
                reminderDay = temp5.weekDay;
                int weekIndex = (temp5.monthDay - 1) / 7;

                temp5.year = time.year;
                temp5.month = time.month;
                temp5.monthDay = 1;

                temp5.normalize(true);// first day of this month
                int firstMonthDay = temp5.weekDay;
                // getWeekDayOffset gives the day of month of the first reminderDay, and weekIndex
                // weeks are added to reach the nth one. Example: in a month starting on Thursday,
                // with a Tuesday reminder and weekIndex 2, the first Tuesday is the 6th, so the
                // result is the 20th.
                int addon = getWeekDayOffset(firstMonthDay, reminderDay);
                temp5.monthDay = weekIndex * 7 + addon;
                temp5.normalize(true);
                // If this month's occurrence minus the offset is already before now, the same nth
                // weekday of next month is used.
                if (temp5.toMillis(false) - reminderTime < timeNow) {
                    temp5.month += 1;
                    temp5.monthDay = 1;
                    temp5.normalize(true);// first day of next month
                    firstMonthDay = temp5.weekDay;
                    addon = getWeekDayOffset(firstMonthDay, reminderDay);
                    temp5.monthDay = weekIndex * 7 + addon;
                    temp5.normalize(true);
                }
                nextAlarmTime = temp5.toMillis(false) - reminderTime;

                // calculate the skip alarm
                if (skipCount > 0) {
                    Time temp6 = new Time();
                    // Each skip recomputes the nth weekday in the month after the current alarm.
                    for (int i = 0; i < skipCount; i++) {
                        temp6.set(nextAlarmTime);
                        temp6.month += 1;
                        temp6.monthDay = 1;
                        temp6.normalize(true);
                        firstMonthDay = temp6.weekDay;
                        addon = getWeekDayOffset(firstMonthDay, reminderDay);
                        temp6.monthDay = weekIndex * 7 + addon;
                        temp6.normalize(true);
                        nextAlarmTime = temp6.toMillis(false);
                    }
                }
                break;
            case 5: // monthly
                // Monthly: startTime's day of month and clock time are placed in the current year
                // and month, moved one month later if already past after the offset; skips then
                // add whole months through normalize.
                Time temp7 = new Time();
                temp7.set(startTime);
                temp7.year = time.year;
                temp7.month = time.month;
                temp7.normalize(true);

                if ((temp7.toMillis(false) - reminderTime) < timeNow) {
                    temp7.month += 1;
                    temp7.normalize(true);
                }
                nextAlarmTime = temp7.toMillis(false) - reminderTime;

                // calculate the skip alarm
                if (skipCount > 0) {
                    Time temp8 = new Time();
                    temp8.set(nextAlarmTime);
                    temp8.month += skipCount;
                    temp8.normalize(true);
                    nextAlarmTime = temp8.toMillis(false);
                }
                break;
            case 6: // yearly
                // Yearly: startTime's month, day and clock time are placed in the current year, or
                // in next year when already past; skips add whole years.
                Time temp9 = new Time();
                temp9.set(startTime);
                temp9.year = time.year;
                temp9.normalize(true);

                if ((temp9.toMillis(false) - reminderTime) < timeNow) {
                    temp9.year += 1;
                    temp9.normalize(true);
                }
                nextAlarmTime = temp9.toMillis(false) - reminderTime;

                // calculate the skip alarm
                if (skipCount > 0) {
                    Time temp10 = new Time();
                    temp10.set(nextAlarmTime);
                    temp10.year += skipCount;
                    temp10.normalize(true);
                    nextAlarmTime = temp10.toMillis(false);
                }
                break;
            default:
                break;
        }
        Log.i("ReminderUtils", "yykkmm ReminderUtils getNextReminderAlarmTime" + " return:"
                + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n" + " long:" + nextAlarmTime);

        return nextAlarmTime;
    }

    /**
     * Returns the earliest pending slot by scanning down from slot 5, or -1 when HasAlarm is not 1
     * or every slot is 0. Example: slots {due, due - 1 day, 0, 0, 0, 0} give due - 1 day.
     */
    public static long getNextCreditcardAlarmTime(int HasAlarm, long[] alarmtime) {
        long nextAlarmTime = -1;

        if (HasAlarm == 1) {
            for (int i = 5; i >= 0; i--) {
                if (alarmtime[i] > 0) {
                    nextAlarmTime = alarmtime[i];
                    break;
                }
            }
        }
        Log.i("ReminderUtils", "yykkmm ReminderUtils getNextCreditcardAlarmTime" + " return:"
                + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n" + " long:" + nextAlarmTime);
        return nextAlarmTime;

    }

    /**
     * Returns the highest-index positive slot, or -1 when no slot is positive; updateRememberAlarm
     * arms whatever this returns.
     */
    public static long getNextRememberAlarmTime(int HasAlarm, long[] alarmtime) {
        long nextAlarmTime = -1;
        for (int i = 5; i >= 0; i--) {
            if (alarmtime[i] > 0) {
                nextAlarmTime = alarmtime[i];
                break;
            }
        }
        Log.i("ReminderUtils", "yykkmm ReminderUtils getNextRememberAlarmTime" + " return:"
                + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n" + " long:" + nextAlarmTime);
        return nextAlarmTime;

    }


    /**
     * Returns the highest-index positive slot, which for countdown slots is the earliest pending
     * time, or -1 when every slot is 0.
     */
    public static long getNextCountdownAlarmTime(int HasAlarm, long[] alarmtime) {
        long nextAlarmTime = -1;
        for (int i = 5; i >= 0; i--) {
            if (alarmtime[i] > 0) {
                nextAlarmTime = alarmtime[i];
                break;
            }
        }
        Log.i("ReminderUtils", "yykkmm ReminderUtils getNextCountdownAlarmTime" + " return:"
                + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n" + " long:" + nextAlarmTime);
        return nextAlarmTime;

    }

    /**
     * Returns the highest-index positive slot, which for past-time slots is the earliest pending
     * time, or -1 when every slot is 0.
     */
    public static long getNextPasttimeAlarmTime(int HasAlarm, long[] alarmtime) {
        long nextAlarmTime = -1;
        for (int i = 5; i >= 0; i--) {
            if (alarmtime[i] > 0) {
                nextAlarmTime = alarmtime[i];
                break;
            }
        }
        Log.i("ReminderUtils", "yykkmm ReminderUtils getNextPasttimeAlarmTime" + " return:"
                + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n" + " long:" + nextAlarmTime);
        return nextAlarmTime;

    }

    /**
     * Returns the 1-based day of month of the first reminderDay in a month whose first day falls
     * on firstMonthDay. Both values are remapped so that Monday is 1 and Sunday is 7 instead of 0;
     * a wrap into the following week is then exactly the reminderDay < firstMonthDay case.
     * Example: a month starting Thursday (4) with a Sunday reminder (0 becomes 7) gives 7 - 4 + 1
     * = 4, and a Tuesday reminder (2) gives 2 - 4 + 8 = 6.
     */
    private static int getWeekDayOffset(int firstMonthDay, int reminderDay) {
        if (reminderDay == 0) {
            reminderDay = 7;
        }
        if (firstMonthDay == 0) {
            firstMonthDay = 7;
        }
        return (reminderDay < firstMonthDay) ? (reminderDay - firstMonthDay + 8) : (reminderDay - firstMonthDay + 1);
    }

    /**
     * Re-reads one reminder row, stores getNextReminderAlarmTime's result as next_alarm_time and
     * arms or cancels the reminder broadcast. If the query fails or finds no row, the zero
     * defaults describe a one-shot reminder with HasAlarm 0, which leads to a cancel.
     */
    public static void setReminderAlarm(Context context, long reminderId) {

        Log.e("ReminderUtils", "yykkmm setReminderAlarmById id=" + reminderId);
        long startTime = 0;
        int alarmTime = 0;
        int alarmType = 0;
        int skipCount = 0;
        int HasAlarm = 0;
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(CalendarContract2.EventUris.APP_EVENT_REMINDER, null, "_id=" + reminderId, null, null);
            if (c != null) {
                if (c.moveToFirst()) {

                    startTime = c.getLong(c.getColumnIndex("StartDate"));
                    alarmTime = c.getInt(c.getColumnIndex("alarm_time"));
                    alarmType = c.getInt(c.getColumnIndex("alarm_type"));
                    HasAlarm = c.getInt(c.getColumnIndex("HasAlarm"));
                    skipCount = c.getInt(c.getColumnIndex("SkipCount"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }


        Uri uri_remind = Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + reminderId);
        ContentValues values = new ContentValues();
        long time = getNextReminderAlarmTime(context, startTime, alarmTime, alarmType, skipCount);
        values.put("next_alarm_time", time);

        context.getContentResolver().update(uri_remind, values, null, null);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent_reminder = new Intent("com.lenovo.android.calendar.ACTION_REMINDER_ALARM", uri_remind);
        intent_reminder.putExtra("id", reminderId);
        // The request code is the row id narrowed to int, giving one PendingIntent per reminder;
        // cancelReminderAlarm rebuilds the same code, action and URI.
        int requsetcode = (int) reminderId;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requsetcode,
                intent_reminder, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only a one-shot reminder with HasAlarm 0 is cancelled at this point; repeating types go
        // on to be armed whatever HasAlarm holds.
        if (HasAlarm == 0 && alarmType == 0) {
            Log.i("ReminderUtils", "yykkmm ReminderUtils updateReminderAlarmById cancel AlarmManager Intent:"
                    + intent_reminder);
            alarmManager.cancel(pendingIntent);
        } else {
            Time now = new Time();
            now.setToNow();
            // One-shot: only a future time is armed, and -1 or a past time cancels.
            if (alarmType == 0) {
                if (time > now.toMillis(false)) {
                    Log.i("ReminderUtils", "yykkmm ReminderUtils updateReminderAlarmById setAlarmManager not repeat:"
                            + DateFormat.format("MM/dd/yy h:mmaa", time) + "Intent:" + intent_reminder);
                    Time temp3 = new Time();
                    temp3.set(time);
                    Log.i("ReminderUtils", "yykkmm updateReminderAlarmById setAlarmManager not repeat second:"
                            + temp3.toString());

                    PreferenceUtil.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, time, pendingIntent);
                } else {
                    Log.i("ReminderUtils", "yykkmm ReminderUtils updateReminderAlarmById cancel AlarmManager Intent:"
                            + intent_reminder);
                    alarmManager.cancel(pendingIntent);
                }
            } else {//repeat
                // Repeating: a time that is not after now is armed one day later instead.
                if (time > now.toMillis(false)) {
                    Log.i("ReminderUtils", "yykkmm ReminderUtils updateReminderAlarmById setAlarmManager1 start from:"
                            + DateFormat.format("MM/dd/yy h:mmaa", time) + "Intent:" + intent_reminder);
                    PreferenceUtil.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, time, pendingIntent);
                } else {
                    Log.i("ReminderUtils", "yykkmm ReminderUtils updateReminderAlarmById setAlarmManager2 start from:"
                            + DateFormat.format("MM/dd/yy h:mmaa", 86400000L + time) + "Intent:" + intent_reminder);
                    PreferenceUtil.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, 86400000L + time, pendingIntent);
                }
            }
        }

    }

    /**
     * Removes the posted notification for this event; the id comes from
     * ReminderService.buildNotificationId, so callers must pass the same event id and type that
     * were used when posting.
     */
    public static void cancelNotification(Context context, long eventId, String type) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ReminderService.buildNotificationId(eventId, type));
    }

    /**
     * Builds a one-shot activity PendingIntent that opens AlarmActivity for an item, choosing the
     * content URI from the action string. An action outside the seven listed leaves the data URI
     * null.
     */
    public static PendingIntent createAlarmIntent(Context context, long eventId, String action, String reminderType) {
        Uri uri = null;
        if ("action.start_creditcard_alarm".equals(action))
            uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_CARD + "/" + eventId);
        else if ("action.start_reminder_alarm".equals(action))
            uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + eventId);
        else if ("action.start_fly_alarm".equals(action))
            uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_FLIGHT + "/" + eventId);
        else if ("action.start_birthday_alarm".equals(action))
            uri = Uri.parse(CalendarContract2.BirthdayUris.APP_BIRTHDAY + "/" + eventId);
        else if ("action.start_remember_alarm".equals(action))
            uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMEMBER + "/" + eventId);
        else if ("action.start_countdown_alarm".equals(action))
            uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN + "/" + eventId);
        else if ("action.start_pasttime_alarm".equals(action))
            uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_PASTTIME + "/" + eventId);

        Intent intent = new Intent(action);
        intent.setData(uri);
        // setClass makes the intent explicit, and FLAG_ACTIVITY_NEW_TASK is required for starting
        // an activity from a context that is not an activity.
        intent.setClass(context, AlarmActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", eventId);
        // reminderType is optional; cancelAlarm passes null, which does not affect matching
        // because extras are not compared.
        if (reminderType != null) {
            intent.putExtra("reminderType", reminderType);
        }

        // Every item uses request code 0, so the action and data URI are what separate the
        // PendingIntents of different items and kinds.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    /**
     * Counterpart of cancelAlarm: arms the item's own alarm again from its stored row, by the
     * kind that the alarm-screen action names.
     */
    public static void startAlarm(Context context, long eventId, String action) {
        // The birthday action, which createAlarmIntent handles, has no branch here, so it does
        // nothing, like any unknown action.
        if ("action.start_reminder_alarm".equals(action)) {
            setReminderAlarm(context, eventId);
        } else if ("action.start_remember_alarm".equals(action)) {
            updateRememberAlarm(context, eventId);
        } else if ("action.start_countdown_alarm".equals(action)) {
            updateCountdownAlarm(context, eventId);
        } else if ("action.start_pasttime_alarm".equals(action)) {
            updatePasttimeAlarm(context, eventId);
        } else if ("action.start_creditcard_alarm".equals(action)) {
            updateCreditCardAlarm(context, eventId);
        } else if ("action.start_fly_alarm".equals(action)) {
            updateFlyAlarm(context, eventId);
        }
    }

    /**
     * Cancels an alarm whose operation is the activity PendingIntent from createAlarmIntent; the
     * match is on action, data URI, target class and request code 0. The broadcast alarms armed by
     * the update methods are not affected.
     */
    public static void cancelAlarm(Context context, long eventId, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(context, eventId, action, null));
    }

    /**
     * Return the reminder offset in millisecond accord to the reminder position.
     */
    private static long getReminderOffsetMillis(Context context, int position) {
        // position indexes reminder_minutes_values, and the minutes are converted to milliseconds;
        // for example 15 gives 15 × 60 × 1000 = 900000. A position past the end of the array gives
        // 0, which puts the alarm at the start time itself.
        int[] reminderValues = context.getResources().getIntArray(R.array.reminder_minutes_values);
        return ((reminderValues != null) && (reminderValues.length > position)) ? (reminderValues[position] * 60 * 1000L) : 0;
    }

    /**
     * Finds the card's due time and turns it into six slots, each kept only while it is still in
     * the future. For an imported card (smsid not -1), startTime is the due time and a past one
     * yields all zeros. For a typed-in card, the due time is dayOfMonth at startTime's clock time
     * in the current or next month.
     */
    public static long[] computeCreditCardAlarmTimes(long startTime, int dayOfMonth, int reminder, long smsid) {
        long[] alarmTimes = {0, 0, 0, 0, 0, 0};

        Calendar myCal = Calendar.getInstance();
        long nowTime = myCal.getTimeInMillis();

        long dueTime;
        if (smsid != -1) {
            if (nowTime >= startTime) {
                //过期了，不处理
                return alarmTimes;
            }
            dueTime = startTime;

        } else {//key-in
            // Typed-in card: the current month is tried first, and a day beyond its length or a
            // moment already reached moves the due date to the next month. Example: dayOfMonth 31
            // in a 30-day month goes to a following 31-day month; once January 31 has passed,
            // February has no day 31, so all zeros come back.
            int monthDelay = 0;
            myCal.setTimeInMillis(startTime);
            int hourOfDay = myCal.get(Calendar.HOUR_OF_DAY);
            int minute = myCal.get(Calendar.MINUTE);

            myCal = Calendar.getInstance();
            int actualMaximum = myCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (dayOfMonth <= actualMaximum) {
                myCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCal.set(Calendar.MINUTE, minute);
                myCal.set(Calendar.SECOND, 0);
                myCal.set(Calendar.MILLISECOND, 0);
                if (nowTime >= myCal.getTimeInMillis()) {
                    monthDelay++;
                }
            } else {
                monthDelay++;
            }

            // add rolls the year over as needed, and the month's length is read again after the
            // move.
            myCal.add(Calendar.MONTH, monthDelay);

            actualMaximum = myCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (dayOfMonth <= actualMaximum) {
                //设置下次提醒时间
                myCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCal.set(Calendar.MINUTE, minute);
                myCal.set(Calendar.SECOND, 0);
                myCal.set(Calendar.MILLISECOND, 0);
                dueTime = myCal.getTimeInMillis();
            } else {
                Log.e("ReminderUtils", "yykkmm this should never happen");
                return alarmTimes;
            }
        }

        // Bit k of reminder enables slot k, placed k days before the due time, with slot 0 at the
        // due time itself; a slot whose time is not after now stays 0. Example: reminder 3, due on
        // the 10th at 09:00 and now the 9th at 10:00 give slot 0 the due time, while slot 1 (the
        // 9th at 09:00) has passed and is 0.
        if ((reminder & 1) != 0) {
            alarmTimes[0] = (dueTime > nowTime) ? dueTime : 0;
        } else {
            alarmTimes[0] = 0;
        }
        if ((reminder & 2) != 0) {
            alarmTimes[1] = (dueTime - 86400000L > nowTime) ? dueTime - 86400000L : 0;
        } else {
            alarmTimes[1] = 0;
        }

        if ((reminder & 4) != 0) {
            alarmTimes[2] = (dueTime - 172800000L > nowTime) ? dueTime - 172800000L : 0;
        } else {
            alarmTimes[2] = 0;
        }

        if ((reminder & 8) != 0) {
            alarmTimes[3] = (dueTime - 259200000L > nowTime) ? dueTime - 259200000L : 0;
        } else {
            alarmTimes[3] = 0;
        }

        if ((reminder & 0x10) != 0) {
            alarmTimes[4] = (dueTime - 345600000L > nowTime) ? dueTime - 345600000L : 0;
        } else {
            alarmTimes[4] = 0;
        }

        if ((reminder & 0x20) != 0) {
            alarmTimes[5] = (dueTime - 432000000L > nowTime) ? dueTime - 432000000L : 0;
        } else {
            alarmTimes[5] = 0;
        }

        return alarmTimes;
    }

    /**
     * Deletes the row first and then cancels its broadcast alarm; the cancel needs only the id, so
     * it still matches after the row is gone.
     */
    public static void deleteReminder(Context context, long reminderId) {
        String dest = CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + reminderId;
        Uri uri_remind = Uri.parse(dest);
        context.getContentResolver().delete(uri_remind, null, null);

        cancelReminderAlarm(context, reminderId);
    }

    /**
     * Deletes the card row and then cancels all six of its slot alarms.
     */
    public static void deleteCreditCard(Context context, long creditId) {
        String dest = CalendarContract2.EventUris.APP_EVENT_CARD + "/" + creditId;
        Uri uri_card = Uri.parse(dest);
        context.getContentResolver().delete(uri_card, null, null);
        cancelCreditCardAlarm(context, creditId);
    }

    /**
     * Rebuilds the exact PendingIntent that setReminderAlarm registers (same action, URI and
     * request code (int) reminderId) so that AlarmManager finds and removes it.
     */
    private static void cancelReminderAlarm(Context context, long reminderId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String dest = CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + reminderId;
        Uri uri_reminder = Uri.parse(dest);
        Intent intent_reminder = new Intent("com.lenovo.android.calendar.ACTION_REMINDER_ALARM", uri_reminder);
        intent_reminder.putExtra("id", reminderId);
        int requsetcode = (int) reminderId;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requsetcode, intent_reminder, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.i("ReminderUtils", "yykkmm ReminderUtils cancelReminderAlarmById id:" + reminderId + "; Intent:"
                + intent_reminder);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Cancels slots 0 to 5 under request codes 4403 to 4408, the codes updateCreditCardAlarm arms,
     * whichever of them is currently set.
     */
    private static void cancelCreditCardAlarm(Context context, long creditId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The id must fit in an int, or Integer.parseInt throws NumberFormatException. The int id
        // extra differs from the long one used when arming, which does not matter because extras
        // are not matched.
        int id = Integer.parseInt(Long.toString(creditId));
        String dest = CalendarContract2.EventUris.APP_EVENT_CARD + "/" + creditId;
        Uri uri_card = Uri.parse(dest);
        for (int i = 0; i < 6; i++) {
            Intent intent_card = new Intent("com.lenovo.android.calendar.ACTION_CREDITCARD_ALARM", uri_card);
            intent_card.putExtra("id", id);
            intent_card.putExtra("reminderType", "reminderType" + i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4403 + i, intent_card, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.i("ReminderUtils", "yykkmm ReminderUtils cancelCreditCardAlarmById id:" + id + "; Intent:"
                    + intent_card);
            alarmManager.cancel(pendingIntent);
        }

    }

    /**
     * update the alarms of all credit cards.
     */
    private static void updateAllCreditCardAlarms(Context context) {
        // Re-arms every card row in cursor order through updateCreditCardAlarm; an exception from
        // any row ends the pass early, and the finally block still closes the cursor.
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(CalendarContract2.EventUris.APP_EVENT_CARD, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long creditCardId = c.getLong(c.getColumnIndex("_id"));
                        Log.i("ykm", "yykkmm updateAllCreditCardAlarm update CreditCard id:" + creditCardId);
                        updateCreditCardAlarm(context, creditCardId);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * update the alarms of all reminders.
     */
    private static void updateAllReminderAlarms(Context context) {
        // Re-arms every reminder row in cursor order through setReminderAlarm; an exception ends
        // the pass early, and the cursor is closed in finally.
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(CalendarContract2.EventUris.APP_EVENT_REMINDER, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long reminderId = c.getLong(c.getColumnIndex("_id"));
                        Log.i("ykm", "yykkmm updateAllReminderAlarm update CreditCard id:" + reminderId);
                        setReminderAlarm(context, reminderId);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Overload for typed-in cards: passing smsid -1 selects the monthly due-day rules.
     */
    public static void saveCreditCard(Context context, int editType, String title, String description, long startTime, int hasAlarm,
                                      int reminders, int dayofmonth, int org, long creditCardId, int skipCount, String updaterid) {
        saveCreditCard(context, editType, title, description, startTime, hasAlarm,
                reminders, dayofmonth, -1L, org, creditCardId, skipCount, updaterid);
    }

    /**
     * Writes a card row and then re-arms it. An imported card first deletes any row with the same
     * sms_id, so importing the same message again replaces the earlier card. A dayofmonth of -1
     * means today's day of month, and a hasAlarm of -1 means on.
     */
    public static void saveCreditCard(Context context, int editType, String title, String description, long startTime, int hasAlarm,
                                      int reminders, int dayofmonth, long smsid, int org, long creditCardId, int skipCount, String updaterid) {
        if (smsid != -1) {
            context.getContentResolver().delete(
                    CalendarContract2.EventUris.APP_EVENT_CARD,
                    "sms_id=" + smsid,
                    null);
        }
        ContentValues values = new ContentValues();
        if (title != null) {
            values.put("Title", title);
        }
        if (description != null) {
            values.put("Description", description);
        }
        if (updaterid != null) {
            values.put("OtherDescription", updaterid);
        }
        Time time = new Time();
        // Seconds are zeroed so the stored time falls on a whole minute.
        time.set(startTime);
        time.second = 0;
        values.put("StartDate", time.toMillis(false));
        if (dayofmonth == -1) {
            Time timetoNow = new Time();
            timetoNow.setToNow();
            values.put("DayOfMonth", timetoNow.monthDay);
        } else {
            values.put("DayOfMonth", dayofmonth);
        }
        if (hasAlarm == -1) {
            values.put("HasAlarm", 1);
        } else {
            values.put("HasAlarm", hasAlarm);
        }
        // Imported cards are stored with alarm_type 0 and typed-in cards with 5, the code that
        // formatAlarmDescription renders as monthly.
        if (smsid != -1) {
            values.put("alarm_type", 0);
        } else {
            values.put("alarm_type", 5);
        }
        values.put("card_reminders", reminders);
        values.put("type", 0);
        values.put("sms_id", smsid);
        values.put("org", org);

        // A new row is inserted when there is no id yet or editType is 0, and the new id is taken
        // from the returned URI; otherwise the existing row is updated in place.
        if (creditCardId == -1 || editType == 0) {
            Uri uri = context.getContentResolver().insert(
                    CalendarContract2.EventUris.APP_EVENT_CARD,
                    values);
            creditCardId = ContentUris.parseId(uri);
        } else {
            Uri uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_CARD + "/" + creditCardId);
            context.getContentResolver().update(uri, values, null, null);
        }

        updateCreditCardAlarm(context, creditCardId);

    }

    /**
     * Returns dayOfMonth at startTime's hour and minute, in this month if today has not passed
     * that day and the month is long enough, otherwise in next month. Example: today the 20th with
     * dayOfMonth 5 gives the 5th of next month. Only days are compared, so when today is
     * dayOfMonth the result is today even if the hour has gone; seconds and milliseconds keep the
     * current clock's values.
     */
    public static long getNextDueTimeOfMonth(long startTime, int dayOfMonth) {
        Calendar myCal = Calendar.getInstance();
        myCal.setTimeInMillis(startTime);
        int hourOfDay = myCal.get(Calendar.HOUR_OF_DAY);
        int minute = myCal.get(Calendar.MINUTE);

        myCal = Calendar.getInstance();
        myCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        myCal.set(Calendar.MINUTE, minute);

        int today = myCal.get(Calendar.DAY_OF_MONTH);
        int actualMaximum = myCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (today <= dayOfMonth && dayOfMonth <= actualMaximum) {
            myCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        } else {
            myCal.add(Calendar.MONTH, 1);
            myCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }
        return myCal.getTimeInMillis();
    }

    /**
     * Stores a past-time item as type 6: state holds the unit code reminderType and org holds the
     * count daynum, both read back by updatePasttimeAlarm. The method inserts when oldId is -1,
     * otherwise updates that row, then re-arms it, and always returns true.
     */
    public static boolean savePasttime(Context context, String title, String description, long startTime, int hasAlarm,
                                       long oldId, int reminders, int isLunar, long daynum, int reminderType) {
        boolean result = true;
        ContentValues values = new ContentValues();
        values.put("StartDate", startTime);
        values.put("Title", title);
        values.put("Description", description);
        values.put("OtherDescription", "");
        values.put("state", reminderType);
        values.put("org", daynum);
        if (hasAlarm == -1) {
            values.put("HasAlarm", 1);
        } else {
            values.put("HasAlarm", hasAlarm);
        }
        values.put("alarm_time", 0);
        values.put("alarm_type", 0);
        values.put("card_reminders", reminders);
        values.put("type", 6);
        values.put("sms_id", -1);

        if (oldId == -1) {
            Uri uri = context.getContentResolver().insert(
                    CalendarContract2.EventUris.APP_EVENT_PASTTIME,
                    values);
            oldId = ContentUris.parseId(uri);
        } else {
            Uri uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_PASTTIME + "/" + oldId);
            context.getContentResolver().update(uri, values, null, null);
        }
        updatePasttimeAlarm(context, oldId);
        return result;
    }

    /**
     * Re-reads a past-time row, computes its six slots, stores the earliest as next_alarm_time and
     * arms that slot under request code 4488 + slot. The slots are computed whatever the row's
     * HasAlarm value; a missing row or a failed query leaves all of them 0, so nothing is armed.
     */
    public static void updatePasttimeAlarm(Context context, long updaterId) {
        Log.e("ReminderUtils", "yykkmm updatePasttimeAlarmById:" + updaterId);
        Cursor c = null;
        int HasAlarm = 0;
        long[] alarmtime = {0, 0, 0, 0, 0, 0};
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(CalendarContract2.EventUris.APP_EVENT_PASTTIME, null, "_id=" + updaterId, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    long StartTime = c.getLong(c.getColumnIndex("StartDate"));
                    HasAlarm = c.getInt(c.getColumnIndex("HasAlarm"));
                    int Reminders = c.getInt(c.getColumnIndex("card_reminders"));
                    int daynum = c.getInt(c.getColumnIndex("org"));
                    int reminderType = c.getInt(c.getColumnIndex("state"));

                    alarmtime = computePasttimeAlarmTimes(StartTime, Reminders, daynum, reminderType);
                }
                c.close();
            }
        } catch (Exception e) {
            // no alarm times are set
        } finally {
            if (c != null) {
                c.close();
            }

        }

        Uri uri_card = Uri.parse(CalendarContract2.EventUris.APP_EVENT_PASTTIME + "/" + updaterId);

        ContentValues values = new ContentValues();
        values.put("next_alarm_time",
                getNextPasttimeAlarmTime(HasAlarm, alarmtime));
        context.getContentResolver().update(uri_card, values, null, null);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 5; i >= 0; i--) {
            Intent intent_card = new Intent("com.lenovo.android.calendar.ACTION_PASTTIME_ALARM", uri_card);

            intent_card.putExtra("id", updaterId);
            intent_card.putExtra("reminderType", "reminderType" + i);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4488 + i, intent_card, PendingIntent.FLAG_UPDATE_CURRENT);

            if (alarmtime[i] != 0) {
                Log.i("ReminderUtils", "yykkmm ReminderUtils updatePasttimeAlarmById set AlarmManager:"
                        + DateFormat.format("MM/dd/yy h:mmaa", alarmtime[i]) + " Intent" + intent_card);
                PreferenceUtil.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, alarmtime[i], pendingIntent);
                break;
            }
        }

    }

    /**
     * Computes the six reminder times of a past-time item; the due time is
     * daynum days (type 0), weeks (type 1) or months (type 2) after the start.
     */
    public static long[] computePasttimeAlarmTimes(long startTime, int Reminders, int daynum, int reminderType) {
        long[] alarmTimes = {0, 0, 0, 0, 0, 0};
        long dueTime = 0;

        Calendar myCal = Calendar.getInstance();
        long nowTime = myCal.getTimeInMillis();
        // Unit 0 adds daynum days, unit 1 adds daynum weeks, and unit 2 adds daynum calendar
        // months through Time.normalize so that month lengths are respected; any other unit leaves
        // dueTime 0 and every slot 0. Example: a January 1 start with daynum 2 and unit 2 gives
        // March 1 at the same clock time.
        if (reminderType == 0) {
            dueTime = startTime + daynum * 86400000L;
        } else if (reminderType == 1) {
            dueTime = startTime + Long.parseLong("7") * daynum * 86400000L;
        } else if (reminderType == 2) {
            Time temp = new Time();
            temp.set(startTime);
            temp.month += daynum;
            dueTime = temp.normalize(true);
        }

        // Slots sit 0, 1, 3, 7, 15 and 30 days before the due time (1296000000 ms is 15 days and
        // 2592000000 ms is 30), one bit of Reminders each, and each is kept only while it is still
        // ahead.
        if (nowTime < dueTime) {
            if ((Reminders & 1) != 0) {
                alarmTimes[0] = (dueTime > nowTime) ? dueTime : 0;
            } else {
                alarmTimes[0] = 0;
            }
            if ((Reminders & 2) != 0) {
                alarmTimes[1] = (dueTime - 86400000L > nowTime) ? dueTime - 86400000L : 0;
            } else {
                alarmTimes[1] = 0;
            }

            if ((Reminders & 4) != 0) {
                alarmTimes[2] = (dueTime - 259200000L > nowTime) ? dueTime - 259200000L : 0;
            } else {
                alarmTimes[2] = 0;
            }

            if ((Reminders & 8) != 0) {
                alarmTimes[3] = (dueTime - 604800000L > nowTime) ? dueTime - 604800000L : 0;
            } else {
                alarmTimes[3] = 0;
            }

            if ((Reminders & 0x10) != 0) {
                alarmTimes[4] = (dueTime - 1296000000L > nowTime) ? dueTime - 1296000000L : 0;
            } else {
                alarmTimes[4] = 0;
            }

            if ((Reminders & 0x20) != 0) {
                alarmTimes[5] = (dueTime - 2592000000L > nowTime) ? dueTime - 2592000000L : 0;
            } else {
                alarmTimes[5] = 0;
            }
        }

        return alarmTimes;
    }

    /**
     * Deletes the past-time row and then cancels its slot alarms.
     */
    public static void deletePasttime(Context context, long pasttimeId) {
        String dest = CalendarContract2.EventUris.APP_EVENT_PASTTIME + "/" + pasttimeId;
        Uri uri_remind = Uri.parse(dest);
        context.getContentResolver().delete(uri_remind, null, null);
        cancelPasttimeAlarm(context, pasttimeId);
    }

    /**
     * Cancels request codes 4488 to 4493, the six slots updatePasttimeAlarm may arm; as for cards,
     * the id must fit in an int for parseInt.
     */
    private static void cancelPasttimeAlarm(Context context, long pasttimeId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int id = Integer.parseInt(Long.toString(pasttimeId));
        String dest = CalendarContract2.EventUris.APP_EVENT_PASTTIME + "/" + pasttimeId;
        Uri uri_card = Uri.parse(dest);
        for (int i = 0; i < 6; i++) {
            Intent intent_card = new Intent("com.lenovo.android.calendar.ACTION_PASTTIME_ALARM", uri_card);
            intent_card.putExtra("id", id);
            intent_card.putExtra("reminderType", "reminderType" + i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4488 + i, intent_card, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.i("ReminderUtils", "yykkmm ReminderUtils cancelPasttimeAlarmById id:" + id + "; Intent:"
                    + intent_card);
            alarmManager.cancel(pendingIntent);
        }

    }

    /**
     * Saves a countdown item (type 5); isLunar goes to state. Same defaults and insert-or-update
     * rule as savePasttime.
     */
    public static boolean saveCountdown(Context context, String title, String description, long startTime, int hasAlarm,
                                        long oldId, int reminders, int isLunar) {
        boolean result = true;
        ContentValues values = new ContentValues();
        values.put("StartDate", startTime);
        values.put("Title", title);
        values.put("Description", description);
        values.put("OtherDescription", "");
        values.put("state", isLunar);
        if (hasAlarm == -1) {
            values.put("HasAlarm", 1);
        } else {
            values.put("HasAlarm", hasAlarm);
        }
        values.put("alarm_time", 0);
        values.put("alarm_type", 0);
        values.put("card_reminders", reminders);
        values.put("type", 5);
        values.put("sms_id", -1);

        // A new row is inserted when oldId is -1 and its id is taken from the returned URI, so
        // updateCountdownAlarm always receives a real row id.
        if (oldId == -1) {
            Uri uri = context.getContentResolver().insert(
                    CalendarContract2.EventUris.APP_EVENT_COUNTDOWN,
                    values);
            oldId = ContentUris.parseId(uri);

        } else {
            Uri uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN + "/" + oldId);
            context.getContentResolver().update(uri, values, null, null);
        }
        updateCountdownAlarm(context, oldId);
        return result;
    }

    /**
     * Follows the same flow as updatePasttimeAlarm with request codes 4454 + slot: the row's
     * StartDate is the due time and card_reminders selects the slots.
     */
    public static void updateCountdownAlarm(Context context, long countdownId) {
        Log.e("ReminderUtils", "yykkmm updateCountdownAlarmById:" + countdownId);


        Cursor c = null;
        int HasAlarm = 0;
        long[] alarmtime = {0, 0, 0, 0, 0, 0};
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN, null, "_id=" + countdownId, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    long StartTime = c.getLong(c.getColumnIndex("StartDate"));
                    HasAlarm = c.getInt(c.getColumnIndex("HasAlarm"));
                    int Reminders = c.getInt(c.getColumnIndex("card_reminders"));

                    alarmtime = computeCountdownAlarmTimes(StartTime, Reminders);
                }

                c.close();
            }

        } catch (Exception e) {
            // no alarm times are set
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Uri uri_card = Uri.parse(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN + "/" + countdownId);

        ContentValues values = new ContentValues();
        values.put("next_alarm_time",
                getNextCountdownAlarmTime(HasAlarm, alarmtime));
        context.getContentResolver().update(uri_card, values, null, null);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 5; i >= 0; i--) {

            Intent intent_card = new Intent("com.lenovo.android.calendar.ACTION_COUNTDOWN_ALARM", uri_card);
            intent_card.putExtra("id", countdownId);
            intent_card.putExtra("reminderType", "reminderType" + i);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4454 + i, intent_card, PendingIntent.FLAG_UPDATE_CURRENT);

            if (alarmtime[i] != 0) {
                Log.i("ReminderUtils", "yykkmm ReminderUtils updateCountdownAlarmById set AlarmManager:"
                        + DateFormat.format("MM/dd/yy h:mmaa", alarmtime[i]) + " Intent" + intent_card);
                PreferenceUtil.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, alarmtime[i], pendingIntent);
                break;
            }
        }

    }

    /**
     * The due time is startTime itself, and once it has passed all six slots are 0. Slot offsets
     * are 0, 1, 3, 7, 15 and 30 days before it. Example: Reminders 9 (bits 0 and 3) with the due
     * time 10 days away make slot 0 the due time and slot 3 a time three days from now.
     */
    public static long[] computeCountdownAlarmTimes(long startTime, int Reminders) {
        long[] alarmTimes = {0, 0, 0, 0, 0, 0};

        Calendar myCal = Calendar.getInstance();
        long nowTime = myCal.getTimeInMillis();
        long dueTime = 0;
        if (nowTime < startTime) {
            dueTime = startTime;
        } else {
            return alarmTimes;
        }

        if ((Reminders & 1) != 0) {
            alarmTimes[0] = (dueTime > nowTime) ? dueTime : 0;
        } else {
            alarmTimes[0] = 0;
        }
        if ((Reminders & 2) != 0) {
            alarmTimes[1] = (dueTime - 86400000L > nowTime) ? dueTime - 86400000L : 0;
        } else {
            alarmTimes[1] = 0;
        }

        if ((Reminders & 4) != 0) {
            alarmTimes[2] = (dueTime - 259200000L > nowTime) ? dueTime - 259200000L : 0;
        } else {
            alarmTimes[2] = 0;
        }

        if ((Reminders & 8) != 0) {
            alarmTimes[3] = (dueTime - 604800000L > nowTime) ? dueTime - 604800000L : 0;
        } else {
            alarmTimes[3] = 0;
        }

        if ((Reminders & 0x10) != 0) {
            alarmTimes[4] = (dueTime - 1296000000L > nowTime) ? dueTime - 1296000000L : 0;
        } else {
            alarmTimes[4] = 0;
        }

        if ((Reminders & 0x20) != 0) {
            alarmTimes[5] = (dueTime - 2592000000L > nowTime) ? dueTime - 2592000000L : 0;
        } else {
            alarmTimes[5] = 0;
        }

        return alarmTimes;
    }

    /**
     * Deletes the countdown row and then cancels its slot alarms.
     */
    public static void deleteCountdown(Context context, long countdownId) {
        String dest = CalendarContract2.EventUris.APP_EVENT_COUNTDOWN + "/" + countdownId;
        Uri uri_remind = Uri.parse(dest);
        context.getContentResolver().delete(uri_remind, null, null);
        cancelCountdownAlarm(context, countdownId);
    }

    /**
     * Cancels request codes 4454 to 4459, the slots updateCountdownAlarm may arm; the id must fit
     * in an int for parseInt.
     */
    private static void cancelCountdownAlarm(Context context, long countdownId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int id = Integer.parseInt(Long.toString(countdownId));
        String dest = CalendarContract2.EventUris.APP_EVENT_COUNTDOWN + "/" + countdownId;
        Uri uri_card = Uri.parse(dest);
        for (int i = 0; i < 6; i++) {
            Intent intent_card = new Intent("com.lenovo.android.calendar.ACTION_COUNTDOWN_ALARM", uri_card);
            intent_card.putExtra("id", id);
            intent_card.putExtra("reminderType", "reminderType" + i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4454 + i, intent_card, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.i("ReminderUtils", "yykkmm ReminderUtils cancelCountdownAlarmById id:" + id + "; Intent:"
                    + intent_card);
            alarmManager.cancel(pendingIntent);
        }

    }

    /**
     * Stores a remembered date as type 4, with the lunar flag in state, which updateRememberAlarm
     * passes on to choose the calendar. It inserts or updates like saveCountdown and then re-arms
     * the row.
     */
    public static boolean saveRemember(Context context, String title, String description, long startTime, int hasAlarm,
                                       long oldId, int reminders, int isLunar) {
        boolean result = true;
        ContentValues values = new ContentValues();
        values.put("StartDate", startTime);
        values.put("Title", title);
        values.put("Description", description);
        values.put("OtherDescription", "");
        values.put("state", isLunar);
        if (hasAlarm == -1) {
            values.put("HasAlarm", 1);
        } else {
            values.put("HasAlarm", hasAlarm);
        }
        values.put("alarm_time", 0);
        values.put("alarm_type", 0);
        values.put("card_reminders", reminders);
        values.put("type", 4);
        values.put("sms_id", -1);

        if (oldId == -1) {
            Uri uri = context.getContentResolver().insert(
                    CalendarContract2.EventUris.APP_EVENT_REMEMBER,
                    values);
            oldId = ContentUris.parseId(uri);

        } else {
            Uri uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMEMBER + "/" + oldId);
            context.getContentResolver().update(uri, values, null, null);
        }
        updateRememberAlarm(context, oldId);
        return result;
    }

    /**
     * Re-reads a remembered-date row, computes its slots with the lunar flag from state and stores
     * the earliest time as next_alarm_time. Unlike the other six-slot kinds, it keeps a single
     * alarm under request code 4420.
     */
    public static void updateRememberAlarm(Context context, long rememberId) {
        Log.e("ReminderUtils", "yykkmm updateRememberAlarmById:" + rememberId);


        Cursor c = null;
        int HasAlarm = 0;
        long[] alarmtime = {0, 0, 0, 0, 0, 0};
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(CalendarContract2.EventUris.APP_EVENT_REMEMBER, null, "_id=" + rememberId, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    long StartTime = c.getLong(c.getColumnIndex("StartDate"));
                    HasAlarm = c.getInt(c.getColumnIndex("HasAlarm"));
                    int Reminders = c.getInt(c.getColumnIndex("card_reminders"));
                    int lunar_solar = c.getInt(c.getColumnIndex("state"));

                    alarmtime = computeRememberAlarmTimes(context, StartTime, Reminders, lunar_solar);
                }

                c.close();
            }

        } catch (Exception e) {
            // no alarm times are set
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Uri uri_card = Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMEMBER + "/" + rememberId);

        ContentValues values = new ContentValues();
        long time_remember = getNextRememberAlarmTime(HasAlarm, alarmtime);
        values.put("next_alarm_time",
                time_remember);
        context.getContentResolver().update(uri_card, values, null, null);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 5; i >= 0; i--) {

            Intent intent_card = new Intent("com.lenovo.android.calendar.ACTION_REMEMBER_ALARM", uri_card);
            intent_card.putExtra("id", rememberId);
            intent_card.putExtra("reminderType", "reminderType" + i);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4420 + i, intent_card, PendingIntent.FLAG_UPDATE_CURRENT);
            // Iterations 5 to 1 only build PendingIntents; all the work happens at i = 0, which
            // cancels when HasAlarm is not 1 or no time exists and otherwise arms the earliest
            // time, whichever slot it came from.
            if (i == 0 && (HasAlarm != 1 || time_remember == -1)) {
                alarmManager.cancel(pendingIntent);
                break;
            }
            if (i == 0) {
                Log.i("ReminderUtils", "yykkmm ReminderUtils updateRememberAlarmById set AlarmManager:"
                        + DateFormat.format("MM/dd/yy h:mmaa", time_remember) + " Intent" + intent_card);
                PreferenceUtil.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, time_remember, pendingIntent);
                break;
            }
        }

    }

    /**
     * Computes the slots of a yearly recurring date. year is the later of startTime's year and the
     * current year, and dueTime is startTime's month, day and clock time in that year. nextDueTime
     * comes from LunarDateConverter.getAlertTime; it is the fallback occurrence for solar dates
     * and the only occurrence for lunar ones.
     */
    public static long[] computeRememberAlarmTimes(Context context, long startTime, int Reminders, int isLunar) {
        long[] alarmTimes = new long[6];
        alarmTimes[0] = 0;
        alarmTimes[1] = 0;
        alarmTimes[2] = 0;
        alarmTimes[3] = 0;
        alarmTimes[4] = 0;
        alarmTimes[5] = 0;

        Calendar myCal = Calendar.getInstance();
        long nowTime = myCal.getTimeInMillis();
        Calendar temp_a = Calendar.getInstance();
        temp_a.setTimeInMillis(startTime);
        int year = (temp_a.get(Calendar.YEAR) > myCal.get(Calendar.YEAR)) ? temp_a.get(Calendar.YEAR) : myCal.get(Calendar.YEAR);
        int month = temp_a.get(Calendar.MONTH);
        int day = temp_a.get(Calendar.DAY_OF_MONTH);
        int hour = temp_a.get(Calendar.HOUR_OF_DAY);
        int minute = temp_a.get(Calendar.MINUTE);
        temp_a.set(Calendar.YEAR, year);
        long dueTime = temp_a.getTimeInMillis();
        long currentDueTime = dueTime;
        // due time computed by the date converter, used when the plain one has passed
        long nextDueTime;
        // Solar: each enabled slot uses dueTime minus its offset while that is still ahead and
        // otherwise nextDueTime minus the same offset, so a slot is always filled once its bit is
        // set.
        if (isLunar == 0) {
            nextDueTime = LunarDateConverter.getAlertTime(context, year, month + 1, day, 0, hour, minute, 2, -1);
            Log.i("ReminderUtils", "sss");
            Log.i("ReminderUtils", "solaraaa: ReminderUtils updateRememberAlarmById set AlarmManager:"
                    + DateFormat.format("MM/dd/yy h:mmaa", nextDueTime));
        } else {
            // Lunar: the converter is first called with startTime's own year, and if its result is
            // already past it is called again with final argument 1. Slot 0 takes that result
            // unconditionally, and the other slots use it minus their offset only while still
            // ahead.
            Calendar temp_r = Calendar.getInstance();
            temp_r.setTimeInMillis(startTime);
            nextDueTime = LunarDateConverter.getAlertTime(context, temp_r.get(Calendar.YEAR), month + 1, day, 1, hour, minute, 1, 0);
            if (nextDueTime < nowTime) {
                nextDueTime = LunarDateConverter.getAlertTime(context, temp_r.get(Calendar.YEAR), month + 1, day, 1, hour, minute, 1, 1);
            }
            Log.e("devuser7", "ceshirili");
            Log.i("devuser7", "lunar: ReminderUtils updateRememberAlarmById set AlarmManager:"
                    + DateFormat.format("MM/dd/yy h:mmaa", nextDueTime));

        }

        // Offsets are 0, 1, 3, 7, 15 and 30 days, the same as for countdowns.
        if ((Reminders & 1) != 0) {
            if (isLunar == 0) {
                alarmTimes[0] = (dueTime > nowTime) ? currentDueTime : nextDueTime;
            } else {
                alarmTimes[0] = nextDueTime;
            }
        } else {
            alarmTimes[0] = 0;
        }
        if ((Reminders & 2) != 0) {
            if (isLunar == 0) {
                alarmTimes[1] = (dueTime - 86400000L > nowTime) ? currentDueTime - 86400000L : nextDueTime - 86400000L;
            } else {
                alarmTimes[1] = (nextDueTime - 86400000L > nowTime) ? nextDueTime - 86400000L : 0;
            }
        } else {
            alarmTimes[1] = 0;
        }

        if ((Reminders & 4) != 0) {
            if (isLunar == 0) {
                alarmTimes[2] = (dueTime - 259200000L > nowTime) ? currentDueTime - 259200000L : nextDueTime - 259200000L;
            } else {
                alarmTimes[2] = (nextDueTime - 259200000L > nowTime) ? nextDueTime - 259200000L : 0;
            }
        } else {
            alarmTimes[2] = 0;
        }

        if ((Reminders & 8) != 0) {
            if (isLunar == 0) {
                alarmTimes[3] = (dueTime - 604800000L > nowTime) ? currentDueTime - 604800000L : nextDueTime - 604800000L;
            } else {
                alarmTimes[3] = (nextDueTime - 604800000L > nowTime) ? nextDueTime - 604800000L : 0;
            }
        } else {
            alarmTimes[3] = 0;
        }

        if ((Reminders & 0x10) != 0) {
            if (isLunar == 0) {
                alarmTimes[4] = (dueTime - 1296000000L > nowTime) ? currentDueTime - 1296000000L : nextDueTime - 1296000000L;
            } else {
                alarmTimes[4] = (nextDueTime - 1296000000L > nowTime) ? nextDueTime - 1296000000L : 0;
            }
        } else {
            alarmTimes[4] = 0;
        }

        if ((Reminders & 0x20) != 0) {
            if (isLunar == 0) {
                alarmTimes[5] = (dueTime - 2592000000L > nowTime) ? currentDueTime - 2592000000L : nextDueTime - 2592000000L;
            } else {
                alarmTimes[5] = (nextDueTime - 2592000000L > nowTime) ? nextDueTime - 2592000000L : 0;
            }
        } else {
            alarmTimes[5] = 0;
        }

        return alarmTimes;
    }

    /**
     * Deletes the remembered-date row and then cancels its alarms.
     */
    public static void deleteRemember(Context context, long rememberId) {
        String dest = CalendarContract2.EventUris.APP_EVENT_REMEMBER + "/" + rememberId;
        Uri uri_remind = Uri.parse(dest);
        context.getContentResolver().delete(uri_remind, null, null);
        cancelRememberAlarm(context, rememberId);
    }

    /**
     * Cancels request codes 4420 to 4425 under this item's URI, which covers the 4420 code
     * updateRememberAlarm arms.
     */
    private static void cancelRememberAlarm(Context context, long rememberId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int id = Integer.parseInt(Long.toString(rememberId));
        String dest = CalendarContract2.EventUris.APP_EVENT_REMEMBER + "/" + rememberId;
        Uri uri_card = Uri.parse(dest);
        for (int i = 0; i < 6; i++) {
            Intent intent_card = new Intent("com.lenovo.android.calendar.ACTION_REMEMBER_ALARM", uri_card);
            intent_card.putExtra("id", id);
            intent_card.putExtra("reminderType", "reminderType" + i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4420 + i, intent_card, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.i("ReminderUtils", "yykkmm ReminderUtils cancelRememberAlarmById id:" + id + "; Intent:"
                    + intent_card);
            alarmManager.cancel(pendingIntent);
        }

    }

    /**
     * Writes a reminder row and arms it. Before writing, an earlier row with the same sms_id (when
     * smsid is not -1) or the same OtherDescription value (when otherDisc is non-empty) is deleted
     * and its alarm cancelled, so importing the same source again replaces the old reminder.
     * Arguments of -1 select defaults: now for startTime, on for hasAlarm, offset index 0 for
     * alarmTime and monthly type 5 for alarmType.
     */
    public static void saveReminder(Context context, int editType, String title, String description, long startTime, int hasAlarm,
                                    int alarmTime, int alarmType, long remindId, int skipCount, long smsid, String otherDisc) {
        if (smsid != -1) {
            String[] proj = new String[]{"_id"};
            String selection = "sms_id=" + smsid;
            Cursor query = context.getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_REMINDER, proj, selection, null, null);
            if (query != null) {
                if (query.moveToFirst()) {
                    long mId = query.getLong(0);
                    Log.i("ReminderUtils", "mId = " + mId);
                    context.getContentResolver().delete(
                            CalendarContract2.EventUris.APP_EVENT_REMINDER,
                            "sms_id=" + smsid,
                            null);
                    // Every row with this sms_id is deleted, but only the first id found has its
                    // alarm cancelled.
                    cancelReminderAlarm(context, mId);
                }
                query.close();
            }
        }

        if (!TextUtils.isEmpty(otherDisc)) {
            // otherDisc must be empty or a decimal number, because Long.valueOf throws
            // NumberFormatException otherwise; the parsed value goes into the selection unquoted.
            long mOtherDisc = Long.valueOf(otherDisc).longValue();
            String[] proj = new String[]{"_id"};
            String selection = "OtherDescription=" + mOtherDisc;
            Cursor query = context.getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_REMINDER, proj, selection, null, null);
            if (query != null) {
                if (query.moveToFirst()) {
                    long mId = query.getLong(0);
                    Log.i("ReminderUtils", "mId = " + mId);
                    context.getContentResolver().delete(
                            CalendarContract2.EventUris.APP_EVENT_REMINDER,
                            selection,
                            null);
                    cancelReminderAlarm(context, mId);
                }
                query.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("sms_id", smsid);
        values.put("OtherDescription", otherDisc);
        if (title != null) {
            values.put("Title", title);
        }
        if (description != null) {
            values.put("Description", description);
        }
        if (startTime == -1) {
            Time timetoNow = new Time();
            timetoNow.setToNow();
            values.put("StartDate", timetoNow.toMillis(false));
        } else {
            values.put("StartDate", startTime);
        }
        if (hasAlarm == -1) {
            values.put("HasAlarm", 1);
        } else {
            values.put("HasAlarm", hasAlarm);
        }
        if (alarmTime == -1) {
            values.put("alarm_time", 0);
        } else {
            values.put("alarm_time", alarmTime);
        }
        if (alarmType == -1) {
            values.put("alarm_type", 5);
        } else {
            values.put("alarm_type", alarmType);
        }
        values.put("type", 1);
        values.put("SkipCount", skipCount);

        // The row is updated in place only with a known id and an editType other than 0; otherwise
        // it is inserted and the new id is taken from the returned URI, so setReminderAlarm always
        // receives a real row id.
        if (remindId != -1 && editType != 0) {
            Uri uri_remind = Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + remindId);
            context.getContentResolver().update(uri_remind, values, null, null);

        } else {
            Uri uri = context.getContentResolver().insert(
                    CalendarContract2.EventUris.APP_EVENT_REMINDER,
                    values);
            remindId = ContentUris.parseId(uri);
        }
        setReminderAlarm(context, remindId);

    }

    /**
     * update the alarms of all credit cards and reminders.
     */
    public static void updateAllAlarms(Context context) {
        // Re-arms every card and then every reminder; flight, remembered-date, countdown and
        // past-time alarms are not re-armed by this call.
        updateAllCreditCardAlarms(context);
        updateAllReminderAlarms(context);
    }


    /**
     * Returns true only when the phone is idle, with no ringing or active call, and the popup
     * preference, off by default, is turned on.
     */
    public static boolean shouldShowAlertPopup(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (PreferenceUtil.getSharedPreferences(context).getBoolean("preferences_alerts_popup", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Alerts count as on when the preference has never been stored.
     */
    public static boolean isAlertsEnabled(Context context) {
        return PreferenceUtil.getSharedPreferences(context).getBoolean("preferences_alerts", true);
    }

    /**
     * Birthday alerts count as on when the preference has never been stored.
     */
    public static boolean isBirthdayAlertsEnabled(Context context) {
        return PreferenceUtil.getSharedPreferences(context).getBoolean("preferences_birthday_alerts", true);
    }

    /**
     * Returns null when no ringtone has been stored.
     */
    public static String getAlertRingtone(Context context) {
        return PreferenceUtil.getSharedPreferences(context).getString("preferences_alerts_ringtone", null);
    }

    /**
     * Vibration counts as on when the preference has never been stored.
     */
    public static boolean isAlertVibrateEnabled(Context context) {
        return PreferenceUtil.getSharedPreferences(context).getBoolean("preferences_alerts_vibrate", true);
    }

    /**
     * Format the alarm time.
     */
    public static String formatAlarmDate(Context context, int alarmType, long startTime) {
        // Only the time of day is formatted, whatever alarmType is; concatenating with the empty
        // string turns the result into a String.
        return "" + DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Format the alarm time description.
     */
    public static String formatAlarmDescription(Context context, int alarmType, long startTime) {
        // DAYS is ordered with Sunday first, matching Time.weekDay where 0 is Sunday, so
        // DAYS[time.weekDay] names startTime's weekday.
        final String[] DAYS = {
                DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_MEDIUM)
        };
        // The time is shown in 24-hour form when the device is set to that format.
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME;
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }

        String alarmTimeDescription;
        // alarmType follows getNextReminderAlarmTime's codes: 0 shows the full date; 1 to 5 add
        // daily, weekday, weekly, nth-weekday and monthly labels; and any other value is treated
        // as yearly, showing month and day without the year.
        if (alarmType == 0) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
            alarmTimeDescription = DateUtils.formatDateTime(context, startTime, flags);
        } else if (alarmType == 1) {
            alarmTimeDescription = context.getString(R.string.daily) + DateUtils.formatDateTime(context, startTime, flags);
        } else if (alarmType == 2) {
            alarmTimeDescription = context.getString(R.string.weekday) + DateUtils.formatDateTime(context, startTime, flags);
        } else if (alarmType == 3) {
            final String format = context.getString(R.string.weekly_on_day);
            Time time = new Time();
            time.set(startTime);
            alarmTimeDescription = String.format(format, time.format("%A")) + DateUtils.formatDateTime(context, startTime, flags);
        } else if (alarmType == 4) {
            // weekIndex uses the same (monthDay - 1) / 7 rule as the alarm computation, so the
            // 15th gives index 2.
            final String[] ORDINALS = context.getResources().getStringArray(R.array.ordinal_labels);
            final String format = context.getString(R.string.monthly_on_day_count1);
            Time time = new Time();
            time.set(startTime);
            int weekIndex = (time.monthDay - 1) / 7;      // index in ORDINALS array
            alarmTimeDescription = String.format(format, ORDINALS[weekIndex], DAYS[time.weekDay]) + DateUtils.formatDateTime(context, startTime, flags);
        } else if (alarmType == 5) {
            final String format = context.getString(R.string.monthly_on_day1);
            Time time = new Time();
            time.set(startTime);
            alarmTimeDescription = String.format(format, time.monthDay) + DateUtils.formatDateTime(context, startTime, flags);
        } else {
            final String format = context.getString(R.string.yearly1);
            alarmTimeDescription = String.format(format, DateUtils.formatDateTime(context, startTime,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR)) + DateUtils.formatDateTime(context, startTime, flags);
        }
        return alarmTimeDescription;
    }

    /**
     * Reads SkipCount and writes it back plus one, in two separate resolver calls. A failed query
     * or a missing row leaves skipCount at 0, so 1 is written.
     */
    public static void incrementSkipCount(Context context, long eventId) {
        Uri uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + eventId);
        Cursor c = null;
        int skipCount = 0;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c.moveToFirst()) {
                skipCount = c.getInt(c.getColumnIndex("SkipCount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.i("ReminderUtils", "yykkmm skipCount increased from:" + skipCount + "to:" + skipCount + "+1");
        skipCount++;
        ContentValues values = new ContentValues();
        values.put("SkipCount", skipCount);
        context.getContentResolver().update(uri, values, null, null);

    }

    /**
     * Resets one reminder's SkipCount so that getNextReminderAlarmTime stops pushing its alarm
     * forward.
     */
    public static void clearSkipCount(Context context, long eventId) {
        Log.i("ReminderUtils", "yykkmm clearSkipCount for reminder :" + eventId);
        Uri uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + eventId);
        ContentValues values = new ContentValues();
        values.put("SkipCount", 0);
        context.getContentResolver().update(uri, values, null, null);

    }

    /**
     * With a null selection, every reminder row is updated.
     */
    public static void clearAllSkipCount(Context context) {
        Log.i("ReminderUtils", "yykkmm clearAllSkipCount");
        ContentValues values = new ContentValues();
        values.put("SkipCount", 0);
        context.getContentResolver().update(CalendarContract2.EventUris.APP_EVENT_REMINDER, values, null, null);

    }

    /**
     * Returns the default flight icon for any org value.
     */
    public static int getFlyIconResId(int org) {
        return R.drawable.ic_fly_default;
    }

    /**
     * Returns the default bank icon for any org value.
     */
    public static int getBankIconResId(int org) {
        return R.drawable.ic_bank_default;
    }
}
