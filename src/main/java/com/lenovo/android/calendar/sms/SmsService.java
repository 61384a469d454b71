/*
 * Runs one numbered task for each start intent on a single background worker thread.
 * onStartCommand queues each intent as a handler message carrying its start id. ServiceHandler
 * reads extra_action and dispatches to the countdown, SMS, birthday or holiday work below. It then
 * passes the start id to SmsReceiver.stopServiceAndReleaseLock, so the wake lock taken by the
 * starter is released only when the service actually stops. onCreate must build the looper and
 * handler before any start command arrives, and onDestroy quits that looper.
 */
package com.lenovo.android.calendar.sms;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.lenovo.common.CmccCountdown;
import com.lenovo.android.calendar.birthday.BirthdayInfo;
import com.lenovo.android.calendar.birthday.BirthdayUtils;
import com.lenovo.android.calendar.birthday.RawContactVersions;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.HolidayManager;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.reminder.ReminderUtils;
import com.lenovo.android.calendar.specialdayalarm.SpecialDayAlarmManager;

import java.util.ArrayList;

public class SmsService extends Service {

    /**
     * Assigned once in onCreate on the main thread, then read by onStartCommand and onDestroy; the
     * worker thread behind this looper handles queued intents strictly one after another.
     */
    private volatile Looper looper;
    private volatile ServiceHandler handler;

    static final Uri SMS_URI = Uri.parse("content://sms/");
    static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

    /**
     * Column order matters: readAllSms reads index 0 as the message id, 3 as the body and 4 as the
     * date.
     */
    String[] projection = new String[] {
            "_id", "address", "person", "body", "date", "type"
    };

    public static boolean running = false;
    public static Object syncLock = new Object();

	boolean initialized = true;

