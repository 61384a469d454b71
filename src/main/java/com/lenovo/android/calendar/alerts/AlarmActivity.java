/*
 * Shows a full-screen alert over the lock screen for calendar items: reminders, remember,
 * countdown and past-time days, credit-card dues, flights and birthdays. onCreate passes the
 * launching intent to handleIntent, which loads the item by its action and "id" extra and fills
 * the shared fields eventType, eventTitle, eventDescription, eventOthers and weatherInfo. onResume
 * copies those fields into the views with updateViews, then starts one timer that rings and
 * vibrates every five minutes for up to three rounds and another that silences each round after 30
 * seconds; onPause cancels both. The snooze button, an upward swipe, back, a tap on the content,
 * screen-off, a drag reported by the layout, or a missing row all end the alert through
 * finishAlarm. Snooze and screen-off also set a new alarm five minutes ahead and post a status-bar
 * notification, and flight alerts look up weather for both cities on a worker thread that reports
 * through a handler.
 */
package com.lenovo.android.calendar.alerts;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.detail.BirthdayDetailActivity;
import com.lenovo.android.calendar.birthday.BirthdayUtils;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.extensions.WakeLockManager;
import com.lenovo.android.calendar.extensions.WeatherHelper;
import com.lenovo.android.calendar.remember.EditCountdownActivity;
import com.lenovo.android.calendar.remember.EditPasttimeActivity;
import com.lenovo.android.calendar.remember.EditRememberActivity;
import com.lenovo.android.calendar.reminder.EditCreditCardActivity;
import com.lenovo.android.calendar.reminder.EditReminderActivity;
import com.lenovo.android.calendar.reminder.FlyDetialActivity;
import com.lenovo.android.calendar.reminder.ReminderUtils;
import com.lenovo.android.calendar.specialdayalarm.ScreenActionReceiver;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The DragListener interface lets a drag layout report through onDragFinished whether a finished
 * drag should close the alert.
 */
