/*
 * Turns alarm intents into alarm screens or status-bar notifications for reminders, credit cards,
 * remember, countdown, pasttime, flight and birthday items, and re-posts recently missed alarms
 * after a time change or boot. onStartCommand queues each intent on a background HandlerThread,
 * and ServiceHandler sends it to a static start*Alarm method based on its action. Each start*Alarm
 * method reads the item's row, checks that its next_alarm_time is within 30 minutes of now, and
 * then starts AlarmActivity or calls showNotification. buildContentIntent and buildNotificationId
 * give each item one notification slot. The static appContext and resources fields are filled in
 * onCreate, and the static helpers depend on them.
 */
package com.lenovo.android.calendar.alerts;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.detail.BirthdayDetailActivity;
import com.lenovo.android.calendar.birthday.BirthdayUtils;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.reminder.EditCreditCardActivity;
import com.lenovo.android.calendar.reminder.FlyDetialActivity;
import com.lenovo.android.calendar.reminder.ReminderInfoActivity;
import com.lenovo.android.calendar.reminder.ReminderUtils;

/**
 * Started-only service: all database and alarm work runs on the handler's background thread. The
 * static helpers are package-visible and read the static context and resources fields, so onCreate
 * must have run before any of them is called.
 */
public class ReminderService extends Service {
    /**
     * Set in onCreate and read in onDestroy. It is volatile so that the value written on the
     * creating thread is seen by later callbacks.
     */
    private volatile Looper looper;
    /**
     * Created in onCreate and used by onStartCommand to queue work. It must be set before the
     * first start command arrives.
     */
    private volatile ServiceHandler handler;

    // The lock to be used during accessing database.
    private Object lock = new Object();

    /**
     * Shared by every static helper. showNotification also reads it for the vibrate setting, even
     * though it receives its own context argument.
     */
    private static Context appContext;

    /**
     * Used only by showNotification for the credit card, flight and birthday titles. It stays null
     * until onCreate has called storeContext.
     */
    private static Resources resources;

    /**
     * Fills both static fields in one step. onCreate calls it before creating the handler, so no
     * queued message can run against null statics.
     */
    private static void storeContext(Resources resources,Context context) {
        ReminderService.resources = resources;
        appContext = context;
    }

    /**
     * Binding is not supported: the service does its work only through startService intents.
     */
    @Override
    public IBinder onBind(Intent setting) {
        return null;
    }