    @Override
    public IBinder onBind(Intent intent) {
        // nothing need to be done
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("SmsService", "SMS Services onCreate");
        // Background priority keeps parsing and database writes off the main thread, which only
        // enqueues work.
        HandlerThread serviceThread = new HandlerThread("SmsParseService", Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();

        // Initialize the service handler
        looper = serviceThread.getLooper();
        handler = new ServiceHandler(looper);

		// This check runs on every creation of the service, so the special-day alarms are
		// registered again each time the service restarts.
		if (!CmccCountdown.isSupported()) {
            // initialize special day alarms when the countdown is not supported
            SpecialDayAlarmManager.registerAlarms(SmsService.this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SmsService", "SMS Services OnstartCommand");

        // skip null intents
        if (intent != null) {
            // The start id rides in arg1 so the handler can hand it to stopServiceAndReleaseLock
            // after this intent's work is done.
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }
        // START_REDELIVER_INTENT makes the system restart the service and resend the last intent
        // if the process dies before that intent is stopped.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.i("SmsService", "SMS Services onDestory");
        // Stops the worker loop; any messages still queued are discarded without running.
        looper.quit();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            boolean update = false;
			// Stays -1 when there is no intent or no extra, which falls through to the
			// unsupported-code branch but still stops the service.
			int action = - 1;
			if (intent != null) {
               action =  intent.getIntExtra("extra_action", -1);
            }
            Log.e("SmsService", "action = " + action);
			// Codes: 0 read SMS, 9 countdown tick plus birthday import, 3 import, 8 remind time, 4 holidays, 6
			// delete imported. A missing extra gives -1.
			if (action == 9) {
                // check if cmcc countdown needs to update
                if (CmccCountdown.isEnabled(SmsService.this)) {
                    // The flag is read twice: once for the CMCC location, which is guarded by
                    // isEnabled, and once for the AIO location, which is not guarded. A tick with
                    // the flag set therefore always reduces AIO.
                    update = false;
                    if (intent != null) {
                        update = intent.getBooleanExtra("extra_update_cmcc_countdown", false);
                    }
                    if (update) {
                        updateCmccCountdown("/LenovoCalendar/CMCC");
                    }
                }
                // check if AIO countdown needs to update
                update = false;
                if (intent != null) {
                    update = intent.getBooleanExtra("extra_update_cmcc_countdown", false);
                }
                if (update) {
                    updateCmccCountdown("/LenovoCalendar/AIO");
                }
                
                // Every tick also reruns the birthday import, whether or not the countdown flag
                // was set.
                importBirthdays();

            } else if (action == 0) {
                readAllSms();
            } else if (action == 3) {
                importBirthdays();
            } else if (action == 8) {
                updateDefaultRemindTime();
            } else if (action == 4) {
                // load holiday data
                HolidayManager holidayManager = HolidayManager.getInstance(SmsService.this);
                holidayManager.loadHolidays();

                // send out broadcast to let other app know
                boolean requestFromDeskClock = intent.getBooleanExtra("extra_request_from_desk_clock", false);
                // The intent cannot be null here, since action 4 could only come from it. Only the
                // desk-clock request sets this flag, so a readFromNet start loads holidays without
                // broadcasting.
                if (requestFromDeskClock) {
                    Intent holidayReadyIntent = new Intent("com.lenovo.deskclock.LOAD_HOLIDAY_DATA_COMPLETE");
                    Log.i("SmsService", "send out holiday ready intent: " + holidayReadyIntent.toString());
                    sendBroadcast(holidayReadyIntent);
                }
            } else if (action == 6) {
                deleteImportedBirthdays();
            } else {
                Log.e("SmsService", "not supported action code: " + action);
            }
			// Runs after every branch, unknown codes included. stopSelfResult succeeds only for
			// the newest start id, so while later intents are queued the wake lock stays held
			// until the last one finishes.
			SmsReceiver.stopServiceAndReleaseLock(SmsService.this, msg.arg1);
        }
    }

    /**
     * Reduces the stored countdown by 12 hours.
     * @param countdownLoc location of the countdown
     */
    private void updateCmccCountdown(String countdownLoc) {
        // Per the branches below, 0 means finished, -1 means never started, and anything else is
        // the remaining milliseconds.
        long time = CmccCountdown.getCountdownTime(countdownLoc);
        if (time == 0) {
            Log.d("SmsService", "cmcc countdown ended, no need to udate");
            return;
        } else if (time == -1) {
            // reset to default value 1 month
            Log.d("SmsService", "cmcc countdown not started, set the origin time: 2592000000");
            // 2592000000 ms is 30 days.
            time = 2592000000L;
        } else {
			Log.d("SmsService", "cmcc countdown time(ms) before update: " + time);
        }
        
		// time used last period should be subtract from the countdown
        if (time > 43200000L) {
            // Each call removes one 12-hour period, matching SmsReceiver.scheduleCmccAlarm's
            // interval. A fresh start goes from 2592000000 to 2548800000, and 60 calls reach 0.
            // Values of 12 hours or less clamp to 0, so the stored time never goes negative.
            time -= 43200000L;
        } else {
            time = 0;
        }
        Log.d("SmsService", "update cmcc countdown time(ms): " + time);
        // save updated time
        CmccCountdown.setCountdownTime(time, countdownLoc);
    }

    private void importBirthdays() {
        Log.i("SmsService", "do import contact's birthday.");
        // The import runs unless the preference is explicitly off, since it defaults to true.
        if (!PreferenceUtil.getBooleanPreference(SmsService.this, "preferences_auto_sync_birthday", true)) {
            Log.i("SmsService", "auto sync is off");
            return;
        }
        
        int defaultAlert = 3;
        boolean addedNew = false;
        boolean needShowImportNotification = false;
        Context activity = getApplicationContext();
        ArrayList<Long> rawContactIds = BirthdayUtils.getBirthdayRawContactIds(getApplicationContext()); // all contacts raw id's
        
        for (int i = 0; i < rawContactIds.size(); i++) { // for each contact raw id
            long id = rawContactIds.get(i);
            // A stored -1 means no version has been recorded for this raw contact. A larger
            // current version means the contact changed since the last run, and contacts with an
            // equal or older version are skipped entirely.
            long oldRawVersion = RawContactVersions.getLongPreference(activity, String.valueOf(id), -1L);
            long rawVersion = RawContactVersions.getRawContactVersion(activity, id);
			
            // The lookup with 0 fills the solar record and the lookup with 1 fills the lunar one;
            // either may be null when the contact lacks that date.
            BirthdayInfo solarBirthdayInfo = BirthdayUtils.getBirthdayInfoByRawId(activity, id, 0);
            if (solarBirthdayInfo != null) {
				solarBirthdayInfo.setRowId(id);
				solarBirthdayInfo.setVersion(rawVersion);
            }
			
            BirthdayInfo lunarBirthdayInfo = BirthdayUtils.getBirthdayInfoByRawId(activity, id, 1);
            if (lunarBirthdayInfo != null) {
				lunarBirthdayInfo.setRowId(id);
				lunarBirthdayInfo.setVersion(rawVersion);
            }		
			
            if (oldRawVersion == -1) { // this contact is not in the birthday database yet. just insert both lunar and solar birthdays.   
				// insert a new birthday info item into birthday database.
				if (solarBirthdayInfo != null) {
					if (BirthdayUtils.insertImportedBirthday(activity, solarBirthdayInfo, defaultAlert, true)) {
						addedNew = true;
					}
				}
				
				if (lunarBirthdayInfo != null) {
					if (BirthdayUtils.insertImportedBirthday(activity, lunarBirthdayInfo, defaultAlert, true)) {
						addedNew = true;
					}
				}
            } else if (rawVersion > oldRawVersion) {
				// this contact is in the birthday database, but has been modified. so update just this contact's birthdays.                
				try {
					if (solarBirthdayInfo != null) {
						//first check if this calendar has existed. if not , treat it as added.
						long birthdayId = BirthdayUtils.findBirthdayId(activity, id, 0);
						solarBirthdayInfo.setBirthdayId(birthdayId);
						if (birthdayId != -1) {
							BirthdayUtils.saveBirthday(activity, solarBirthdayInfo, defaultAlert, true);
						} else {
							addedNew = BirthdayUtils.insertImportedBirthday(activity, solarBirthdayInfo, defaultAlert, true);
						}
					}
					
					if (lunarBirthdayInfo != null) {
						long birthdayId = BirthdayUtils.findBirthdayId(activity, id, 1);
						lunarBirthdayInfo.setBirthdayId(birthdayId);
						if (birthdayId != -1) {
							BirthdayUtils.saveBirthday(activity, lunarBirthdayInfo, defaultAlert, true);
						} else {
							addedNew = BirthdayUtils.insertImportedBirthday(activity, lunarBirthdayInfo, defaultAlert, true);
						}
					}
				} catch (Exception e) {
					Log.i("SmsService", "---devz--- birthdayId = -1");
					e.printStackTrace();
				}
				
            }
            // needShowImportNotification only ever moves to true, so one notification is shown
            // after the loop however many contacts added rows.
            if (addedNew) {
                needShowImportNotification = addedNew;
            }
        }
        
        if (needShowImportNotification) {
            BirthdayUtils.showImportNotification(activity);
        }
    }    

    /**
     * Parses every inbox message. Bank due dates become credit-card rows and flights become flight
     * rows, each tied to its message by sms_id, so reading again replaces them.
     */
    private void readAllSms() {
        SmsParser parser = SmsParser.getInstance(this);
        // Null selection and order read every inbox message in the provider's default order.
        Cursor c = getContentResolver().query(INBOX_URI, projection, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long smsId = c.getLong(0);
                // A null result means the body matched no known pattern, and the message is
                // skipped.
                SmsInfo info = parser.parseSms(c.getString(3), c.getLong(4));
                if (info == null) {
                    continue;
                }
                if (info.getType() == 3) {
                    ReminderUtils.saveCreditCard(this, 0, info.getTitle(), info.getText(), info.getTime(), -1,
                            3, info.getDay(), smsId, 0, -1, 0, null);
                } else if (info.getType() == 2) {
                    // Deleting by sms_id before inserting keeps at most one flight row per message
                    // across repeated reads.
                    getContentResolver().delete(CalendarContract2.EventUris.APP_EVENT_FLIGHT, "sms_id=?",
                            new String[] { String.valueOf(smsId) });
                    ContentValues values = new ContentValues();
                    values.put("Title", info.getTitle());
                    values.put("Description", info.getText());
                    values.put("StartDate", info.getTime());
                    values.put("HasAlarm", 1);
                    values.put("type", 3);
                    values.put("sms_id", smsId);
                    values.put("flight_id", info.getFlightId());
                    values.put("from_location", info.getFrom());
                    values.put("to_location", info.getTo());
                    values.put("org", 0);
                    Uri uri = getContentResolver().insert(CalendarContract2.EventUris.APP_EVENT_FLIGHT, values);
                    // The new row id parsed from the insert URI is what the flight alarm is
                    // scheduled against.
                    ReminderUtils.updateFlyAlarm(this, ContentUris.parseId(uri));
                }
            }
            c.close();
        }
        // The flag is written even when the query returned no cursor and nothing was parsed.
        PreferenceUtil.getSharedPreferences(this).edit().putBoolean("preferences_read_sms", true).apply();
    }

    private void deleteImportedBirthdays() {
        String where = "is_imported=1";
		int count = 0;
		try {
			// Only rows flagged is_imported=1 are removed. If the delete throws, the stack trace
			// is printed and the log reports a count of 0.
			count = getContentResolver().delete(CalendarContract2.BirthdayUris.APP_BIRTHDAY, where, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
        Log.i("SmsService", "do delete imported birthday " + count);
    }

    private void updateDefaultRemindTime() {
        // Falls back to 10:00 when no hour or minute preference is stored.
        int hour = PreferenceUtil.getIntPreference(this, "default_birthday_remind_hour",
                10);
        int min = PreferenceUtil.getIntPreference(this, "default_birthday_remind_min",
                0);
        Log.i("SmsService", "---devz---update default birthday alert hour " + hour + " min " + min);
        ContentValues values = new ContentValues();
        // One alert time is computed from the hour and minute and written to every row with
        // is_deleted=0.
        values.put("AlertTime", BirthdayUtils.getAlertTimeMillis(this, hour, min));
        getContentResolver().update(CalendarContract2.BirthdayUris.APP_BIRTHDAY,
                                    values,
                                    "is_deleted=0",//only those not deleted
                                    null);
        // Rescheduling after the bulk update makes the alarms follow the new alert times.
        BirthdayUtils.updateAllBirthdayAlarms(this);
    }
    
}