public class AlarmActivity extends Activity implements
		AlarmDragLayout.DragListener {

	/**
	 * Vibrator pattern in milliseconds: wait 500, then vibrate 500. startVibration passes repeat
	 * index 0, so this pair loops until the vibrator is cancelled.
	 */
	public static final long[] VIBRATE_PATTERN = { 500, 500 };

	/* define content pane and its elements */
	LinearLayout contentPane;
	TextView headerText;
	TextView titleText;
	TextView descriptionText;
	TextView othersText;
	TextView weatherTopText;
	TextView weatherBottomText;
	LinearLayout weatherLayout;

	/**
	 * Item id from the intent's "id" extra, or -1 when the extra is absent. Every loading branch
	 * skips the query on -1 and leaves the text fields null.
	 */
	private long alarmId;
	/**
	 * Whole days from today to startDate, set by the countdown and past-time branches. It stays 0
	 * if date parsing fails.
	 */
	private long dayCount;
	private String eventType;
	private String eventTitle;
	private String eventDescription;
	private long startDate;
	private String eventOthers; // CreditCard or Birthday use this
	/**
	 * Top weather line, built from today's local weather in every branch except flights.
	 * updateViews hides the whole weather block when this is null or empty.
	 */
	private String weatherInfo;
	/**
	 * Bottom weather line; updateViews shows the bottom text only when this is non-empty and the
	 * top line is also present.
	 */
	private String weatherInfo2;
	private ScreenActionReceiver screenReceiver;
	private Timer alertTimer;
	private Timer weatherTimer;
	/**
	 * Count of ring rounds started by alertTimer. Reset only in onCreate, so the three-round limit
	 * covers the activity's whole life, including rounds before a pause.
	 */
	private int snoozeCount;

	private boolean logEnabled = true;
	private String TAG = "AlarmActivity";

	private Vibrator vibrator = null;
	/**
	 * Set once vibration has started. stopVibration cancels the vibrator only when this flag is
	 * set.
	 */
	private boolean vibrating = false;
	private MediaPlayer mediaPlayer = null;
	private AudioManager audioManager = null;
	/**
	 * On any loss of focus, including a loss where ducking is allowed, playback pauses. On a gain,
	 * playRingtone runs again, which resets and re-prepares the player, so the tone restarts from
	 * the beginning rather than resuming.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			/* pause playing */
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mediaPlayer != null) {
					mediaPlayer.pause();
				}
				break;
			/* resume play */
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				playRingtone();
				break;
			}
		}
	};
	/**
	 * True between onResume and onPause. Timer callbacks check it through playRingtone and
	 * startVibration, so a round that fires while the screen is paused stops sound and vibration
	 * instead of starting them.
	 */
	private boolean resumed = false;

	private LinearLayout displayLayout = null;

	private String action = null;
	/**
	 * Value of the "reminderType" extra on credit-card alerts. It picks the days-left text and is
	 * passed back into the snooze alarm intent.
	 */
	private String reminderType = null;/*
									 * only for CreditCard
									 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (logEnabled) {
			Log.i(TAG, "yykkmm onCreate");
		}

		// Keeps the device awake while the alert loads. onResume releases the lock, or the check
		// after handleIntent releases it if loading already finished the activity.
		WakeLockManager.acquireWakeLock(this);

		Window window = getWindow();
		// Lets the window appear above the keyguard and wake the screen, so the alert is visible
		// on a locked device.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		snoozeCount = 0;
		setContentView(R.layout.alarm_activity_k7);

		displayLayout = (LinearLayout) findViewById(R.id.display_layout);
		headerText = (TextView) findViewById(R.id.content_type);
		titleText = (TextView) findViewById(R.id.content_title);
		descriptionText = (TextView) findViewById(R.id.content_description);
		othersText = (TextView) findViewById(R.id.content_others);
		weatherTopText = (TextView) findViewById(R.id.weather_text1);
		weatherBottomText = (TextView) findViewById(R.id.weather_text2);
		weatherLayout = (LinearLayout) findViewById(R.id.weather_background);
		contentPane = (LinearLayout) findViewById(R.id.content_pane);

		// Snooze: shows a toast, sets a new alarm five minutes ahead with a notification, then
		// stops sound and closes.
		TextView delayBtn = (TextView) findViewById(R.id.snooze_button);
		delayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(AlarmActivity.this, R.string.str_delay_5_min, Toast.LENGTH_SHORT).show();
				scheduleSnooze(5);
				finishAlarm();
			}
		});

		// updateAlertNotification
		final Intent alarmIntent = new Intent();
		// Broadcast sent once, one second after creation, from the timer's own thread.
		alarmIntent.setAction("com.lenovo.android.calendar.LAUNCHING_EVENT_ALERT");
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			// 发送广播
			@Override
			public void run() {

				sendBroadcast(alarmIntent);
				if (logEnabled) {
					Log.i(TAG, "yykkmm updateAlertNotification send broadcast :"
							+ String.valueOf(alarmIntent));
				}
			}
		}, 1000);

		Intent intent = getIntent();
		// Fills the event fields before any view is updated. A missing item or cursor calls
		// finishAlarm from inside handleIntent, and the check below depends on that.
		handleIntent(intent);
		if (isFinishing()) {
			// onResume will not run, so the wake lock is released here.
			WakeLockManager.releaseWakeLock();
		}

		// Screen-off while this receiver is registered snoozes the alert for five minutes and
		// closes it. onDestroy unregisters it.
		screenReceiver = new AlarmScreenReceiver();
		screenReceiver.registerScreenReceiver(this);
		setupSwipeDismiss();
	}

	private float halfScreenHeight = 0;
	private int layoutTop = 0;

	/**
	 * The layout's resting top is captured on its first layout. Upward drags then move
	 * displayLayout and fade its parts. Releasing past a quarter of the screen height closes the
	 * alert; a shorter drag animates it back down.
	 */
	private void setupSwipeDismiss() {
		// touch animation
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Half the display height in pixels, for example 960 on a 1920-pixel screen. Both the
		// dismiss threshold and the fade rates scale from it.
		halfScreenHeight = dm.heightPixels / 2.0f;
		if (displayLayout != null) {
			displayLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						// Only the first layout pass records the resting top. Later passes caused
						// by setTop during a drag would otherwise overwrite it with a moved
						// position.
						boolean firstLayout = true;

						@Override
						public void onGlobalLayout() {
							if (firstLayout) {
								firstLayout = false;
								layoutTop = displayLayout.getTop();
							}
						}
					});

			displayLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					int touchAction = event.getAction();
					// Offset from the last touch-down point, measured before the switch. Negative
					// means the finger moved up. On ACTION_DOWN the value comes from a stale
					// touchDownY and is not used.
					int moving = (int) event.getRawY() - touchDownY;
					switch (touchAction) {
					case MotionEvent.ACTION_DOWN:
						touchDownY = (int) event.getRawY();
						displayLayout.setTop(layoutTop);
						break;
					case MotionEvent.ACTION_MOVE:
						// Only upward movement is tracked. Downward moves return false, so the
						// event is not consumed.
						if (moving < 0) {
							displayLayout.setTop(layoutTop + moving);
							applyDragAlpha(moving);
						} else {
							ret = false;
						}
						break;
					case MotionEvent.ACTION_UP:
						// The threshold is a quarter of the screen height. On a 1920-pixel screen,
						// releasing after moving more than 480 pixels up closes the alert.
						if (moving < -(halfScreenHeight / 2.0f)) {
							Toast.makeText(getApplicationContext(), R.string.str_alarm_closed,
									Toast.LENGTH_SHORT).show();
							finishAlarm();
							displayLayout.setOnTouchListener(null);
						} else {
							// pull back
							ValueAnimator mValueAnimator = ValueAnimator
									.ofFloat(moving, 0);

							// Return time grows with distance. For moving -240 and
							// halfScreenHeight 960, the time is 240 × 250 / 240 = 250 ms. A zero
							// offset gives 0, and the animation is skipped.
							long duration = (long) ((moving * -250) / (halfScreenHeight / 4.0f));
							if (duration > 0) {
								mValueAnimator.setDuration(duration);
								mValueAnimator
										.setInterpolator(new DecelerateInterpolator());
								mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(
											ValueAnimator valueAnimator) {
										// The animated offset runs from the release point to 0 and
										// is added to the resting top on each frame.
										float moving = (Float) valueAnimator
												.getAnimatedValue();
										displayLayout.setTop((int) (moving
												+ layoutTop));
									}
								});
								mValueAnimator.start();
							}
							// Restores full opacity at once, whether or not an animation runs.
							applyDragAlpha(0);
						}
						// The top snaps back right away. A running animator then overwrites it on
						// each frame until the offset reaches 0.
						touchDownY = 0;
						displayLayout.setTop(layoutTop);
						break;
					default:
						ret = false;
						break;
					}
					return ret;
				}
			});
		}

	}

	/**
	 * Raw screen Y of the latest ACTION_DOWN, reset to 0 after each release.
	 */
	private int touchDownY = 0;

	// hide layout on swipe up
	private void applyDragAlpha(int moving) {
		// title of swipe up layout
		findViewById(R.id.time_text).setAlpha(
				1 + (moving * 1.7f / (halfScreenHeight * 2)));
		// weather info
		weatherTopText.setAlpha(1 + (moving * 1.9f / (halfScreenHeight * 2)));
		weatherBottomText.setAlpha(1 + (moving * 1.9f / (halfScreenHeight * 2)));

		// body
		contentPane.setAlpha(1 + (moving * 2.5f / (halfScreenHeight * 2)));
		weatherLayout.setAlpha(1 + (moving * 2.6f / (halfScreenHeight * 2)));

		// bottom options
		findViewById(R.id.snooze_button).setAlpha(
				1 + (moving * 3.2f / (halfScreenHeight * 2)));

	}

	/**
	 * Chooses a branch by the intent action, queries the matching content URI for the item id and
	 * fills the event fields for updateViews. An unknown action leaves every field null.
	 */
	private void handleIntent(Intent intent) {
		// With no intent, all fields stay null and the views show only blanks.
		if (intent == null)
			return;

		action = intent.getAction();

		alarmId = intent.getLongExtra("id", -1);

		// cancel notification in status bar when entering alert screen
		ReminderUtils.cancelNotification(this, alarmId, action);

		// Today's Julian day, used for the local weather lookup shared by the branches below.
		Time tempTime = new Time();
		tempTime.setToNow();
		int todayJulianDay = Time.getJulianDay(tempTime.toMillis(true),
				tempTime.gmtoff);
		// The weather is fetched once here, before the branch is chosen. The flight branch ignores
		// it and looks up its two cities instead.
		WeatherHelper.WeatherInfo weather = WeatherHelper.getLocalWeatherInfo(
				AlarmActivity.this, todayJulianDay);
		if ("action.start_reminder_alarm".equals(action)) {
			if (alarmId != -1) {
				// Reminders are addressed by appending the id to the URI path; flights and
				// birthdays below pass "_id=" as a selection instead.
				Cursor cursor = getContentResolver().query(
						Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER
								+ "/" + alarmId), null, null, null, null);
				// A null cursor or an empty result ends the alert, since there is nothing to show.
				if (cursor == null) {
					finishAlarm();
				} else {
					if (cursor.moveToFirst()) {
						eventTitle = cursor.getString(cursor
								.getColumnIndex("Title"));
						// This local variable shadows the field and only feeds the formatted
						// description; for reminders the startDate field is left unchanged.
						long startDate = cursor.getLong(cursor
								.getColumnIndex("StartDate"));
						// A start date of 0 or less leaves the description null, so updateViews
						// hides that line.
						if (startDate > 0) {
							eventDescription = DateUtils
									.formatDateTime(
											this,
											startDate,
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_SHOW_TIME
													| DateUtils.FORMAT_ABBREV_MONTH);
						}
						if (weather != null) {
							weatherInfo = weather.cityName
									+ weather.weatherDay
									+ getString(R.string.weather_temp,
											weather.minTemperature,
											weather.maxTemperature);
						}

						eventType = getResources().getString(
								R.string.event_info_reminders_label);
						eventOthers = null;
						cursor.close();
					} else {
						finishAlarm();
					}
				}
			}
		} else if ("action.start_remember_alarm".equals(action)) {
			if (alarmId != -1) {
				Cursor cursor = getContentResolver().query(
						Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMEMBER
								+ "/" + alarmId), null, null, null, null);
				if (cursor == null) {
					finishAlarm();
				} else {
					if (cursor.moveToFirst()) {
						eventTitle = cursor.getString(cursor
								.getColumnIndex("Title"));
						eventDescription = cursor.getString(cursor
								.getColumnIndex("Description"));
						startDate = cursor.getLong(cursor
								.getColumnIndex("StartDate"));

						if (weather != null) {
							weatherInfo = weather.cityName
									+ weather.weatherDay
									+ getString(R.string.weather_temp,
											weather.minTemperature,
											weather.maxTemperature);
						}

						eventType = getResources().getString(
								R.string.event_info_remember_label);
						eventOthers = null;
						cursor.close();
					} else {
						finishAlarm();
					}
				}
			}
		} else if ("action.start_countdown_alarm".equals(action)) {
			if (alarmId != -1) {
				Cursor cursor = getContentResolver().query(
						Uri.parse(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN
								+ "/" + alarmId), null, null, null, null);
				if (cursor == null) {
					finishAlarm();
				} else {
					if (cursor.moveToFirst()) {
						eventTitle = cursor.getString(cursor
								.getColumnIndex("Title"));
						eventDescription = cursor.getString(cursor
								.getColumnIndex("Description"));
						startDate = cursor.getLong(cursor
								.getColumnIndex("StartDate"));
						if (weather != null) {
							weatherInfo = weather.cityName
									+ weather.weatherDay
									+ getString(R.string.weather_temp,
											weather.minTemperature,
											weather.maxTemperature);
						}
						// Both dates are formatted to year-month-day and parsed back, which drops
						// the time of day. Integer division then yields whole days. A start two
						// days ahead at 09:00, checked at 23:00 today, gives 2.
						Date d = new Date();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						try {
							dayCount = (df.parse(df.format(new Date(startDate))).getTime() - df
									.parse(df.format(new Date(d.getTime())))
									.getTime())
									/ (24 * 3600 * 1000);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						String mTypes = getResources().getString(
								R.string.event_info_countdown_label);
						// The day count fills the countdown label's format argument.
						eventType = String.format(mTypes, dayCount);
						eventOthers = null;
						cursor.close();
					} else {
						finishAlarm();
					}
				}
			}

		} else if ("action.start_pasttime_alarm".equals(action)) {
			if (alarmId != -1) {
				Cursor cursor = getContentResolver().query(
						Uri.parse(CalendarContract2.EventUris.APP_EVENT_PASTTIME
								+ "/" + alarmId), null, null, null, null);
				if (cursor == null) {
					finishAlarm();
				} else {
					if (cursor.moveToFirst()) {
						eventTitle = cursor.getString(cursor
								.getColumnIndex("Title"));
						eventDescription = cursor.getString(cursor
								.getColumnIndex("Description"));
						startDate = cursor.getLong(cursor
								.getColumnIndex("StartDate"));

						if (weather != null) {
							weatherInfo = weather.cityName
									+ weather.weatherDay
									+ getString(R.string.weather_temp,
											weather.minTemperature,
											weather.maxTemperature);
						}

						Date d = new Date();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						try {
							dayCount = (df.parse(df.format(new Date(startDate))).getTime() - df
									.parse(df.format(new Date(d.getTime())))
									.getTime())
									/ (24 * 3600 * 1000);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						String mTypes = getResources().getString(
								R.string.event_info_pasttime_label);
						// The count is negated so a past date shows as a positive number: a start
						// 3 days ago gives dayCount -3 and shows 3.
						eventType = String.format(mTypes, dayCount * -1);
						eventOthers = null;
						cursor.close();
					} else {
						finishAlarm();
					}
				}
			}
		} else if ("action.start_creditcard_alarm".equals(action)) {
			// reminderType0 means the due day is today, and reminderType1 to reminderType5 mean 1
			// to 5 days left. Any other value leaves eventOthers null, so that line is hidden.
			reminderType = intent.getStringExtra("reminderType");
			if (alarmId != -1) {
				Cursor cursor = getContentResolver().query(
						Uri.parse(CalendarContract2.EventUris.APP_EVENT_CARD
								+ "/" + alarmId), null, null, null, null);
				if (cursor == null) {
					finishAlarm();
				} else {
					if (cursor.moveToFirst()) {
						eventTitle = cursor.getString(cursor
								.getColumnIndex("Title"));
						eventDescription = cursor.getString(cursor
								.getColumnIndex("Description"));
						eventType = getResources().getString(
								R.string.credit_card_reminder);
						cursor.close();
						if (reminderType.equals("reminderType0")) {
							eventOthers = getResources().getString(
									R.string.str_it_is_due_day_today);
						} else if (reminderType.equals("reminderType1")) {
							eventOthers = getResources().getString(
									R.string.str_x_day_left, 1);
						} else if (reminderType.equals("reminderType2")) {
							eventOthers = getResources().getString(
									R.string.str_x_day_left, 2);
						} else if (reminderType.equals("reminderType3")) {
							eventOthers = getResources().getString(
									R.string.str_x_day_left, 3);
						} else if (reminderType.equals("reminderType4")) {
							eventOthers = getResources().getString(
									R.string.str_x_day_left, 4);
						} else if (reminderType.equals("reminderType5")) {
							eventOthers = getResources().getString(
									R.string.str_x_day_left, 5);
						} else {
							eventOthers = null;
						}
						if (weather != null) {
							weatherInfo = weather.cityName
									+ weather.weatherDay
									+ getString(R.string.weather_temp,
											weather.minTemperature,
											weather.maxTemperature);
						}
					} else {
						finishAlarm();
					}
				}
			}
		} else if ("action.start_fly_alarm".equals(action)) {
			if (alarmId != -1) {
				Cursor cursor = getContentResolver().query(
						CalendarContract2.EventUris.APP_EVENT_FLIGHT, null,
						"_id=" + alarmId, null, null);
				if (cursor == null) {
					finishAlarm();
				} else {
					if (cursor.moveToFirst()) {
						eventTitle = cursor.getString(cursor
								.getColumnIndex("Title"));
						eventDescription = cursor.getString(cursor
								.getColumnIndex("Description"));
						String fromCity = cursor.getString(cursor
								.getColumnIndex("from_location"));
						String toCity = cursor.getString(cursor
								.getColumnIndex("to_location"));
						// Flight weather comes from the worker thread through the handler rather
						// than through weatherInfo, so updateViews finds weatherInfo null for this
						// branch.
						new WeatherLookupThread(this, fromCity, toCity).start();
						eventType = getResources().getString(
								R.string.str_journey_alarm);
						eventOthers = null;
						cursor.close();
					} else {
						finishAlarm();
					}
				}
			}
		} else if ("action.start_birthday_alarm".equals(action)) {
			if (alarmId != -1) {
				Cursor cursor = getContentResolver().query(
						CalendarContract2.BirthdayUris.APP_BIRTHDAY, null,
						"_id=" + alarmId, null, null);
				if (cursor == null) {
					finishAlarm();
				} else {
					// The birthday label is set before the row is checked, so the header still has
					// text if the row is missing.
					eventType = getResources().getString(
							R.string.str_birthday_alarm);
					if (cursor.moveToFirst()) {
						String bname = cursor.getString(cursor
								.getColumnIndex("Name"));
						int year = cursor.getInt(cursor
								.getColumnIndex("year"));
						int month = cursor.getInt(cursor
								.getColumnIndex("month"));
						int day = cursor.getInt(cursor
								.getColumnIndex("day"));
						long alertTime = cursor.getLong(cursor
								.getColumnIndex("AlertTime"));
						int isLunar = cursor.getInt(cursor
								.getColumnIndex("IsLunar"));
						int ignoreYear = cursor.getInt(cursor
								.getColumnIndex("ignoreYear"));
						int sex = cursor.getInt(cursor
								.getColumnIndex("sex"));

						// The stored name is placed into the birthday title format.
						eventTitle = String.format(
								getResources().getString(
										R.string.str_alert_birth_ind), bname);

						int leftDays = 0;
						boolean todayBirth = false;
						// Midnight today in milliseconds, the base for the days-left count below.
						Calendar currentCalendar = BirthdayUtils
								.clearTime(Calendar.getInstance());
						long currentTime = currentCalendar.getTimeInMillis();
						// Only the hour and minute of AlertTime are kept; they fix the clock time
						// of the next birthday occurrence.
						Calendar alertCalendar = Calendar.getInstance();
						alertCalendar.setTimeInMillis(alertTime);
						int hour = alertCalendar.get(Calendar.HOUR_OF_DAY);
						int minute = alertCalendar.get(Calendar.MINUTE);

						int toAge = BirthdayUtils.getNextBirthdayAge(
								AlarmActivity.this, year, month, day, isLunar);
						// Today at 00:00:00, normalized, gives the year, month and day used in the
						// checks below.
						Time today = new Time();
						today.setToNow();
						today.hour = 0;
						today.minute = 0;
						today.second = 0;
						today.normalize(true);
						// Lunar birthdays are compared against today's lunar date. It counts as
						// today when the lunar month and day match, the stored year is not after
						// the current lunar year, and lunarMonthType equals 1.
						if (isLunar != 0) {
							LunarCalendarUtil calendarUtils = LunarCalendarUtil
									.getInstance(AlarmActivity.this);
							LunarDate lunarDate = calendarUtils.toLunarDate(
									today.year, today.month, today.monthDay);
							if (year <= lunarDate.lunarYear
									&& month == lunarDate.lunarMonth
									&& day == lunarDate.lunarDay
									&& lunarDate.lunarMonthType == 1) {
								todayBirth = true;
							}
						} else {
							// Time.month is zero-based, so 1 is added before comparing with the
							// stored month.
							if (year <= today.year && month == today.month + 1
									&& day == today.monthDay) {
								todayBirth = true;
							}
						}
						StringBuilder tvStr = new StringBuilder();
						String language = Locale.getDefault().getLanguage();
						if (todayBirth) {
							String todayAgeStr;
							// With ignoreYear set to 1 the text leaves out the age.
							if (ignoreYear == 1) {
								todayAgeStr = getString(R.string.str_birthday_today_without_age_ind);
							} else {
								todayAgeStr = String.format(getResources()
										.getString(
												R.string.str_to_age_today_birth),
										toAge);
							}
							tvStr.append(todayAgeStr);
						} else {
							String ageStr;
							if (ignoreYear == 1) {
								ageStr = getString(R.string.str_to_birthday);
							} else {
								// English text fills a pronoun slot from sex: 1 gives "he", 0
								// gives "she", and any other value gives "he/she". Other languages
								// format with the age only.
								if (language.equals("en")) {
									if (sex == 1) {
										ageStr = String.format(getResources()
												.getString(R.string.str_to_age),
												"he", toAge);
									} else if (sex == 0) {
										ageStr = String
												.format(getResources()
														.getString(
																R.string.str_to_age),
														"she", toAge);
									} else {
										ageStr = String
												.format(getResources()
														.getString(
																R.string.str_to_age),
														"he/she", toAge);
									}

								} else {
									ageStr = String
											.format(getResources()
													.getString(
															R.string.str_to_age),
													toAge);
								}
							}

							// Next occurrence of the birthday at the stored alert hour and minute,
							// converted to a calendar so it can be cleared to midnight below.
							long nextBirthday = BirthdayUtils
									.getNextBirthdayTime(AlarmActivity.this,
											year, month, day, isLunar,
											hour, minute);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(nextBirthday);
							Calendar zeroCalendar = BirthdayUtils
									.clearTime(calendar);
							// Both calendars are cleared to midnight before subtracting, so the
							// result rounds to whole days. A next birthday the day after tomorrow
							// gives 2.
							leftDays = (int) Math.round((zeroCalendar
									.getTimeInMillis() - currentTime) / (double) (24 * 60 * 60 * 1000));

							String daysStr = String.format(getResources()
									.getString(R.string.str_day_left), leftDays);

							// English puts the days-left text first, then a space, then the age
							// text. Other languages put the age text first and join the two with
							// no space.
							if (language.equals("en")) {
								if (daysStr != null) {
									tvStr.append(daysStr);
									tvStr.append(" ");
								}
								tvStr.append(ageStr);
							} else {
								tvStr.append(ageStr);
								if (daysStr != null) {
									tvStr.append(daysStr);
								}
							}
						}
						eventOthers = tvStr.toString();
						cursor.close();
						if (weather != null) {
							weatherInfo = weather.cityName
									+ weather.weatherDay
									+ getString(R.string.weather_temp,
											weather.minTemperature,
											weather.maxTemperature);
						}
					} else {
						finishAlarm();
					}

				}
			}
		}
	}

	/**
	 * Pushes the fields filled by handleIntent into the views. Any null or empty text hides its
	 * view, and an empty top weather line hides the whole weather block, including the bottom
	 * line.
	 */
	private void updateViews() {
		if (weatherInfo != null && weatherInfo.length() > 0) {
			weatherLayout.setVisibility(View.VISIBLE);
			weatherTopText.setText(weatherInfo);
			if (weatherInfo2 != null && weatherInfo2.length() > 0) {
				weatherBottomText.setVisibility(View.VISIBLE);
				weatherBottomText.setText(weatherInfo2);
			} else {
				weatherBottomText.setVisibility(View.GONE);
			}

		} else {
			weatherLayout.setVisibility(View.GONE);
		}

		// The header is set even when eventType is null, which leaves it blank.
		headerText.setText(eventType);
		if (eventTitle != null && eventTitle.length() > 0) {
			titleText.setText(this.eventTitle);
			titleText.setVisibility(View.VISIBLE);
		} else {
			titleText.setVisibility(View.GONE);
		}
		if (eventDescription != null && eventDescription.length() > 0) {
			descriptionText.setText(this.eventDescription);
			descriptionText.setVisibility(View.VISIBLE);
		} else {
			descriptionText.setVisibility(View.GONE);
		}
		if (eventOthers != null && eventOthers.length() > 0) {
			othersText.setText(this.eventOthers);
			othersText.setVisibility(View.VISIBLE);
		} else {
			othersText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (logEnabled) {
			Log.i(TAG, "yykkmm onResume");
		}
		resumed = true;
		AnalyticsTracker.getInstance().trackResume(this);
		// Releases the wake lock taken in onCreate now that the window is showing.
		WakeLockManager.releaseWakeLock();

		updateViews();

		// Shows the time at which the screen was resumed; it is not refreshed afterwards.
		TextView timeTV = (TextView) findViewById(R.id.time_text);
		if (timeTV != null) {
			timeTV.setText(DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
		}
		// The vibrate setting is read once per resume and captured by the timer task.
		final boolean doVibration = ReminderUtils
				.isAlertVibrateEnabled(AlarmActivity.this);
		// The first round fires immediately, then every 300000 ms (five minutes), on the timer's
		// own thread. For example, rounds start at 0, 5 and 10 minutes, and the count check ends
		// them after the third.
		if (alertTimer == null) {
			alertTimer = new Timer();
			alertTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (snoozeCount != 3) {
						snoozeCount++;
						playRingtone();
						if (doVibration) {
							startVibration();
						}
					}
				}
			}, 0, 300000);
		}
		// Starts 30 seconds after the first round and repeats every five minutes. Each ring
		// therefore stops 30 seconds after it starts, and this timer keeps firing after the last
		// round.
		if (weatherTimer == null) {
			weatherTimer = new Timer();
			weatherTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					stopRingtone();
					stopVibration();
				}
			}, 30000, 300000);
		}

		// Tapping the content opens the item's editor or detail screen.
		bindClickListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (logEnabled) {
			Log.i(TAG, "yykkmm onPause");
		}
		resumed = false;
		AnalyticsTracker.getInstance().trackPause(this);

		// The timers are cancelled and cleared so the next onResume creates fresh ones.
		// snoozeCount is kept, so rounds already played still count against the limit of three.
		if (alertTimer != null) {
			alertTimer.cancel();
			alertTimer = null;
		}
		if (weatherTimer != null) {
			weatherTimer.cancel();
			weatherTimer = null;
		}
		stopVibration();
		stopRingtone();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (logEnabled) {
			Log.i(TAG, "yykkmm onDestroy");
		}
		// The receiver registered in onCreate is released here. Sound and vibration are stopped
		// again in case finish came by another path.
		screenReceiver.unregisterScreenReceiver(this);
		stopVibration();
		stopRingtone();
	}

	@Override
	public void onBackPressed() {
		// Back closes the alert without snoozing it.
		finishAlarm();
	}

	/**
	 * A tap on the content pane opens the screen matching the current action, passing the same id.
	 * The alert closes even when the action matches none of them.
	 */
	View.OnClickListener contentClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			Intent intent;
			switch (id) {
			case R.id.content_pane:

				intent = new Intent();
				if ("action.start_reminder_alarm".equals(action)) {
					intent.setClass(AlarmActivity.this,
							EditReminderActivity.class);
					intent.putExtra("id", alarmId);
					startActivity(intent);
				} else if ("action.start_creditcard_alarm".equals(action)) {
					intent.setClass(AlarmActivity.this,
							EditCreditCardActivity.class);
					intent.putExtra("id", alarmId);
					startActivity(intent);
				} else if ("action.start_fly_alarm".equals(action)) {
					intent.setClass(AlarmActivity.this, FlyDetialActivity.class);
					intent.putExtra("id", alarmId);
					startActivity(intent);
				} else if ("action.start_birthday_alarm".equals(action)) {
					intent.setClass(AlarmActivity.this,
							BirthdayDetailActivity.class);
					intent.putExtra("id", alarmId);
					startActivity(intent);
				} else if ("action.start_countdown_alarm".equals(action)) {
					intent.setClass(AlarmActivity.this,
							EditCountdownActivity.class);
					intent.putExtra("id", alarmId);
					startActivity(intent);
				} else if ("action.start_remember_alarm".equals(action)) {
					intent.setClass(AlarmActivity.this,
							EditRememberActivity.class);
					intent.putExtra("id", alarmId);
					startActivity(intent);
				} else if ("action.start_pasttime_alarm".equals(action)) {
					intent.setClass(AlarmActivity.this,
							EditPasttimeActivity.class);
					intent.putExtra("id", alarmId);
					startActivity(intent);
				}
				finishAlarm();
				break;
			default:
				break;
			}
		}
	};

	private void bindClickListener() {

		if (contentPane != null) {
			contentPane.setOnClickListener(contentClickListener);
		}
	}

	/**
	 * Created during construction on the main thread, so it runs view updates there for
	 * WeatherLookupThread. Message 1 carries departure-city weather for the top line and message 2
	 * carries arrival-city weather for the bottom line. A null result hides the whole block for 1
	 * but only the bottom line for 2.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				if (weatherLayout != null && weatherTopText != null) {
					WeatherHelper.WeatherInfo info = (WeatherHelper.WeatherInfo) msg.obj;
					if (info != null) {
						weatherLayout.setVisibility(View.VISIBLE);
						weatherTopText
								.setText(info.cityName
										+ info.weatherDay
										+ getString(R.string.weather_temp,
												info.minTemperature,
												info.maxTemperature));
					} else {
						weatherLayout.setVisibility(View.GONE);
					}
				}
				break;
			case 2:
				if (weatherLayout != null && weatherBottomText != null) {
					WeatherHelper.WeatherInfo info = (WeatherHelper.WeatherInfo) msg.obj;
					if (info != null) {
						weatherBottomText.setVisibility(View.VISIBLE);
						weatherBottomText.setText(info.cityName
								+ info.weatherDay
								+ getString(R.string.weather_temp,
										info.minTemperature,
										info.maxTemperature));
					} else {
						weatherBottomText.setVisibility(View.GONE);
					}
				}
			// Case 2 falls through to here, which only breaks.
			default:
				break;
			}
		}
	};

	/**
	 * For each flight city, tries prefixes from two characters up to the full string against the
	 * airport_city_labels array. The first match, which is the shortest known-city prefix, is
	 * looked up and posted to the handler. A null, empty or one-character city posts nothing, so
	 * its line keeps its layout state.
	 */
	private class WeatherLookupThread extends Thread {
		Context context;
		String fromCity;
		String toCity;

		public WeatherLookupThread(Context context, String fromCity,
				String toCity) {
			this.context = context;
			this.fromCity = fromCity;
			this.toCity = toCity;
		}

		@Override
		public void run() {
			Time tempTime = new Time();
			tempTime.setToNow();
			int todayJulianDay = Time.getJulianDay(tempTime.toMillis(true),
					tempTime.gmtoff);
			// Uses the outer activity's resources, while the weather lookups below use the
			// passed-in context.
			String[] citys = getResources().getStringArray(
					R.array.airport_city_labels);
			if (citys == null) {
				return;
			}
			// look up the shortest prefix of the location that is a known city
			if (!TextUtils.isEmpty(fromCity) && fromCity.length() > 1) {
				for (int i = 2; i <= fromCity.length(); i++) {
					String city = fromCity.substring(0, i);
					boolean found = false;
					for (String cityStr : citys) {
						if (cityStr.equals(city)) {
							found = true;
							break;
						}
					}
					if (found) {
						WeatherHelper.WeatherInfo info = WeatherHelper
								.getWeatherInfoForCity(context,
										todayJulianDay, city);
						handler.sendMessage(handler.obtainMessage(1, info));
						break;
					}
				}
			}
			if (!TextUtils.isEmpty(toCity) && toCity.length() > 1) {
				for (int i = 2; i <= toCity.length(); i++) {
					String city = toCity.substring(0, i);
					boolean found = false;
					for (String cityStr : citys) {
						if (cityStr.equals(city)) {
							found = true;
							break;
						}
					}
					if (found) {
						WeatherHelper.WeatherInfo info = WeatherHelper
								.getWeatherInfoForCity(context,
										todayJulianDay, city);
						handler.sendMessage(handler.obtainMessage(2, info));
						// Returning here ends the thread, with the same effect as the break in the
						// first loop.
						return;
					}
				}
			}

		}
	}

	/*
	 * The alarm scheduled to be triggered after snoozeMinutes
	 * 
	 * @param snoozeMinutes
	 */
	private void scheduleSnooze(int snoozeMinutes) {
		Time time = new Time();
		time.setToNow();

		long timeInMillis = time.toMillis(false) + snoozeMinutes * 60 * 1000;
		time.set(timeInMillis);
		// 延迟提醒
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The alarm is set only when the target time is positive.
		if (time.toMillis(false) > 0) {
			if (logEnabled) {
				Log.i(TAG,
						"yykkmm "
								+ TAG
								+ " delayAlarm set alarm manager:"
								+ DateFormat.format("MM/dd/yy h:mmaa",
										time.toMillis(false)) + "/n long:"
								+ time.toMillis(false));
			}

			PreferenceUtil.setAlarm(alarmManager, 0, time.toMillis(false),
					ReminderUtils.createAlarmIntent(this, alarmId, action,
							reminderType));
		}
		showNotification();
	}

	@SuppressLint("NewApi")
	private void showNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder nb = null;
		NotificationCompat.Builder ncnb = null;
		boolean useNewNotification = false;
		if (PreferenceUtil.supportsNewNotification()) {
			nb = new Notification.Builder(this);
			useNewNotification = true;
		} else {
			ncnb = new NotificationCompat.Builder(this);
		}

		if (useNewNotification) {
			nb.setContentTitle(eventTitle);
			nb.setContentText(eventType);
		} else {
			ncnb.setContentTitle(eventTitle);
			ncnb.setContentText(eventType);
		}

		// Display the remind message in the status bar
		if (useNewNotification) {
			// Birthdays get their own small icon, and every other action gets the calendar icon.
			if ("action.start_birthday_alarm".equals(action)) {
				nb.setSmallIcon(R.drawable.stat_notify_birthday);
			} else {
				nb.setSmallIcon(R.drawable.stat_notify_calendar);
			}
			nb.setLargeIcon(BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_notification_calendar));
		} else {
			if ("action.start_birthday_alarm".equals(action)) {
				ncnb.setSmallIcon(R.drawable.stat_notify_birthday);
			} else {
				ncnb.setSmallIcon(R.drawable.stat_notify_calendar);
			}
			ncnb.setLargeIcon(BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_notification_calendar));
		}

		// create a pending intent, go to application when click notification
		PendingIntent clickIntent = ReminderService.buildContentIntent(this,
				alarmId, action);
		if (useNewNotification) {
			nb.setContentIntent(clickIntent);
			nb.setAutoCancel(true);
			// The notification id comes from alarmId and action, so notifying again for the same
			// item replaces its notification.
			nm.notify(ReminderService.buildNotificationId(alarmId, action),
					nb.build());
		} else {
			ncnb.setContentIntent(clickIntent);
			ncnb.setAutoCancel(true);
			nm.notify(ReminderService.buildNotificationId(alarmId, action),
					ncnb.build());
		}
	}

	/**
	 * Vibrates only when the "VibrateState" preference is 1, which is also its default. The
	 * preference file is opened in multi-process mode. The pattern repeats until stopVibration; if
	 * the activity is not resumed, any vibration is cancelled instead.
	 */
	private void startVibration() {
		SharedPreferences preferences = this.getSharedPreferences(
				"LenovoCalendarPreferences",
				Context.MODE_MULTI_PROCESS);
		int vibrateState = preferences
				.getInt("VibrateState", 1);
		if (vibrateState == 1) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vibrator != null) {
				if (resumed) {
					if (logEnabled) {
						Log.i(TAG, "yykkmm start vibrate");
					}
					vibrator.vibrate(VIBRATE_PATTERN, 0);
					vibrating = true;
				} else {
					vibrator.cancel();
				}
			} else {
				if (logEnabled) {
					Log.e(TAG, "yykkmm mVibrator == null");
				}
			}
		} else {
			if (logEnabled) {
				Log.e(TAG, "yykkmm PREF_VIBRATE_OFF");
			}
		}
	}

	/**
	 * Cancels only after startVibration has set the flag.
	 */
	private void stopVibration() {
		if (vibrating && vibrator != null) {
			if (logEnabled) {
				Log.i(TAG, "yykkmm cancel vibrate");
			}
			vibrator.cancel();
		}
	}

	/**
	 * Plays the alarm once per call. Silent and vibrate ringer modes skip sound, and a zero
	 * alarm-stream volume also skips it. The chosen ringtone is used, or the default alarm tone
	 * when the preference holds the default or the chosen tone is unavailable. If neither is
	 * available, nothing plays.
	 */
	private void playRingtone() {
		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audiomanager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| audiomanager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			return;
		}
		boolean isDefault = false;
		String ringtone = PreferenceUtil
				.getRingtonePreference(AlarmActivity.this);
		if (logEnabled) {
			Log.d(TAG, "yykkmm getRingTonePreference=" + ringtone);
		}
		Uri realUri = null;
		if (ringtone.equals(PreferenceUtil.DEFAULT_RINGTONE)) {
			if (logEnabled) {
				Log.d(TAG, "yykkmm getDefaultUri");
			}
			isDefault = true;
			realUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		} else {
			realUri = Uri.parse(ringtone);
		}
		if (logEnabled) {
			Log.d(TAG, "yykkmm getRingtoneTitleFromUri,realUri:" + realUri);
		}

		// ringtone is not exist, use system default
		if (!PreferenceUtil.isRingtoneAvailable(AlarmActivity.this, realUri)) {
			if (isDefault) {

				if (logEnabled) {
					Log.e(TAG, "yykkmm default ringtone not exist");
				}
				return;
			} else {
				if (logEnabled) {
					Log.e(TAG,
							"yykkmm custom ringtone not exist, try default ringtone");
				}
				realUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if (!PreferenceUtil.isRingtoneAvailable(AlarmActivity.this,
						realUri)) {
					if (logEnabled) {
						Log.e(TAG, "yykkmm default ringtone not exist");
					}
					return;
				}
			}
		}

		if (realUri == null) {
			if (logEnabled) {
				Log.e(TAG, "yykkmm realUri == null");
			}
		} else {
			// One player is created lazily and reused for every round and focus regain.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}

			if (mediaPlayer != null) {
				if (audioManager == null) {
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				}

				if (audioManager != null
						&& audioManager
								.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
					// reset returns the reused player to its idle state, which setDataSource
					// requires after a previous round.
					mediaPlayer.reset();
					try {
						mediaPlayer.setDataSource(AlarmActivity.this, realUri);
					} catch (Exception e) {
						try {
							Uri defAlarmRing = RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_ALARM);
							if (logEnabled) {
								Log.e(TAG, e
										+ ", getDefaultUri=" + defAlarmRing);
							}
							mediaPlayer.reset();
							mediaPlayer.setDataSource(AlarmActivity.this,
									defAlarmRing);
						} catch (Exception ee) {
							return;
						}
					}
					// Plays on the alarm stream without looping, so each round sounds once. The
					// completion listener then stops vibration as well.
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mediaPlayer.setLooping(false);
					try {
						mediaPlayer.prepare();
					} catch (Exception e) {
						return;
					}
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer arg0) {
									stopVibration();
								}
							});
					if (resumed) {
						// Transient focus is requested so other audio pauses. The result is only
						// logged, and playback starts either way.
						int result = audioManager.requestAudioFocus(
								audioFocusListener, AudioManager.STREAM_ALARM,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
						if (logEnabled) {
							Log.i(TAG,
									"yykkmm requestAudioFocus result:"
											+ (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "granted"
													: "failed"));
							Log.i(TAG, "yykkmm play.start");
						}
						mediaPlayer.start();
					} else {
						// A round reaching here while paused stops the prepared player instead of
						// starting it.
						mediaPlayer.stop();
					}
				}
			}

		}
	}

	private void stopRingtone() {
		if (mediaPlayer != null) {
			// Stopping alone is enough to end playback. The preceding pause runs only while the
			// player is playing, since pausing a stopped player is not allowed.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			mediaPlayer.stop();
		}
		if (audioManager != null) {
			// Gives up the focus taken in playRingtone so other apps can resume their audio.
			audioManager.abandonAudioFocus(audioFocusListener);
		}
	}

	/**
	 * Every exit path goes through here so sound and vibration stop before the activity finishes.
	 */
	private void finishAlarm() {
		stopVibration();
		stopRingtone();
		finish();
	}

	/**
	 * Registered in onCreate. Screen-off snoozes the alert for five minutes and closes it, so a
	 * dismissed screen does not lose the alert; screen-on is only logged.
	 */
	private class AlarmScreenReceiver extends ScreenActionReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if (logEnabled) {
					Log.e(TAG, "yykkmm screen on...");
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (logEnabled) {
					Log.e(TAG, "yykkmm screen off...");
				}
				scheduleSnooze(5);
				finishAlarm();
			}
		}

	}

	/**
	 * Called when the drag layout finishes a drag. true closes the alert with the same toast as a
	 * swipe; false leaves it open.
	 */
	@Override
	public void onDragFinished(boolean isFinishing) {
		if (isFinishing) {
			Toast.makeText(getApplicationContext(), R.string.str_alarm_closed, Toast.LENGTH_SHORT).show();
			finishAlarm();
		}
	}
}