    /**
     * Order matters here: the thread must be running before getLooper, and the statics must be
     * stored before messages can reach handleMessage.
     */
    @Override
    public void onCreate() {
        // Don't use services main thread for query operation.
        // Start a separate thread to do it.
        final HandlerThread thread = new HandlerThread("ReminderService",
                Process.THREAD_PRIORITY_BACKGROUND);
        // HandlerThread.getLooper returns null for a thread that has not been started, so start()
        // has to come first.
        thread.start();

        storeContext(this.getResources(), this);
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    /**
     * Hands the intent and its startId to the background looper and returns at once. A null intent
     * posts no message, so handleMessage never sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // arg1 carries the startId through to handleMessage. handleMessage passes it back to
            // AlertReceiver.finishStartingService once the work is done.
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }
        // If the process is killed before the work finishes, the system restarts the service and
        // delivers the same intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Looper.quit stops the background thread without running the messages still queued.
        looper.quit();
    }

    /**
     * Runs on the background looper, so the queries and notifications it triggers stay off the
     * main thread, one message at a time.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final Intent intent = (Intent) msg.obj;
            if (intent != null) {
                // This check is independent of the action: any value other than -1 clears every
                // skip count before the action is handled.
                if (intent.getIntExtra("key_clear_skip_count", -1) != -1) {
                    ReminderUtils.clearAllSkipCount(appContext);
                }
                final String action = intent.getAction();

                // A full alarm update and boot completion take the same path: restore missed
                // alarms, then reschedule everything.
                if ("action.update_all_alarm".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_UPDATE_ALL_ALARM");
                    ReminderService.this.doTimeChanged();
                } else if ("action.boot_complete".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_BOOT_COMPLETE");
                    ReminderService.this.doTimeChanged();
                } else if (BirthdayUtils.getAlertUpdateAction(appContext).equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: update all birthday alert");
                    BirthdayUtils.updateAllBirthdayAlarms(appContext);
                } else if ("action.start_reminder_alarm".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_START_REMINDER_ALARM");
                    // -1 is the default for a missing extra. Such intents are dropped without
                    // error, and the same rule holds in every branch below.
                    final long id = intent
                            .getLongExtra("id", -1);
                    if (id != -1) {
                        ReminderService.startReminderAlarm(appContext, id);
                    }
                } else if ("action.start_creditcard_alarm".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_START_CREDITCARD_ALARM");
                    final long id = intent
                            .getLongExtra("id", -1);
                    // The type extra may be null. It is only passed through to AlarmActivity as
                    // reminderType.
                    final String type = intent.getStringExtra("reminderType");
                    if (id != -1) {
                        ReminderService.startCreditCardAlarm(appContext, id,type);
                    }
                } else if ("action.start_remember_alarm".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_START_REMEMBER_ALARM");
                    final long id = intent
                            .getLongExtra("id", -1);
                    final String type = intent.getStringExtra("reminderType");
                    if (id != -1) {
                        ReminderService.startRememberAlarm(appContext, id,type);
                    }
                } else if ("action.start_countdown_alarm".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_START_COUNTDOWN_ALARM");
                    final long id = intent
                            .getLongExtra("id", -1);
                    final String type = intent.getStringExtra("reminderType");
                    if (id != -1) {
                        ReminderService.startCountdownAlarm(appContext, id,type);
                    }
                } else if ("action.start_pasttime_alarm".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_START_PASTTIME_ALARM");
                    final long id = intent
                            .getLongExtra("id", -1);
                    final String type = intent.getStringExtra("reminderType");
                    if (id != -1) {
                        ReminderService.startPasttimeAlarm(appContext, id,type);
                    }
                } else if ("action.start_fly_alarm".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_START_FLY_ALARM");
                    final long id = intent.getLongExtra("id", -1);
                    if (id != -1) {
                        ReminderService.startFlyAlarm(appContext, id);
                    }
                } else if ("action.start_birthday_alarm".equals(action)) {
                    Log.i("ReminderService", "yykkmm handleMessage: ACTION_START_BIRTHDAY_ALARM");
                    final long id = intent.getLongExtra("id", -1);
                    if (id != -1) {
                        ReminderService.startBirthdayAlarm(appContext, id);
                    }
                }
            }

            // Let the receiver finish this start request.
            AlertReceiver.finishStartingService(ReminderService.this, msg.arg1);
        }
    }
 
    /**
     * Reposts a notification for every item whose alarm fell within the last 24 hours and did not
     * fire. For example, at now = 100,000,000 ms the window is 13,600,000 < next_alarm_time <
     * 100,000,000, with both bounds excluded.
     */
    private static final void restoreMissedAlarms(Context context, ContentResolver cr) {
        // Show notifications for alarms missed within the last day.
        final long currentTime = System.currentTimeMillis();
        long pastTime;
        pastTime = currentTime - DateUtils.DAY_IN_MILLIS;

        final String[] projection = new String[] {
                "_id",
                "type"
        };

        // Both bounds are passed as string selection arguments. An alarm due exactly now, or
        // exactly one day ago, is not matched.
        final Cursor cursor = cr.query(CalendarContract2.EventUris.APP_EVENT,
                projection,
                "HasAlarm=1 AND next_alarm_time<? AND next_alarm_time>?",
                new String[] {Long.toString(currentTime), Long.toString(pastTime)},null);

        if (cursor != null) {
            Log.i("ReminderService", "yykkmm missed reminder&creditcard alarms found: "
                    + cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int type = cursor.getInt(1);
                    // The numeric type column chooses the action string that showNotification
                    // expects. Rows with any other type value are skipped without a notification.
                    if (type == 1) {
                        showNotification(context, id, "action.start_reminder_alarm");
                    } else if (type == 0) {
                        showNotification(context, id, "action.start_creditcard_alarm");
                    } else if (type == 4) {
                        showNotification(context, id, "action.start_remember_alarm");
                    } else if (type == 5) {
                        showNotification(context, id, "action.start_countdown_alarm");
                    }else if (type == 6) {
                        showNotification(context, id, "action.start_pasttime_alarm");
                    }
                }
            } finally {
                // Closed in finally, so an exception raised while showing a notification does not
                // leak the cursor.
                cursor.close();
            }
        }
    }

