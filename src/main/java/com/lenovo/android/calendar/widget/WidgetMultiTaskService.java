/*
 * Keeps home-screen calendar widgets current by watching the clock, locale changes, weather
 * broadcasts and several calendar content URIs, and by answering start commands with AsyncTasks
 * that query data off the main thread. List rows come from EventLoader, are trimmed, stored in the
 * static eventModel and announced by an update broadcast. Per-day mark arrays (42 slots for the
 * month request, 14 for the two-week request) are filled by the mark methods and sent as an
 * "events" extra. A one-line tip for today is built from the first event row. The handler
 * serialises list reloads, and three flags keep at most one month, week or tip task running at a
 * time.
 */
package com.lenovo.android.calendar.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.day.DayEventRow;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.reminder.ReminderUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetMultiTaskService extends Service {
    /**
     * Shared list that list widgets read after the update broadcast. It is replaced as a whole on
     * the main thread in EventLoadTask.onPostExecute, so readers see the last completed load, or
     * null before the first load finishes.
     */
    public static ArrayList<DayEventRow> eventModel;
	/**
	 * Home time zone handed to every EventLoader through createLoader. It is set in onCreate and
	 * re-read lazily wherever it is found null. It is static, so it persists for the process
	 * rather than for one service instance.
	 */
	private static String homeTimeZone;
	
	/**
	 * Day of month seen at the last date check. TimeChangeReceiver compares it with the current
	 * day on every broadcast and triggers one refresh when the two differ.
	 */
	private int lastDay;
	/**
	 * Each guard flag is set on the main thread just before its task executes and is cleared in
	 * that task's onPostExecute. A request that arrives while its flag is set is dropped, not
	 * queued.
	 */
	private boolean eventsLoading=false;
	private boolean tipLoading=false;
	private boolean markLoading=false;
	
	private BroadcastReceiver timeReceiver ;
	
	/**
	 * Columns read from the Instances by-day query. Only startDay and endDay are used by
	 * markEventDays, and both are Julian day numbers.
	 */
	private String[] eventProjection = new String [] {
		        
		        "_id",
		        "title",
		        "begin",
		        "end",
		        "event_id",
		        "startDay",
		        "endDay"
		 };
	
	// 1: reload the event list, 2: notify widgets of a weather city change
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			// Created in a field initializer, this handler is bound to the service's main thread.
			// handleMessage therefore runs there, and loadEvents starts its AsyncTask from the
			// main thread as AsyncTask requires.
			switch (msg.what) {
			case 1:
				loadEvents();
				break;
			case 2:
				Intent intent = new Intent();
				intent.setAction("com.lenovo.android.calendar.widget.ACTION_CITY_CHANGE");
				sendBroadcast(intent);
				break;	
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Registered on six content URIs in onCreate. Each change broadcasts ACTION_DB_CHANGE at once,
	 * then debounces the list reload. Removing any pending message 1 and reposting it with a 100
	 * ms delay collapses a burst of changes, each under 100 ms after the last, into one loadEvents
	 * call.
	 */
	private ContentObserver dbObserver=new ContentObserver(new Handler()){
		@Override
		public void onChange(boolean selfChange) {
			Intent intent = new Intent();
			intent.setAction("com.lenovo.android.calendar.widget.ACTION_DB_CHANGE");
			sendBroadcast(intent);
			
			handler.removeMessages(1);
			Message msg = handler.obtainMessage(1);
			handler.sendMessageDelayed(msg, 100);
		}
	};
	
	/**
	 * Starts an EventLoadTask for a Julian-day window anchored at local midnight today. The result
	 * is trimmed and published in EventLoadTask.onPostExecute. This method is reached through
	 * handler message 1, which is sent from the observer, the receiver and onStartCommand.
	 */
	public void loadEvents() {
		
		Time time=new Time();
		time.setToNow();
		// Zeroing the clock fields and normalising gives local midnight, so beginTime is the start
		// of today. The same normalisation updates gmtoff, which is today's UTC offset used for
		// both Julian day conversions.
		time.hour=0;
		time.minute=0;
		time.second=0;
		time.normalize(true);
		long beginTime=time.toMillis(true);
			
		// query today plus the following eight days
		long endTime=beginTime+(7+1)*24*3600*1000L;
		// With today as Julian day J, endDay is normally J+8, giving nine inclusive days. A
		// daylight-saving change in between moves endTime by an hour, and a fall-back change lands
		// it at 23:00 on day J+7.
		int startDay=Time.getJulianDay(beginTime, time.gmtoff);
		int endDay=Time.getJulianDay(endTime, time.gmtoff);
	
		// Fallback so createLoader does not hand EventLoader a null zone if the cached value was
		// never set.
		if (homeTimeZone == null) {
			homeTimeZone = PreferenceUtil.getHomeTimeZone(this);
		}
		Log.i("WidgetMultiTaskService", "createLoadTask(),  new LoadTask() start");
		// Type 2 is the same loader type that the tip request uses. Only the trimming and
		// publishing steps differ between the two tasks.
		EventLoadTask mTask = new EventLoadTask(this, 2);
		mTask.execute(new Integer[] {startDay, endDay});
	
	}
	
	/**
	 * Records today's day of month and caches the home zone. It then registers the receiver for
	 * clock ticks, screen-on, locale changes and five weather actions, and registers the observer
	 * on six calendar URIs. All of these registrations are undone in onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("WidgetMultiTaskService", "onCreate : WidgetMultiTaskService ");
	
		Calendar c = Calendar.getInstance();
		lastDay=c.get(Calendar.DAY_OF_MONTH);
		
		timeReceiver = new TimeChangeReceiver();
		
		homeTimeZone=PreferenceUtil.getHomeTimeZone(this);

		IntentFilter intentFilter = new IntentFilter();
		// ACTION_TIME_TICK, sent once a minute, reaches only receivers registered in code, which
		// is why the receiver is registered here at runtime.
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		intentFilter.addAction("com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE");
		intentFilter.addAction("com.lenovo.weather.action.FORCAST_UPDATE");
		intentFilter.addAction("com.lenovo.weather.action.LOCATION_CITY_CHANGE");
		intentFilter.addAction("com.lenovo.weather.action.CITY_CHANGE");
		intentFilter.addAction("com.lenovo.weather.action.DEF_CITY_CHANGE");
		registerReceiver(timeReceiver, intentFilter);
		
		// The plain event URI is observed with notifyForDescendants false, so only changes to that
		// exact URI fire. The other five URIs also notify for descendant URIs.
		getContentResolver().registerContentObserver(CalendarContract2.EventUris.APP_EVENT, false,
				dbObserver);
		getContentResolver().registerContentObserver(CalendarContract2.BirthdayUris.APP_BIRTHDAY, true, dbObserver);
		getContentResolver().registerContentObserver(CalendarContract2.EventUris.APP_EVENT_REMINDER, true, dbObserver);
		getContentResolver().registerContentObserver(CalendarContract2.EventUris.APP_EVENT_REMEMBER, true, dbObserver);
		getContentResolver().registerContentObserver(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN, true, dbObserver);
		getContentResolver().registerContentObserver(CalendarContract2.EventUris.APP_EVENT_PASTTIME, true, dbObserver);
	}


	/**
	 * Dispatches on the intent's action, and a null intent or unmatched action does nothing.
	 * Returning START_REDELIVER_INTENT makes the system redeliver the last intent after the
	 * process is killed, so an interrupted query is issued again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("WidgetMultiTaskService", "onStartCommand, intent = " + intent);
		if (intent != null) {
			String action = intent.getAction();
			
			if (!TextUtils.isEmpty(action) && action.equals("com.example.android.Calendar44Widget.action.QUERY_EVENTS")){
				//query daily events for widget
				Time time = new Time();
				// A missing "start" or "end" extra reads as -1, and either one skips the query. A
				// missing "offset" reads as 0.
				long start = intent.getLongExtra("start", -1);
				long end = intent.getLongExtra("end", -1);
				int offset = intent.getIntExtra("offset", 0);
				if (start != -1 && end != -1) {
					time.setToNow();
					time.hour=0;
					time.minute=0;
					time.second=0;
					time.normalize(true);
					// time supplies only gmtoff, which is today's offset, and it is applied to
					// both caller values. For example, a start on Julian day J with offset 3 gives
					// startDay J-3. The mark methods index the 42-slot array from startDay, so
					// endDay minus startDay must stay at most 41.
					int startDay=Time.getJulianDay(start, time.gmtoff)-offset;
					int endDay=Time.getJulianDay(end, time.gmtoff);
					
					Log.i("WidgetMultiTaskService", "service LoadTask().execute called ");
					// While a month query runs, a new request is dropped along with its range, and
					// the caller only receives the running task's result.
					if(!eventsLoading){
						eventsLoading=true;
						MonthMarkLoadTask mTask=new MonthMarkLoadTask();
						mTask.execute(new Integer[] {startDay, endDay});
					}
				}
				
			}else if (!TextUtils.isEmpty(action) && action.equals("com.lenovo.android.calendar.widget.ACTION_QUERY_TIP")){
				//query tip from event 
				Time time = new Time();

				time.setToNow();
				time.hour=0;
				time.minute=0;
				time.second=0;
				time.normalize(true);
				long startTime = time.toMillis(true);
				
				// Start and end are both today's Julian day, so the tip covers today alone.
				int startDay=Time.getJulianDay(startTime, time.gmtoff);
				int endDay=Time.getJulianDay(startTime, time.gmtoff);
				
				if (homeTimeZone == null) {
					homeTimeZone = PreferenceUtil.getHomeTimeZone(this);
				}
				// Duplicate tip requests are ignored until TipLoadTask.onPostExecute clears
				// tipLoading.
				if(!tipLoading){
					tipLoading=true;
					TipLoadTask mTask = new TipLoadTask(this, 2);
					mTask.execute(new Integer[] {startDay, endDay});
				}

			}else if (!TextUtils.isEmpty(action) && ((action.equals("com.lenovo.android.calendar.action.APPWIDGET_QUERY_EVENT")) || (action.equals("com.lenovo.android.calendar.action.TODOWEATHER_QUERY_EVENT")))){
				//load all events
				handler.removeMessages(1);
				// Going through message 1 rather than calling loadEvents directly lets this
				// immediate request replace a delayed reload already queued by the observer.
				Message msg = handler.obtainMessage(1);
				handler.sendMessage(msg);				
			}else if (!TextUtils.isEmpty(action) && action.equals("com.lenovo.android.calendar.action.MONTHWEATHER_QUERY_EVENT")){
				//load marks for Month and weather widget
				Time time = new Time();
				
				Calendar cal=Calendar.getInstance();
				
				// The two-week request anchors on the first day of the current week, taken from
				// the preferences or, by default, from the locale.
				SharedPreferences mGeneralSharedPref = PreferenceUtil.getPreferences(WidgetMultiTaskService.this);
				
				int mFirstDay=-1;
				String mFirstDayPref=mGeneralSharedPref.getString(
						    "preferences_week_start_day", "-1");
				// The stored default "-1" means the locale's first day of week is used. Any other
				// value is compared directly with Calendar.DAY_OF_WEEK, so it must use Calendar's
				// numbering from 1 for Sunday to 7 for Saturday.
				if("-1".equals(mFirstDayPref))
				{
					mFirstDay= Calendar.getInstance().getFirstDayOfWeek();
				}else
				{
					mFirstDay=Integer.parseInt(mFirstDayPref);
				}
				int day=cal.get(Calendar.DAY_OF_WEEK);
				Log.d("WidgetMultiTaskService","end = " + cal.getTime());
				
				// Wrapping by 7 keeps the offset between 0 and 6. For example, with Monday (2) as
				// first day and today Sunday (1), day becomes 8 and the offset is 6, so cal moves
				// back six days to Monday.
				if(day < mFirstDay)
				{
					day +=  7;
				}
				
				// go back to the first day of the current week
				int offset=day-mFirstDay;			
				cal.add(Calendar.DATE, 0-offset);
				
				// cal still carries the current time of day, so startTime and endTime are not
				// midnights. Only their Julian days are used afterwards.
				long startTime=cal.getTimeInMillis();
				Log.d("WidgetMultiTaskService", "start query events:\nstart = " + cal.getTime());
				// two weeks in total
				cal.add(Calendar.DATE,14-1);
				Log.d("WidgetMultiTaskService", "start query events:\nend = " + cal.getTime());
				// Adding 13 days makes endDay startDay+13, which gives 14 inclusive days and
				// matches the 14-slot array in WeekMarkLoadTask.
				long endTime=cal.getTimeInMillis();
								
				if (startTime != -1 && endTime != -1) {
					time.setToNow();
					time.hour=0;
					time.minute=0;
					time.second=0;
					time.normalize(true);
					// As in the month branch, time only provides today's gmtoff for converting
					// both millisecond values.
					int startDay=Time.getJulianDay(startTime, time.gmtoff);
					int endDay=Time.getJulianDay(endTime, time.gmtoff);
					
					Log.i("WidgetMultiTaskService", "service LoadTask().execute called ");
					// A week-mark request that arrives while markLoading is set is dropped.
					if(!markLoading){
						markLoading=true;
						WeekMarkLoadTask mTask=new WeekMarkLoadTask();
						mTask.execute(new Integer[] {startDay, endDay});
					}
				}
				
			}
		}
		
		return Service.START_REDELIVER_INTENT;
	}
	
	/**
	 * Builds an EventLoader for an inclusive Julian-day range using the cached homeTimeZone. Both
	 * loader tasks call this from doInBackground, which runs on a worker thread.
	 */
	private EventLoader createLoader(Context c, int type, int startDay,
			int endDay) {
		return new EventLoader(c, homeTimeZone,
				startDay, endDay, type);
	}
	/**
	 * Loads the list rows for loadEvents in the background. On the main thread it then trims them,
	 * stores them in eventModel and sends the widget update broadcast. context is the service that
	 * created the task.
	 */
	private class EventLoadTask  extends AsyncTask<Integer, Void, ArrayList<DayEventRow>>{
		
		Context context;
		int taskType=-1;
		
		public EventLoadTask(Context c,int type){
			taskType=type;
			context=c;
		}
		
		@Override
		protected ArrayList<DayEventRow> doInBackground(Integer... params) {

			Log.i("WidgetMultiTaskService", "doInBackground begin");
			int queryStartJulianDay = params[0];
			int queryEndJulianDay = params[1];
		
			EventLoader loader=createLoader(context, taskType, queryStartJulianDay, queryEndJulianDay);
			ArrayList<DayEventRow> result=loader.load();
		
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<DayEventRow> result) {
			
			// keep day separators only when followed by an event, and at most 20 events
			ArrayList<DayEventRow> mArrayTemp = new  ArrayList<DayEventRow>();
		
			 int mCount = 0;
			 int julian = 0;
			 // Rows of type 0 are day separators, and every other type is an event. For example,
			 // [sep d1, sep d2, ev, ev, sep d3] keeps sep d2 and both events, which get julianDay
			 // d2. sep d1 is dropped because another separator follows it, and sep d3 is dropped
			 // because it is last.
			 for(int i = 0;i < result.size();i++)
			 {
				 DayEventRow temp = result.get(i);
				 if(temp.type==0)
				 {
					    if(i==result.size()-1||(result.get(i+1).type == 0))
					    {
					    	continue;
					    }
					 julian  = temp.julianDay; 	 
					 mArrayTemp.add(temp);
				 }
				 else
				 {
					 // The loader's row object is changed in place so that each event carries its
					 // preceding separator's day. Events before any separator get 0.
					 temp.julianDay  = julian; 	
					 mArrayTemp.add(temp);
					 // Only event rows count toward the cap. The loop stops right after the
					 // twentieth event is added, so separators beyond it are never added.
					 if(++mCount >= 20)
					 {
						 break;
					 }

				 }
			 }
			 eventModel = mArrayTemp;	
			
			Log.i("WidgetMultiTaskService", "mArrayModel="+eventModel.toString());
			// The broadcast carries no data. Receivers are expected to read eventModel, which was
			// assigned just above.
			Intent updateIntent = new Intent(WidgetIntents.getUpdateAction());
			context.sendBroadcast(updateIntent);
			
		}
		
	}

	/**
	 * Handles every action registered in onCreate. Three independent checks run on each broadcast:
	 * a weather relay, a per-minute splash, and a date or locale refresh.
	 */
	private class TimeChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			Log.i("WidgetMultiTaskService", "MyReceiver receive action:"
					+ arg1.getAction());
			
	
			if ("com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE".equals(arg1
					.getAction())
					|| "com.lenovo.weather.action.FORCAST_UPDATE".equals(arg1
							.getAction())
					|| "com.lenovo.weather.action.LOCATION_CITY_CHANGE".equals(arg1
							.getAction())
					|| "com.lenovo.weather.action.CITY_CHANGE".equals(arg1.getAction())
					|| "com.lenovo.weather.action.DEF_CITY_CHANGE".equals(arg1
							.getAction())) {
				// Unlike message 1, a pending message 2 is not removed first, so each weather
				// broadcast produces its own ACTION_CITY_CHANGE one second later.
				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessageDelayed(msg, 1000);
				
			}
		
			// The splash is sent only for clock ticks, and only while the preference does not
			// disable it.
			if (!PreferenceUtil.isTimeSplashDisabled()) {
				if (Intent.ACTION_TIME_TICK.equals(arg1.getAction())) {
					
					Intent intent = new Intent();
					intent.setAction("com.lenovo.android.calendar.widget.ACTION_TIME_SPLASH");
					sendBroadcast(intent);
				}
			}

			// Comparing the day of month detects a date change on the next tick or screen-on. A
			// locale change forces the same path. Reloading through message 1 also moves the
			// window in loadEvents to the new day.
			int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	
			if ((lastDay != day) || (Intent.ACTION_LOCALE_CHANGED.equals(arg1.getAction()))) {
				Log.i("WidgetMultiTaskService", "mDay =" + lastDay + ", and day = " + day);
				lastDay = day;
				Intent intent1 = new Intent();
				intent1.setAction("com.lenovo.android.calendar.widget.ACTION_DATE_SPLASH");
				sendBroadcast(intent1);
	
				handler.removeMessages(1);
				Message msg = handler.obtainMessage(1);
				handler.sendMessage(msg);
			}
			
		}
		
	}
	
	  /**
	   * Fills a 14-slot array in which slot k stands for startDay+k and holds 1 if any event,
	   * birthday or alarm-type record falls on that day. It then broadcasts the array for the
	   * two-week request.
	   */
	  private class WeekMarkLoadTask extends AsyncTask<Integer, Void, int[]> {

			@Override
			protected int[] doInBackground(Integer... params) {
				Log.i("WidgetMultiTaskService", "LoadTaskC doInBackground method start");
				int queryStartJulianDay = params[0];
				int queryEndJulianDay = params[1];
				int[] eventsMark=new int[14];
				
				// This try catches what markEventDays lets escape, such as a failing query, so
				// that the remaining mark methods still run.
				try {
					markEventDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Every mark method only ever sets slots to 1, so their order does not matter and
				// the array ends up as the union of all sources.
				markBirthdayDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				markReminderDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				markRememberDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				markCountdownDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				markPastTimeDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				
				return eventsMark;
			}

			@Override
			protected void onPostExecute(int[] eventsMark) {
				Log.i("WidgetMultiTaskService", "LoadTaskC onPostExecute method start ,send loadcomplete broadcast");
				
				// This loop only logs the marks. The array is sent unchanged even when every slot
				// is 0.
				if(eventsMark!=null&&eventsMark.length>0){
					for(int i=0;i<eventsMark.length;i++){
						Log.d("WidgetMultiTaskService", "event marks " + eventsMark[i]);
					}
				}
				
				Intent intent = new Intent();
				intent.setAction("com.lenovo.android.calendar.MonthAndWeatherWidget.ACTION_LOAD_COMPLETE");
				intent.putExtra("events", eventsMark);
				sendBroadcast(intent);
				// Clearing the flag here, after the broadcast, lets the next week-mark request
				// start a new task.
				markLoading=false;
				
			}
	    	
	    }
	  
	  /**
	   * Same steps as WeekMarkLoadTask, but with a 42-slot array sized for the month request and a
	   * different completion action. It clears eventsLoading instead of markLoading.
	   */
	  private class MonthMarkLoadTask extends AsyncTask<Integer, Void, int[]> {

			@Override
			protected int[] doInBackground(Integer... params) {
				Log.i("WidgetMultiTaskService", "LoadTaskA doInBackground");
				int queryStartJulianDay = params[0];
				int queryEndJulianDay = params[1];
				int[] eventsMark=new int[42];
				
				try {
					markEventDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				markBirthdayDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				markReminderDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				markRememberDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				markCountdownDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
				markPastTimeDays(getContentResolver(), queryStartJulianDay, queryEndJulianDay, eventsMark);
	  		
				return eventsMark;
			}

			@Override
			protected void onPostExecute(int[] eventsMark) {
				Log.i("WidgetMultiTaskService", "LoadTaskA onPostExecute method start ,send loadcomplete broadcast");
				Intent intent = new Intent();
				intent.setAction("com.lenovo.android.calendar.Calendar44Widget.action.ACTION_LOAD_COMPLETE");
				intent.putExtra("events", eventsMark);
				sendBroadcast(intent);
				eventsLoading=false;
				
			}
	    }
	
	  /**
	   * Loads today's rows with loader type 2 and turns the first event row into a one-line text.
	   * It broadcasts that text as the "tips" extra.
	   */
	  private class TipLoadTask extends AsyncTask<Integer, Void, ArrayList<DayEventRow>>{
		
		Context context;
		int taskType=-1;
		
		public TipLoadTask(Context c,int type){
			taskType=type;
			context=c;
		}
		
		@Override
		protected ArrayList<DayEventRow> doInBackground(Integer... params) {

			Log.i("WidgetMultiTaskService", "doInBackground begin");
			int queryStartJulianDay = params[0];
			int queryEndJulianDay = params[1];
			
			// t and sdf are used only to log the range. setJulianDay places t at the start of each
			// day.
			Time t=new Time();
			t.setJulianDay(queryStartJulianDay);
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Log.i("WidgetMultiTaskService", "start time:" + sdf.format(t.toMillis(true)));
			
			t.setJulianDay(queryEndJulianDay);
			Log.i("WidgetMultiTaskService", "end time:" + sdf.format(t.toMillis(true)));
			
			EventLoader loader=createLoader(context, taskType, queryStartJulianDay, queryEndJulianDay);
			ArrayList<DayEventRow> result=loader.load();
			
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<DayEventRow> result) {
			// Same separator trimming as EventLoadTask, except that the trimmed list is not
			// stored. It only feeds the tip text below.
			ArrayList<DayEventRow> mArrayTemp = new  ArrayList<DayEventRow>();
			
			 int mCount = 0;
			 int julian = 0;
			 for(int i = 0;i < result.size();i++)
			 {
				 DayEventRow temp = result.get(i);
				 if(temp.type==0)
				 {
					    if(i==result.size()-1||(result.get(i+1).type == 0))
					    {
					    	continue;
					    }
					 julian  = temp.julianDay; 	 
					 mArrayTemp.add(temp);
				 }
				 else
				 {
					 temp.julianDay  = julian; 	
					 mArrayTemp.add(temp);
					 if(++mCount >= 20)
					 {
						 break;
					 }
	
				 }
			 }
			
			// the tip is built from the first event row only
			StringBuilder builder=new StringBuilder();
			// Separators are skipped, and the break after the switch ends the loop at the first
			// event row. The builder therefore holds at most one entry, and the tip is an empty
			// string when today has no events.
			if(mArrayTemp!=null&&(!mArrayTemp.isEmpty())){
				int sz = mArrayTemp.size();
				for (int i = 0; i < sz; i++) {    	
					DayEventRow rowInfo = mArrayTemp.get(i);
					boolean bAllDay= (rowInfo.allDay != 0)?true:false;
					if (rowInfo.type == 0) {
						continue;
					}
					// Types 8, 9, 10, 2 and 4 show only the title. Type 1 uses a birthday
					// template, with a lunar variant when lunar is nonzero. Type 3 prefixes the
					// formatted monthly_on_day text, so dayOfMonth 15 gives that string with 15, a
					// space, then the title. Types 5, 12, 13 and 14 prefix ReminderUtils' alarm
					// date. All other types prefix a time range from formatWhen.
					switch (rowInfo.type)
					{
						case 9:
						case 8:							
						case 10:
							builder.append(rowInfo.title);
							break;
						case 1:
							if(rowInfo.lunar!=0){
								builder.append(context.getString(R.string.name_lunar_birthday_text, rowInfo.title));
							}else{
								builder.append(context.getString(R.string.name_birthday_text, rowInfo.title));
							}
							break;
						case 2:
							builder.append(rowInfo.title);
							break;
						case 3:
							String str=context.getString(R.string.monthly_on_day);
							builder.append(String.format(str, rowInfo.dayOfMonth)
									+ " " + rowInfo.title);
							break;
						case 4:
							builder.append(rowInfo.title);
							break;
						case 5:
							builder.append(ReminderUtils.formatAlarmDate(context, rowInfo.alarmType,rowInfo.startMillis) + " "+rowInfo.title);

							break;
						case 12:
							builder.append(ReminderUtils.formatAlarmDate(context, rowInfo.alarmType,rowInfo.startMillis) + " "+rowInfo.title);
							break;
						case 13:
							builder.append(ReminderUtils.formatAlarmDate(context, rowInfo.alarmType,rowInfo.startMillis) + " "+rowInfo.title);
							break;
						case 14:
							builder.append(ReminderUtils.formatAlarmDate(context, rowInfo.alarmType,rowInfo.startMillis) + " "+rowInfo.title);
							break;
						default:
							// Flags 0 is passed in. formatWhen replaces it with FORMAT_SHOW_TIME
							// for timed rows and keeps it only for all-day rows.
							builder.append(formatWhen(bAllDay, 0,rowInfo.startMillis, rowInfo.endMillis, rowInfo.timezone)+" "+rowInfo.title);
							break;
					}
					break;	
				}
			}
			
			// The tips action comes from WidgetIntents for this context, and the extra may be an
			// empty string.
			Intent updateIntent = new Intent(WidgetIntents.getTipsAction(context));						
			updateIntent.putExtra("tips", builder.toString());
			Log.i("WidgetMultiTaskService", "tip="+builder.toString());
			
			context.sendBroadcast(updateIntent);	
			
			// Cleared only after the broadcast, so a tip request made in the meantime was dropped
			// rather than queued.
			tipLoading=false;
		}
		
	}
	  
	    /**
	     * Queries calendar provider instances that overlap the Julian range, limited to visible=1
	     * rows, and sets the slot of each day they cover. Slot indexes are relative to
	     * queryStartJulianDay. A failing query propagates to the caller because only the finally
	     * block surrounds it.
	     */
	    private void markEventDays(ContentResolver cr, int queryStartJulianDay, int queryEndJulianDay, int [] bMonthEvents) {
	    	
	    	Cursor c2 = null;
	    	Uri rootUri=CalendarContract.Instances.CONTENT_BY_DAY_URI;
			Uri.Builder builder = rootUri.buildUpon();
			ContentUris.appendId(builder, queryStartJulianDay);
			ContentUris.appendId(builder, queryEndJulianDay);
	  		try {
	  	        c2 = cr.query(builder.build(), eventProjection,  
	                      "visible=1", null, null); 	     
	  	        try {
	  	          if (c2 != null) {
	  	            while (c2.moveToNext()) { 	  	            
	  	              int begin = c2.getInt(c2.getColumnIndex("startDay"));
	  	              int end = c2.getInt(c2.getColumnIndex("endDay"));
	  	              // Both ends are clamped to the query range. With range 100 to 113, an
	  	              // instance from 98 to 102 sets slots 0 to 2, and one from 110 to 120 sets
	  	              // slots 10 to 13.
	  	              int i = begin > queryStartJulianDay ? begin - queryStartJulianDay:0;
	  	              int j = end > queryEndJulianDay ? queryEndJulianDay - queryStartJulianDay:end - queryStartJulianDay;	  	              
	  	              for (; i <= j; i++) {
	  	            	  bMonthEvents[i] = 1;
	  	              }
	  	            }  	  
	  	            
	  	          }
	  	        } catch(Exception e) {
	  	      	  e.printStackTrace();
	  	        }
	  	      } finally {
	  	          if (c2 != null) {
	  	            c2.close();
	  	          }
	  	      } 	      	 
	    }
	    
	    /**
	     * Reads every non-deleted birthday with no date filter and tests each one against every
	     * day in the range. The cost therefore grows with the number of birthdays times the range
	     * length.
	     */
	    private void markBirthdayDays(ContentResolver cr, int queryStartJulianDay, int queryEndJulianDay, int [] bMonthEvents){
	    	
	    	Cursor cursor = null;
			LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(this);
	    	try{
	    		cursor = cr.query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, null, "is_deleted=0", null, null);
	    		if(cursor!=null){
	    			while(cursor.moveToNext()){
						int year = cursor.getInt(cursor.getColumnIndex("year"));
						int month = cursor.getInt(cursor.getColumnIndex("month"));
						int day = cursor.getInt(cursor.getColumnIndex("day"));
						int isLunar = cursor.getInt(cursor.getColumnIndex("IsLunar"));
	    				Time ti = new Time();
	    				// For lunar birthdays, each day of the range is converted to a lunar date.
	    				// A day is marked when its lunar day and month match and its lunar year is
	    				// not before the stored year, and only when lunarMonthType is 1.
	    				if(isLunar != 0){
	    					for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
	    						ti.setJulianDay(i);
	    						ti.normalize(true);
	    						LunarDate ld = lunarUtil.getLunarDate(ti.year, ti.month, ti.monthDay);
	    						if(day == ld.lunarDay && month == ld.lunarMonth && year <= ld.lunarYear){
	    							if(ld.lunarMonthType == 1){
	    								bMonthEvents[i - queryStartJulianDay]=1;
	    							}	
	    						}
	    					}
	    					
	    				}else{
	    					// The time fields are zeroed before set(year, month-1, day), so the
	    					// birth date stays at midnight in the default zone. The stored month
	    					// is 1-based, while Calendar and Time months are 0-based.
	    					Calendar c = Calendar.getInstance();
	    					c.set(Calendar.HOUR_OF_DAY, 0);
	    					c.set(Calendar.MINUTE, 0);
	    					c.set(Calendar.SECOND, 0);
	    					c.set(Calendar.MILLISECOND, 0);
	    					c.set(year, month - 1, day);
	    					long startDate = c.getTimeInMillis();
	    					Time tiSource  = new Time();
	    					tiSource.set(startDate);
	    					tiSource.normalize(true);
	    					
	    					for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
	    						ti.setJulianDay(i);
	    						ti.normalize(true);
	    						// Matching month and day with the year test marks each anniversary
	    						// from the birth year on. For example, a birthday on 5 March 1990
	    						// marks every 5 March of 1990 or later that falls in the range.
	    						if(tiSource.year <= ti.year && tiSource.month == ti.month && tiSource.monthDay == ti.monthDay){
	    							bMonthEvents[i - queryStartJulianDay]=1;
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}finally{
	    		if(cursor!=null){
	    			cursor.close();
	    		}
	    	}
	    }
	    
	    /**
	     * Reads every past-time record and marks days by alarm_type. Type 1 marks every day, 2
	     * marks Monday to Friday, 3 the StartDate's weekday, 4 that weekday in the same
	     * week-of-month, 5 the same day of month, and 6 the same month and day. Any other value
	     * marks only StartDate's own date.
	     */
	    private void markPastTimeDays(ContentResolver cr, int queryStartJulianDay, int queryEndJulianDay, int[] bMonthEvents){
	    	Cursor c1 = null;
	    	try{
	    		c1 = cr.query(CalendarContract2.EventUris.APP_EVENT_PASTTIME, null, null, null, null);
	    		if(c1 != null){
		    		while(c1.moveToNext()){
		    			long startDate = c1.getLong(c1.getColumnIndex("StartDate"));
		    			int alarmType = c1.getInt(c1.getColumnIndex("alarm_type"));
		    			if(alarmType == 1){
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
    			    			bMonthEvents[i - queryStartJulianDay]=1;
		    				}
		    			}else if(alarmType == 2){
		    				Time temp = new Time();
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    					temp.normalize(true);
		    					int dayOfWeek = temp.weekDay;
		    					// Time.weekDay counts 0 as Sunday and 6 as Saturday, so this marks
		    					// Monday through Friday.
		    					if(dayOfWeek!=0&&dayOfWeek!=6){
		    						bMonthEvents[i - queryStartJulianDay]=1;
		    					}
		    				}     				
		    			}else if(alarmType == 3){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	int dayOfWeek = temp.weekDay;
		    			    	if(dayOfWeek == startTimeInstance.weekDay){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 4){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				// The week-of-month index is (monthDay-1)/7. A StartDate on Wednesday
		    				// the 10th gives 1, so only Wednesdays falling on the 8th to 14th are
		    				// marked.
		    				int week = (startTimeInstance.monthDay - 1) / 7;
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	int weekOfMonth = (temp.monthDay - 1) / 7;
		    			    	int dayOfWeek = temp.weekDay;
		    			    	if(dayOfWeek == startTimeInstance.weekDay && weekOfMonth == week){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 5){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    			    	temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	if(startTimeInstance.monthDay == temp.monthDay){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 6){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    			    	temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	if(startTimeInstance.monthDay == temp.monthDay && startTimeInstance.month == temp.month){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else{
		    				Time start = new Time();
		    				start.set(startDate);
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					// start.gmtoff is the offset in effect at StartDate, so the
		    					// comparison uses StartDate's local date. At most one slot is set,
		    					// and only when that date lies in the range.
		    					if(i == Time.getJulianDay(startDate, start.gmtoff)){
		    						bMonthEvents[i - queryStartJulianDay]=1;
		    					}
		    				}
		    			}
		    			
		    		}
	    		}   		
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}finally{
	    		if(c1!=null){
	    			c1.close();
	    		}
	    	}
	    }

	    /**
	     * Same alarm_type rules and exception handling as markPastTimeDays, applied to the
	     * countdown records.
	     */
	    private void markCountdownDays(ContentResolver cr, int queryStartJulianDay, int queryEndJulianDay, int[] bMonthEvents){
	    	Cursor c1 = null;
	    	try{
	    		c1 = cr.query(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN, null, null, null, null);
	    		if(c1 != null){
		    		while(c1.moveToNext()){
		    			long startDate = c1.getLong(c1.getColumnIndex("StartDate"));
		    			int alarmType = c1.getInt(c1.getColumnIndex("alarm_type"));
		    			if(alarmType == 1){
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
    			    			bMonthEvents[i - queryStartJulianDay]=1;
		    				}
		    			}else if(alarmType == 2){
		    				Time temp = new Time();
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    					temp.normalize(true);
		    					int dayOfWeek = temp.weekDay;
		    					if(dayOfWeek!=0&&dayOfWeek!=6){
		    						bMonthEvents[i - queryStartJulianDay]=1;
		    					}
		    				}     				
		    			}else if(alarmType == 3){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	int dayOfWeek = temp.weekDay;
		    			    	if(dayOfWeek == startTimeInstance.weekDay){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 4){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				// Same (monthDay-1)/7 week-of-month index as in markPastTimeDays,
		    				// compared together with the weekday.
		    				int week = (startTimeInstance.monthDay - 1) / 7;
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	int weekOfMonth = (temp.monthDay - 1) / 7;
		    			    	int dayOfWeek = temp.weekDay;
		    			    	if(dayOfWeek == startTimeInstance.weekDay && weekOfMonth == week){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 5){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    			    	temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	if(startTimeInstance.monthDay == temp.monthDay){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 6){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    			    	temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	if(startTimeInstance.monthDay == temp.monthDay && startTimeInstance.month == temp.month){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else{
		    				Time start = new Time();
		    				start.set(startDate);
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					// Same one-day match on StartDate's local Julian day, using the
		    					// offset in effect at StartDate.
		    					if(i == Time.getJulianDay(startDate, start.gmtoff)){
		    						bMonthEvents[i - queryStartJulianDay]=1;
		    					}
		    				}
		    			}
		    			
		    		}
	    		}   		
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}finally{
	    		if(c1!=null){
	    			c1.close();
	    		}
	    	}
	    }
	    
	    /**
	     * Same alarm_type rules and exception handling as markPastTimeDays, applied to the
	     * remember records.
	     */
	    private void markRememberDays(ContentResolver cr, int queryStartJulianDay, int queryEndJulianDay, int[] bMonthEvents){
	    	Cursor c1 = null;
	    	try{
	    		c1 = cr.query(CalendarContract2.EventUris.APP_EVENT_REMEMBER, null, null, null, null);
	    		if(c1 != null){
		    		while(c1.moveToNext()){
		    			long startDate = c1.getLong(c1.getColumnIndex("StartDate"));
		    			int alarmType = c1.getInt(c1.getColumnIndex("alarm_type"));
		    			if(alarmType == 1){
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
    			    			bMonthEvents[i - queryStartJulianDay]=1;
		    				}
		    			}else if(alarmType == 2){
		    				Time temp = new Time();
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    					temp.normalize(true);
		    					int dayOfWeek = temp.weekDay;
		    					if(dayOfWeek!=0&&dayOfWeek!=6){
		    						bMonthEvents[i - queryStartJulianDay]=1;
		    					}
		    				}     				
		    			}else if(alarmType == 3){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	int dayOfWeek = temp.weekDay;
		    			    	if(dayOfWeek == startTimeInstance.weekDay){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 4){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				// Same week-of-month rule: StartDate's weekday and its (monthDay-1)/7
		    				// index must both match the candidate day's values.
		    				int week = (startTimeInstance.monthDay - 1) / 7;
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	int weekOfMonth = (temp.monthDay - 1) / 7;
		    			    	int dayOfWeek = temp.weekDay;
		    			    	if(dayOfWeek == startTimeInstance.weekDay && weekOfMonth == week){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 5){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    			    	temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	if(startTimeInstance.monthDay == temp.monthDay){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 6){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    			    	temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	if(startTimeInstance.monthDay == temp.monthDay && startTimeInstance.month == temp.month){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else{
		    				Time start = new Time();
		    				start.set(startDate);
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					if(i == Time.getJulianDay(startDate, start.gmtoff)){
		    						bMonthEvents[i - queryStartJulianDay]=1;
		    					}
		    				}
		    			}
		    			
		    		}
	    		}   		
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}finally{
	    		if(c1!=null){
	    			c1.close();
	    		}
	    	}
	    }
	    
	    /**
	     * Same alarm_type rules and exception handling as markPastTimeDays, applied to the
	     * reminder records.
	     */
	    private void markReminderDays(ContentResolver cr, int queryStartJulianDay, int queryEndJulianDay, int[] bMonthEvents){
	    	Cursor c = null;
	    	try{
	    		c = cr.query(CalendarContract2.EventUris.APP_EVENT_REMINDER, null, null, null, null);
	    		if(c != null){
		    		while(c.moveToNext()){
		    			long startDate = c.getLong(c.getColumnIndex("StartDate"));
		    			int alarmType = c.getInt(c.getColumnIndex("alarm_type"));
		    			if(alarmType == 1){
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
			    				bMonthEvents[i - queryStartJulianDay]=1;
		    				}
		    			}else if(alarmType == 2){
		    				Time temp = new Time();
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    					temp.normalize(true);
		    					int dayOfWeek = temp.weekDay;
		    					if(dayOfWeek!=0&&dayOfWeek!=6){
		    						bMonthEvents[i - queryStartJulianDay]=1;
		    					}
		    				}     				
		    			}else if(alarmType == 3){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	int dayOfWeek = temp.weekDay;
		    			    	if(dayOfWeek == startTimeInstance.weekDay){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 4){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				int week = (startTimeInstance.monthDay - 1) / 7;
		    				for(int i = queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	int weekOfMonth = (temp.monthDay - 1) / 7;
		    			    	int dayOfWeek = temp.weekDay;
		    			    	if(dayOfWeek == startTimeInstance.weekDay && weekOfMonth == week){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 5){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    			    	temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	if(startTimeInstance.monthDay == temp.monthDay){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else if(alarmType == 6){
		    				Time startTimeInstance = new Time();
		    				startTimeInstance.set(startDate);
		    				Time temp = new Time();
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    			    	temp.setJulianDay(i);
		    			    	temp.normalize(true);
		    			    	if(startTimeInstance.monthDay == temp.monthDay && startTimeInstance.month == temp.month){
		    			    		bMonthEvents[i - queryStartJulianDay]=1;
		    			    	}
		    				}
		    			}else{
		    				Time start = new Time();
		    				start.set(startDate);
		    				for(int i=queryStartJulianDay;i<=queryEndJulianDay;i++){
		    					// Same one-day match on StartDate's local Julian day as in the
		    					// other alarm-type methods.
		    					if(i == Time.getJulianDay(startDate, start.gmtoff)){
		    						bMonthEvents[i - queryStartJulianDay]=1;
		    					}
		    				}
		    			}	    			
		    		}
	    		}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}finally{
	    		if(c!=null){
	    			c.close();
	    		}
	    	}
	    }
	    
	    /**
	     * Undoes the registrations made in onCreate. A single unregisterContentObserver call
	     * detaches dbObserver from all six URIs it was registered on.
	     */
	    @Override
	    public void onDestroy() {
	    	
	    	getContentResolver().unregisterContentObserver(dbObserver);
	    	unregisterReceiver(timeReceiver);
	    	super.onDestroy();
	    }
	
		/**
		 * The service is only started, never bound, so binding returns no interface.
		 */
		@Override
		public IBinder onBind(Intent arg0) {			
			return null;
		}
	
		
		/**
		 * Formats the begin to end range for the tip. All-day rows use UTC and keep the caller's
		 * flags. Timed rows replace the flags with FORMAT_SHOW_TIME and format in the home zone.
		 * The 24-hour flag is added whenever the system uses 24-hour time.
		 */
		private String formatWhen(boolean allDay, int flags, long begin, long end, String eventTz) {
	    
		    StringBuilder mStringBuilder = new StringBuilder(50);
		    Formatter mFormatter = new Formatter(mStringBuilder, Locale.getDefault());
		    
		    String tzString = PreferenceUtil.getHomeTimeZone(this);
		    if (allDay) {
		      tzString = Time.TIMEZONE_UTC;
		    } else {
		      flags = DateUtils.FORMAT_SHOW_TIME;
		    }		    
		    if (DateFormat.is24HourFormat(this)) {
		      flags |= DateUtils.FORMAT_24HOUR;
		    }		    
		    String whenString;
		    mStringBuilder.setLength(0);
		    whenString = DateUtils.formatDateRange(this, mFormatter, begin, end, flags, tzString)
		            .toString();    
		    // For timed rows whose event zone differs from the home zone, the home zone's long
		    // display name is appended, using daylight time if begin falls in it.
		    if (!allDay && !TextUtils.equals(tzString, eventTz)) {
		      Time date = new Time(tzString);
		      date.set(begin);
		      TimeZone tz = TimeZone.getTimeZone(tzString);
		      String displayName;
		      // TimeZone.getTimeZone returns GMT for IDs it does not recognise, so in that case
		      // the raw zone string is shown instead of a display name.
		      if (tz == null || tz.getID().equals("GMT")) {
		        displayName = tzString;
		      } else {
		        displayName = tz.getDisplayName(date.isDst != 0, TimeZone.LONG);
		      }
		      whenString = whenString + " (" + displayName + ")";
		    }
		    return whenString;
		  }
}