    /**
     * Same one-day window as restoreMissedAlarms, but over the birthday table, and deleted
     * birthdays (is_deleted not 0) are left out.
     */
    private static final void restoreMissedBirthdayAlarms(Context context, ContentResolver cr) {
        // Show notifications for birthday alarms missed within the last day.
        final long currentTime = System.currentTimeMillis();
        long pastTime;
        pastTime = currentTime - DateUtils.DAY_IN_MILLIS;

        final String[] projection = new String[] {
                "_id",
        };

        final Cursor cursor = cr.query(CalendarContract2.BirthdayUris.APP_BIRTHDAY,
                projection,
                "HasAlarm=1 AND next_alarm_time<? AND next_alarm_time>? AND is_deleted=0",
                new String[] {Long.toString(currentTime), Long.toString(pastTime)},null);

        if (cursor != null) {
            Log.i("ReminderService", "yykkmm missed birthday alarms found: "
                    + cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    showNotification(context, id, "action.start_birthday_alarm");
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Checks the birthday row and the time window, then either starts the popup activity or posts
     * a notification. Nothing is shown if a cursor is missing, the row is empty, HasAlarm is 0,
     * the time is -1, or the preferences are off.
     */
    static void startBirthdayAlarm(Context appContext, long id) {
        Log.e("ReminderService", "yykkmm startBirthdayAlarm id=" + id);
        final Cursor cursor = appContext.getContentResolver().query(
                Uri.parse(CalendarContract2.BirthdayUris.APP_BIRTHDAY
                        + "/" + id),
                new String[] {
                        "HasAlarm", "next_alarm_time"
                }, null, null, null);

        if (cursor == null) {
            Log.e("ReminderService", "yykkmm startBirthdayAlarm id=" + id + " null cursor");
            return;
        }
        // An empty cursor means no birthday with this id exists. The cursor is closed before
        // returning.
        if (!cursor.moveToFirst()) {
            Log.e("ReminderService", "yykkmm startBirthdayAlarm id=" + id + " null moveToFirst");
            cursor.close();
            return;

        }

        // A disabled alarm stops here, before the time check.
        final int hasAlarm = cursor.getInt(cursor.getColumnIndex("HasAlarm"));
        if (hasAlarm == 0) {
            cursor.close();
            return;
        }

        final long nextAlarmTime = cursor.getLong(cursor.getColumnIndex("next_alarm_time"));
        cursor.close();
        // -1 in next_alarm_time means no alarm is pending. Such rows are rejected before the time
        // comparison.
        if (nextAlarmTime == -1) {
            Log.e("ReminderService", "yykkmm wrong birthday alarm expired");
            return;
        }

        // Both instants go through android.text.format.Time and toMillis(false), so both sides of
        // the comparison are converted the same way.
        Time currentTime = new Time();
        currentTime.setToNow();

        Time nextAlarmTimeComp = new Time();
        nextAlarmTimeComp.set(nextAlarmTime);

        // Accepts alarms up to 30 minutes (1,800,000 ms) early or late. At now = 10:00, a stored
        // time of 9:45 passes and 9:20 is logged as wrong.
        if (nextAlarmTimeComp.toMillis(false) >= currentTime.toMillis(false) - 30 * 60 * 1000
                && nextAlarmTimeComp.toMillis(false) <= currentTime.toMillis(false) + 30 * 60 * 1000) {
            // Three preference gates are nested: alerts in general, then birthday alerts, then
            // popup versus notification. If either of the first two is off, nothing is shown.
            if (ReminderUtils.isAlertsEnabled(appContext)) {
                if (ReminderUtils.isBirthdayAlertsEnabled(appContext)) {
                    if (ReminderUtils.shouldShowAlertPopup(appContext)) {
                        final Intent alarmIntent = new Intent("action.start_birthday_alarm");
                        alarmIntent.setClass(appContext, AlarmActivity.class);
                        // NEW_TASK is needed to start an activity from a non-activity context.
                        // MULTIPLE_TASK lets several alarm screens open side by side.
                        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        alarmIntent.putExtra("id", id);
                        appContext.startActivity(alarmIntent);
                    } else {
                        showNotification(appContext, id, "action.start_birthday_alarm");
                    }
                }
            }
        } else {
            Log.e("ReminderService", "yykkmm wrong birthday alarm occured at wrong alarm time");
        }
    }

    /**
     * Unlike the other handlers, this one never reads a HasAlarm column. Only next_alarm_time and
     * the time window decide whether the flight alarm shows.
     */
    static void startFlyAlarm(Context appContext, long id) {
        Log.e("ReminderService", "yykkmm startFlyAlarm id=" + id);
        final Cursor cursor = appContext.getContentResolver().query(
                Uri.parse(CalendarContract2.EventUris.APP_EVENT_FLIGHT
                        + "/" + id), null, null, null, null);

        if (cursor == null) {
            Log.e("ReminderService", "yykkmm startFlyAlarm id=" + id + " null cursor");
            return;
        }
        if (!cursor.moveToFirst()) {
            Log.e("ReminderService", "yykkmm startFlyAlarm id=" + id + " null moveToFirst");
            cursor.close();
            return;

        }

        // A null projection returns every column, so the index is looked up by name.
        final long nextAlarmTime = cursor.getLong(cursor
                .getColumnIndex("next_alarm_time"));
        cursor.close();
        if (nextAlarmTime == -1) {
            Log.e("ReminderService", "yykkmm wrong reminder alarm expired");
            return;
        }

        Time currentTime = new Time();
        currentTime.setToNow();

        Time nextAlarmTimeComp = new Time();
        nextAlarmTimeComp.set(nextAlarmTime);

        if (nextAlarmTimeComp.toMillis(false) >= currentTime.toMillis(false) - 30 * 60 * 1000
                && nextAlarmTimeComp.toMillis(false) <= currentTime.toMillis(false) + 30 * 60 * 1000) {
            // Only the global alert and popup preferences apply here. There is no flight-specific
            // switch.
            if (ReminderUtils.isAlertsEnabled(appContext)) {
                if (ReminderUtils.shouldShowAlertPopup(appContext)) {
                    final Intent alarmIntent = new Intent("action.start_fly_alarm");
                    alarmIntent.setClass(appContext, AlarmActivity.class);
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    alarmIntent.putExtra("id", id);
                    appContext.startActivity(alarmIntent);
                } else {
                    showNotification(appContext, id, "action.start_fly_alarm");
                }
            }
        } else {
            Log.e("ReminderService", "yykkmm wrong reminder alarm occured at wrong alarm time");
        }
    }

    /**
     * Same checks as the birthday handler on the card row. The reminderType extra goes on to
     * AlarmActivity, and updateCreditCardAlarm runs after any alarm that passes the time check.
     */
    static void startCreditCardAlarm(Context appContext, long id,String type) {
        Log.e("ReminderService", "yykkmm startCreditCardAlarm id=" + id +"type" + type);
        final Cursor c1 = appContext.getContentResolver().query(
                Uri.parse(CalendarContract2.EventUris.APP_EVENT_CARD
                        + "/" + id), null, null, null, null);

        if (c1 == null) {
            Log.e("ReminderService", "yykkmm startCreditCardAlarm id=" + id + " null cursor");
            return;
        }
        if (!c1.moveToFirst()) {
            Log.e("ReminderService", "yykkmm startCreditCardAlarm id=" + id + " null moveToFirst");
            c1.close();
            return;

        }

        // An alarm turned off on the card row ends the method before any time check or update
        // call.
        final int hasAlarm = c1.getInt(c1.getColumnIndex("HasAlarm"));
        if (hasAlarm == 0) {
            c1.close();
            return;
        }

        final long nextAlarmTime = c1.getLong(c1
                .getColumnIndex("next_alarm_time"));
        c1.close();
        if (nextAlarmTime == -1) {
            Log.e("ReminderService", "yykkmm wrong creditcard alarm expired");
            return;
        }

        Time currentTime = new Time();
        currentTime.setToNow();

        Time nextAlarmTimeComp = new Time();
        nextAlarmTimeComp.set(nextAlarmTime);

        if (nextAlarmTimeComp.toMillis(false) >= currentTime.toMillis(false) - 30 * 60 * 1000
                && nextAlarmTimeComp.toMillis(false) <= currentTime.toMillis(false) + 30 * 60 * 1000) {
            if (ReminderUtils.isAlertsEnabled(appContext)) {
                if (ReminderUtils.shouldShowAlertPopup(appContext)) {
                    final Intent alarmIntent = new Intent("action.start_creditcard_alarm");
                    // This uses the static appContext rather than the parameter. When called from
                    // the handler, both are the same object.
                    alarmIntent.setClass(ReminderService.appContext, AlarmActivity.class);
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    alarmIntent.putExtra("id", id);
                    alarmIntent.putExtra("reminderType", type);
                    appContext.startActivity(alarmIntent);
                } else {
                    showNotification(appContext, id, "action.start_creditcard_alarm");
                }
            }
            // Runs whenever the time check passes, even if alerts are disabled, so the display
            // preferences do not change when this update call happens.
            ReminderUtils.updateCreditCardAlarm(appContext, id);
        } else {
            Log.e("ReminderService", "yykkmm wrong creditcard alarm occured at wrong alarm time");
            // Logs the rejected time in readable form and in raw milliseconds, to help trace
            // alarms that fire outside the window.
            Log.e("ReminderService", "yykkmm ReminderService getNextCreditcardAlarmTime return:"
                        + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n long:"
                        + nextAlarmTime);
            c1.close();
        }
    }

    /**
     * Mirrors startCreditCardAlarm for the remember table: HasAlarm gate, -1 check, 30-minute
     * window, popup or notification, then updateRememberAlarm.
     */
    static void startRememberAlarm(Context appContext, long id,String type)  {
        Log.e("ReminderService", "yykkmm startRememberAlarm id=" + id +"type" + type);
        final Cursor c1 = appContext.getContentResolver().query(
                Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMEMBER
                        + "/" + id), null, null, null, null);

        if (c1 == null) {
            Log.e("ReminderService", "yykkmm startRememberAlarm id=" + id + " null cursor");
            return;
        }
        if (!c1.moveToFirst()) {
            Log.e("ReminderService", "yykkmm startRememberAlarm id=" + id + " null moveToFirst");
            c1.close();
            return;

        }

        final int hasAlarm = c1.getInt(c1.getColumnIndex("HasAlarm"));
        if (hasAlarm == 0) {
            c1.close();
            return;
        }

        final long nextAlarmTime = c1.getLong(c1
                .getColumnIndex("next_alarm_time"));
        c1.close();
        if (nextAlarmTime == -1) {
            Log.e("ReminderService", "yykkmm wrong Remember alarm expired");
            return;
        }

        Time currentTime = new Time();
        currentTime.setToNow();

        Time nextAlarmTimeComp = new Time();
        nextAlarmTimeComp.set(nextAlarmTime);

        if (nextAlarmTimeComp.toMillis(false) >= currentTime.toMillis(false) - 30 * 60 * 1000
                && nextAlarmTimeComp.toMillis(false) <= currentTime.toMillis(false) + 30 * 60 * 1000) {
            if (ReminderUtils.isAlertsEnabled(appContext)) {
                if (ReminderUtils.shouldShowAlertPopup(appContext)) {
                    final Intent alarmIntent = new Intent("action.start_remember_alarm");
                    alarmIntent.setClass(ReminderService.appContext, AlarmActivity.class);
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    alarmIntent.putExtra("id", id);
                    alarmIntent.putExtra("reminderType", type);
                    appContext.startActivity(alarmIntent);
                } else {
                    showNotification(appContext, id, "action.start_remember_alarm");
                }
            }
            // Like the card update, this runs for every alarm within the window, whatever the
            // alert preferences are.
            ReminderUtils.updateRememberAlarm(appContext, id);
        } else {
            Log.e("ReminderService", "yykkmm wrong Remember alarm occured at wrong alarm time");
            Log.e("ReminderService", "yykkmm ReminderService getNextRememberAlarmTime return:"
                        + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n long:"
                        + nextAlarmTime);
            c1.close();
        }
    }

    /**
     * Mirrors startCreditCardAlarm for the pasttime table and finishes with updatePasttimeAlarm on
     * a timely alarm.
     */
    static void startPasttimeAlarm(Context appContext, long id,String type)  {
        Log.e("ReminderService", "yykkmm startPasttimelarm id=" + id +"type" + type);
        final Cursor c1 = appContext.getContentResolver().query(
                Uri.parse(CalendarContract2.EventUris.APP_EVENT_PASTTIME
                        + "/" + id), null, null, null, null);

        if (c1 == null) {
            Log.e("ReminderService", "yykkmm startPasttimeAlarm id=" + id + " null cursor");
            return;
        }
        if (!c1.moveToFirst()) {
            Log.e("ReminderService", "yykkmm startPasttimeAlarm id=" + id + " null moveToFirst");
            c1.close();
            return;

        }

        final int hasAlarm = c1.getInt(c1.getColumnIndex("HasAlarm"));
        if (hasAlarm == 0) {
            c1.close();
            return;
        }

        final long nextAlarmTime = c1.getLong(c1
                .getColumnIndex("next_alarm_time"));
        c1.close();
        if (nextAlarmTime == -1) {
            Log.e("ReminderService", "yykkmm wrong Pasttime alarm expired");
            return;
        }

        Time currentTime = new Time();
        currentTime.setToNow();

        Time nextAlarmTimeComp = new Time();
        nextAlarmTimeComp.set(nextAlarmTime);

        if (nextAlarmTimeComp.toMillis(false) >= currentTime.toMillis(false) - 30 * 60 * 1000
                && nextAlarmTimeComp.toMillis(false) <= currentTime.toMillis(false) + 30 * 60 * 1000) {
            if (ReminderUtils.isAlertsEnabled(appContext)) {
                if (ReminderUtils.shouldShowAlertPopup(appContext)) {
                    final Intent alarmIntent = new Intent("action.start_pasttime_alarm");
                    alarmIntent.setClass(ReminderService.appContext, AlarmActivity.class);
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    alarmIntent.putExtra("id", id);
                    alarmIntent.putExtra("reminderType", type);
                    appContext.startActivity(alarmIntent);
                } else {
                    showNotification(appContext, id, "action.start_pasttime_alarm");
                }
            }
            // Runs whenever the time check passes, before returning, whatever the display path
            // was.
            ReminderUtils.updatePasttimeAlarm(appContext, id);
        } else {
            Log.e("ReminderService", "yykkmm wrong Pasttime alarm occured at wrong alarm time");
            Log.e("ReminderService", "yykkmm ReminderService getNextPasttimeAlarmTime return:"
                        + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n long:"
                        + nextAlarmTime);
            c1.close();
        }
    }

    /**
     * Mirrors startCreditCardAlarm for the countdown table and finishes with updateCountdownAlarm
     * on a timely alarm.
     */
    static void startCountdownAlarm(Context appContext, long id,String type)  {
        Log.e("ReminderService", "yykkmm startCountdownAlarm id=" + id +"type" + type);
        final Cursor c1 = appContext.getContentResolver().query(
                Uri.parse(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN
                        + "/" + id), null, null, null, null);

        if (c1 == null) {
            Log.e("ReminderService", "yykkmm startCountdownAlarm id=" + id + " null cursor");
            return;
        }
        if (!c1.moveToFirst()) {
            Log.e("ReminderService", "yykkmm startCountdownAlarm id=" + id + " null moveToFirst");
            c1.close();
            return;

        }

        final int hasAlarm = c1.getInt(c1.getColumnIndex("HasAlarm"));
        if (hasAlarm == 0) {
            c1.close();
            return;
        }

        final long nextAlarmTime = c1.getLong(c1
                .getColumnIndex("next_alarm_time"));
        c1.close();
        if (nextAlarmTime == -1) {
            Log.e("ReminderService", "yykkmm wrong Countdown alarm expired");
            return;
        }

        Time currentTime = new Time();
        currentTime.setToNow();

        Time nextAlarmTimeComp = new Time();
        nextAlarmTimeComp.set(nextAlarmTime);

        if (nextAlarmTimeComp.toMillis(false) >= currentTime.toMillis(false) - 30 * 60 * 1000
                && nextAlarmTimeComp.toMillis(false) <= currentTime.toMillis(false) + 30 * 60 * 1000) {
            if (ReminderUtils.isAlertsEnabled(appContext)) {
                if (ReminderUtils.shouldShowAlertPopup(appContext)) {
                    final Intent alarmIntent = new Intent("action.start_countdown_alarm");
                    alarmIntent.setClass(ReminderService.appContext, AlarmActivity.class);
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    alarmIntent.putExtra("id", id);
                    alarmIntent.putExtra("reminderType", type);
                    appContext.startActivity(alarmIntent);
                } else {
                    showNotification(appContext, id, "action.start_countdown_alarm");
                }
            }
            // Runs for every alarm within the window, including when alerts are disabled.
            ReminderUtils.updateCountdownAlarm(appContext, id);
        } else {
            Log.e("ReminderService", "yykkmm wrong Countdown alarm occured at wrong alarm time");
            Log.e("ReminderService", "yykkmm ReminderService getNextCountdownAlarmTime return:"
                        + DateFormat.format("MM/dd/yy h:mmaa", nextAlarmTime) + "/n long:"
                        + nextAlarmTime);
            c1.close();
        }
    }

    /**
     * Reminder alarms also track a SkipCount. On every timely alarm the count is cleared if
     * positive and setReminderAlarm is called, whether a popup, a notification or nothing is
     * shown.
     */
    static void startReminderAlarm(Context appContext, long id) {
        Log.e("ReminderService", "yykkmm startReminderAlarm id=" + id);
        final Cursor c = appContext.getContentResolver().query(
                Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER
                        + "/" + id), null, null, null, null);

        if (c == null) {
            Log.e("ReminderService", "yykkmm startReminderAlarm id=" + id + " null cursor");
            return;
        }
        if (!c.moveToFirst()) {
            Log.e("ReminderService", "yykkmm startReminderAlarm id=" + id + " null moveToFirst");
            c.close();
            return;

        }

        // Read before the cursor closes. The value is used later only to decide whether
        // clearSkipCount is needed.
        final int previousCount = c.getInt(c.getColumnIndex("SkipCount"));

        final long nextAlarmTime = c.getLong(c.getColumnIndex("next_alarm_time"));
        c.close();
        if (nextAlarmTime == -1) {
            Log.e("ReminderService", "yykkmm wrong reminder alarm expired");
            return;
        }

        Time currentTime = new Time();
        currentTime.setToNow();

        Time nextAlarmTimeComp = new Time();
        nextAlarmTimeComp.set(nextAlarmTime);

        if (nextAlarmTimeComp.toMillis(false) >= currentTime.toMillis(false) - 30 * 60 * 1000
                && nextAlarmTimeComp.toMillis(false) <= currentTime.toMillis(false) + 30 * 60 * 1000) {
            if (ReminderUtils.isAlertsEnabled(appContext)) {
                if (ReminderUtils.shouldShowAlertPopup(appContext)) {
                    // The popup path queries the row again, by selection on the base URI, to read
                    // HasAlarm. If that query fails or returns nothing, hasAlarm stays 0 and no
                    // popup starts.
                    Cursor cursor = null;
                    int hasAlarm = 0;
                    try {
                        cursor = appContext.getContentResolver().query(
                                CalendarContract2.EventUris.APP_EVENT_REMINDER, null,
                                "_id=" + id, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            hasAlarm = cursor.getInt(cursor
                                    .getColumnIndex("HasAlarm"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // The skip count is cleared and the alarm rescheduled before the HasAlarm
                    // result is checked, so both happen even when the popup is suppressed.
                    if (previousCount > 0) {
                        ReminderUtils.clearSkipCount(appContext, id);
                    }
                    ReminderUtils.setReminderAlarm(appContext, id);
                    if (hasAlarm == 0) {
                        Log.e("ReminderService", "yykkmm startReminderAlarm alarm is off ");
                    } else {
                        Intent intent = new Intent("action.start_reminder_alarm");
                        intent.setClass(appContext, AlarmActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        if (id != -1) {
                            intent.putExtra("id", id);
                        }
                        appContext.startActivity(intent);
                    }
                } else {
                    // The notification path also clears and reschedules before posting. It does
                    // not check HasAlarm.
                    if (previousCount > 0) {
                        ReminderUtils.clearSkipCount(appContext, id);
                    }
                    ReminderUtils.setReminderAlarm(appContext, id);
                    showNotification(appContext, id, "action.start_reminder_alarm");
                }
            } else {
                // With alerts disabled nothing is shown, but the skip count and the schedule are
                // still updated.
                if (previousCount > 0) {
                    ReminderUtils.clearSkipCount(appContext, id);
                }
                ReminderUtils.setReminderAlarm(appContext, id);
            }
        } else {
            Log.e("ReminderService", "yykkmm wrong reminder alarm occured at wrong alarm time");
        }
    }

    /**
     * Builds one notification for an item from its row, using one of two builder implementations.
     * The notification id comes from buildNotificationId, so posting again for the same item
     * replaces the earlier one.
     */
    @SuppressLint("NewApi")
    private static void showNotification(Context context, long id, String alarmType) {
        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 2 marks a birthday and selects the birthday icon. Every other action keeps 1 and the
        // calendar icon.
        int notificationType = 1;
        String title = "";
        String description = "";
        // Reminder, remember, countdown and pasttime rows supply their own Title and Description.
        // Credit card, flight and birthday use a fixed resource string as the title and the row's
        // Title or Name as the text.
        if ("action.start_reminder_alarm".equals(alarmType)) {
            final Cursor c1 = context.getContentResolver().query(
                    Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER
                            + "/" + id), null, null, null, null);
            if(c1 != null){
                c1.moveToFirst();
                title = c1.getString(c1.getColumnIndex("Title"));
                description = c1.getString(c1.getColumnIndex("Description"));
                c1.close();
            }
        } else if ("action.start_remember_alarm".equals(alarmType)) {
            final Cursor c1 = context.getContentResolver().query(
                    Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMEMBER
                            + "/" + id), null, null, null, null);
            if(c1 != null){
                c1.moveToFirst();
                title = c1.getString(c1.getColumnIndex("Title"));
                description = c1.getString(c1.getColumnIndex("Description"));
                c1.close();
            }
        } else if ("action.start_countdown_alarm".equals(alarmType)) {
            final Cursor c1 = context.getContentResolver().query(
                    Uri.parse(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN
                            + "/" + id), null, null, null, null);
            if(c1 != null){
                c1.moveToFirst();
                title = c1.getString(c1.getColumnIndex("Title"));
                description = c1.getString(c1.getColumnIndex("Description"));
                c1.close();
            }
        } else if ("action.start_pasttime_alarm".equals(alarmType)) {
            final Cursor c1 = context.getContentResolver().query(
                    Uri.parse(CalendarContract2.EventUris.APP_EVENT_PASTTIME
                            + "/" + id), null, null, null, null);
            if(c1 != null){
                c1.moveToFirst();
                title = c1.getString(c1.getColumnIndex("Title"));
                description = c1.getString(c1.getColumnIndex("Description"));
                c1.close();
            }
        } else if ("action.start_creditcard_alarm".equals(alarmType)) {
            final Cursor c1 = context.getContentResolver().query(
                    Uri.parse(CalendarContract2.EventUris.APP_EVENT_CARD
                            + "/" + id), null, null, null, null);
            if(c1 != null){
                c1.moveToFirst();
                // Reads the static resources field, so onCreate must have run first.
                title = resources.getString(R.string.credit_card_reminder);
                description = c1.getString(c1.getColumnIndex("Title"));
                c1.close();
            }
        } else if ("action.start_fly_alarm".equals(alarmType)) {
            final Cursor c1 = context.getContentResolver().query(
                    Uri.parse(CalendarContract2.EventUris.APP_EVENT_FLIGHT
                            + "/" + id), null, null, null, null);
            if(c1 != null){
                c1.moveToFirst();
                title = resources.getString(R.string.trip);
                description = c1.getString(c1.getColumnIndex("Title"));
                c1.close();
            }
        } else if ("action.start_birthday_alarm".equals(alarmType)) {
            notificationType = 2;
            // The birthday row comes from BirthdayUtils.queryBirthdayById instead of a direct URI
            // query.
            final Cursor cursor = BirthdayUtils.queryBirthdayById(context, id);
            if (cursor != null) {
                title = resources.getString(R.string.str_birthday_alarm);
                description = cursor.getString(cursor.getColumnIndex("Name"));
                cursor.close();
            }
        }
        // The default notification sound plays on the alarm stream, so it follows the alarm volume
        // rather than the notification volume.
        final Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        PendingIntent contentIntent = buildContentIntent(context,id,alarmType);
        // The two branches set the same title, text, icons, sound, category, intent and
        // auto-cancel. A change to one branch needs the same change in the other.
        if (PreferenceUtil.useNativeNotificationBuilder()) {
            Notification.Builder nb = new Notification.Builder(context);
            nb.setContentTitle(title);
            nb.setContentText(description);
            if (notificationType == 2) {
                nb.setSmallIcon(R.drawable.stat_notify_birthday);
            } else {
                nb.setSmallIcon(R.drawable.stat_notify_calendar);
            }
            nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_calendar));
            nb.setSound(uri, AudioManager.STREAM_ALARM);
            nb.setContentIntent(contentIntent);
            nb.setCategory("event");
            nb.setAutoCancel(true);
            // The vibrate preference is read through the static appContext, not the context
            // argument.
            if (ReminderUtils.isAlertVibrateEnabled(appContext)) {
                nb.setVibrate(AlarmActivity.VIBRATE_PATTERN);
            }
            // Because the id depends only on item id and action, a missed-alarm restore and a live
            // alarm for the same item share one slot.
            mNotificationMgr.notify(buildNotificationId(id, alarmType), nb.build());
        } else {
            NotificationCompat.Builder ncnb = new NotificationCompat.Builder(context);
            ncnb.setContentTitle(title);
            ncnb.setContentText(description);
            if (notificationType == 2) {
                ncnb.setSmallIcon(R.drawable.stat_notify_birthday);
            } else {
                ncnb.setSmallIcon(R.drawable.stat_notify_calendar);
            }
            ncnb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_calendar));
            ncnb.setSound(uri, AudioManager.STREAM_ALARM);
            ncnb.setCategory("event");
            ncnb.setContentIntent(contentIntent);
            ncnb.setAutoCancel(true);
            if (ReminderUtils.isAlertVibrateEnabled(appContext)) {
                ncnb.setVibrate(AlarmActivity.VIBRATE_PATTERN);
            }
            mNotificationMgr.notify(buildNotificationId(id, alarmType), ncnb.build());
        }
    }

    /**
     * Builds the tap action that opens the item's detail screen. Reminder, remember, countdown and
     * pasttime all open ReminderInfoActivity, and the id extra tells the screen which row to load.
     */
    public static PendingIntent buildContentIntent(Context context, long id, String type) {
        Intent retIntent = new Intent();
        if ("action.start_creditcard_alarm".equals(type)) {
            retIntent.setClass(context, EditCreditCardActivity.class);
        }else if ("action.start_reminder_alarm".equals(type)) {
            retIntent.setClass(context, ReminderInfoActivity.class);
        }else if ("action.start_fly_alarm".equals(type)) {
            retIntent.setClass(context, FlyDetialActivity.class);
        } else if ("action.start_birthday_alarm".equals(type)) {
            retIntent.setClass(context, BirthdayDetailActivity.class);
        } else if ("action.start_countdown_alarm".equals(type)) {
            retIntent.setClass(context, ReminderInfoActivity.class);
        } else if ("action.start_remember_alarm".equals(type)) {
            retIntent.setClass(context, ReminderInfoActivity.class);
        }else if ("action.start_pasttime_alarm".equals(type)) {
            retIntent.setClass(context, ReminderInfoActivity.class);
        }
        // The notification is posted under buildNotificationId too, which is also the request code,
        // so each item's notification opens its own row.
        retIntent.putExtra("notification_id", buildNotificationId(id, type));
        retIntent.putExtra("id", id);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. Since the code is per item, only that item's earlier intent is refreshed.
        return PendingIntent.getActivity(context, buildNotificationId(id, type), retIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds a decimal string from a three-digit type prefix followed by the item id, then parses
     * it as an int. For example, a reminder with id 42 gives "22242", which is 22242, and a
     * birthday with id 42 gives 44442, so the same id under different types gets different slots.
     */
    public static int buildNotificationId(long id, String type) {
        String sId = "";
        if ("action.start_creditcard_alarm".equals(type)) {
            sId = "111" + id;
        } else if ("action.start_reminder_alarm".equals(type)) {
            sId = "222" + id;
        } else if ("action.start_fly_alarm".equals(type)) {
            sId = "333" + id;
        } else if ("action.start_birthday_alarm".equals(type)) {
            sId = "444" + id;
        }else if ("action.start_remember_alarm".equals(type)) {
            sId = "555" + id;
        }else if ("action.start_countdown_alarm".equals(type)) {
            sId = "666" + id;
        }else if ("action.start_pasttime_alarm".equals(type)) {
            sId = "777" + id;
        }
        return Integer.valueOf(sId);
    }

    /**
     * Used on full update and boot. Under the lock it reposts the last day's missed alarms,
     * refreshes every reminder and birthday alarm, and schedules a daily birthday-update
     * broadcast.
     */
    private void doTimeChanged() {
        Log.i("ReminderService", "yykkmm doTimeChanged about to start");
        // Serializes concurrent calls on this service instance. Other handlers do not take this
        // lock.
        synchronized (lock) {
            final ContentResolver cr = getContentResolver();
            // The missed-alarm scans run first, so they see next_alarm_time as stored before the
            // update calls below.
            restoreMissedAlarms(appContext, cr);
            restoreMissedBirthdayAlarms(appContext, cr);
            ReminderUtils.updateAllAlarms(appContext);
            BirthdayUtils.updateAllBirthdayAlarms(appContext);

            // Uses the same action string that handleMessage sends to updateAllBirthdayAlarms.
            Intent updateBirthdayAlertIntent = new Intent(
                    BirthdayUtils.getAlertUpdateAction(appContext));
            // The request code is 0 and there are no flags. Each call builds an equal
            // PendingIntent, so the cancel below matches the one registered by an earlier call.
            PendingIntent sender = PendingIntent.getBroadcast(appContext, 0,
                    updateBirthdayAlertIntent, 0);
            // The first trigger is one day after the current elapsed time, and it then repeats
            // daily. Elapsed realtime is not shifted by wall-clock changes, and the WAKEUP type
            // wakes the device.
            long firsttime = SystemClock.elapsedRealtime();
            firsttime += DateUtils.DAY_IN_MILLIS;

            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // Clearing any earlier schedule first means repeated boots or time changes leave a
            // single daily repeating alarm.
            am.cancel(sender);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firsttime,
                    DateUtils.DAY_IN_MILLIS, sender);

            Log.i("ReminderService", "yykkmm doTimeChanged done");
        }
    }

}
