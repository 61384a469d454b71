/*
 * Shows a single day as a list, with an optional header for the lunar date and weather, above
 * agenda rows that EventLoader loads and AgendaAdapter displays. The day lives in selectedTime,
 * which is set from the "time" argument in onCreate or by goToTime. onResume, goToTime and
 * type-128 event messages turn it into a Julian day and ask the loader for that day, and the
 * loader's first callback hands the filled list to updateAdapter. Weather broadcasts are collapsed
 * through a handler into one header redraw 300 ms after the last one. The weather receiver lives
 * from onCreateView to onDestroyView, and the loader runs from onResume to onPause.
 */
package com.lenovo.android.calendar.day;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.common.CmccCountdown;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.EventController;
import com.lenovo.android.calendar.EventController.EventInfo;
import com.lenovo.android.calendar.EventController.EventListener;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.extensions.WeatherHelper;
import com.lenovo.android.calendar.widget.WidgetIntents;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeatherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class DayDetailFragment extends Fragment  implements OnClickListener,OnItemClickListener,EventListener{
	
    private TextView headerText;

    private ImageView weatherIcon;

    private TextView temperatureText;

    private TextView currentTempText;

    private ListView agendaList;

    private LinearLayout weatherLayout;

    private EventLoader eventLoader;

    private AgendaAdapter adapter;

    /**
     * The day being shown. It starts as now and is replaced in onCreate or goToTime; only its
     * Julian day is used for loading and weather.
     */
    Time selectedTime = new Time();

    private BroadcastReceiver conditionsReceiver = null;

    /**
     * Last default city read by showWeather. A null value here, together with a due city prompt,
     * makes onResume shake the temperature text.
     */
    private AddedCity defaultCity = null;
    
    private Context context;
    
    /**
     * Sets now as a default; the real day, if any, arrives through the arguments bundle read in
     * onCreate.
     */
    public DayDetailFragment(){
    	selectedTime.setToNow();
    	
    }
    
    /**
     * Stores the time in milliseconds under "time". onCreate treats 0 as missing and keeps now.
     */
    public static DayDetailFragment newInstance(long time){
    	DayDetailFragment instance=new DayDetailFragment();
    	
    	  Bundle args = new Bundle();
    	  args.putLong("time", time);      	
    	  instance.setArguments(args);
    	  
    	  return instance;
    	   
    }
    
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

		Bundle args=getArguments();	
		if(args!=null){
			long time=args.getLong("time",0);

			// A stored 0, or no entry at all, leaves selectedTime at now.
			if(time!=0)
				selectedTime.set(time);
	
		} 
		// Created once per fragment instance; onResume starts it and onPause stops it.
		eventLoader = new EventLoader(getActivity());
    	
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        String mHomeTZ = PreferenceUtil.getHomeTimeZone(activity);
        final Time time = new Time(mHomeTZ);
        long now = System.currentTimeMillis();
        time.set(now);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

    	// The list gets no dividers because the adapter's rows show their own divider view.
    	View v=inflater.inflate(R.layout.full_day_list, null);
        agendaList=(ListView)v.findViewById(android.R.id.list);
        
        agendaList.setDivider(null);
        
        
        // The header is inflated and its fields filled even when it is not added to the list, so
        // showWeather and showLunarHeader can always write to them.
        View view=inflater.inflate(R.layout.header, null);
        headerText=(TextView)view.findViewById(R.id.header_text);
        temperatureText = (TextView) view.findViewById(R.id.temperature);
        currentTempText = (TextView) view.findViewById(R.id.current_temp);
        weatherIcon = (ImageView) view.findViewById(R.id.icon);
        
        context = getActivity();
        // Registered here and unregistered in onDestroyView, so it lives as long as the view. All
        // five actions lead to the same debounced weather redraw.
        conditionsReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE");
        filter.addAction("com.lenovo.weather.action.FORCAST_UPDATE");
        filter.addAction("com.lenovo.weather.action.LOCATION_CITY_CHANGE");
        filter.addAction("com.lenovo.weather.action.CITY_CHANGE");
        filter.addAction("com.lenovo.weather.action.DEF_CITY_CHANGE");
        context.registerReceiver(conditionsReceiver, filter);
        
        // Tapping the header opens the weather screen. If no activity handles the intent, the
        // exception is only printed, and the tap is tracked either way.
        view.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v)
           {
               try
               {
                   Intent intent = WidgetIntents.createWeatherIntent(context);
                   startActivity(intent);
               }
               catch (ActivityNotFoundException e)
               {
                   e.printStackTrace();
               }
               AnalyticsTracker.getInstance().trackEvent("WeatherInfo", 
            		   "view_weather", null, -1);

           }

           
       });
        weatherLayout = (LinearLayout) view.findViewById(R.id.weather);
         
		// The header is added only when countdown mode is off and the locale string is exactly
		// zh_CN. When it is added, list positions shift by one, which onItemClick corrects.
		if(!CmccCountdown.isEnabled()&& Locale.getDefault().toString().equals("zh_CN")){
			agendaList.addHeaderView(view, null, true);
		}

        
       
        agendaList.setOnItemClickListener(this);
        
        return v;
    }

    @Override
    public void onDestroyView() {
    	 // Pairs with registerReceiver in onCreateView. Nulling the adapter makes the next
    	 // updateAdapter create a new one and attach it to the new ListView.
    	 this.getActivity().unregisterReceiver(conditionsReceiver);
    	 adapter = null;
         super.onDestroyView();
    }
    
    
    @Override
    public void onClick(View v) {
    	
        
    }

    /**
     * Called from the loader's callback and does nothing once the fragment has no activity. The
     * first load creates and attaches the adapter; later loads swap the rows in place through
     * replaceItems.
     */
    private void updateAdapter(final ArrayList<DayEventRow> objList) {
    	
    	
        if(getActivity()!=null){
        	
        	if(adapter==null) {
        		adapter=new AgendaAdapter(getActivity(),objList);
        		agendaList.setAdapter(adapter);
        	}
        	else 
        		adapter.replaceItems(objList);
        	
        }
        	
    }
    
    /**
     * Asks EventLoader to fill a new list with the rows of the given Julian day. The first
     * Runnable passes the list to updateAdapter and the second does nothing. It returns early if
     * onCreateView has not yet built the list.
     */
    private void loadDay(int berfore_julian_day) {
    	
    	if(agendaList==null) return;


        agendaList.setTag(Integer.valueOf(1));
        final ArrayList<DayEventRow> objList=new ArrayList<DayEventRow>();
       
        eventLoader.loadEvents(agendaList, berfore_julian_day, objList,
          
		        new Runnable(){

					@Override
					public void run() {
					    updateAdapter(objList);
					}	       	
		        }
		        
		        ,new Runnable(){

					@Override
					public void run() {
							
					}	
		        }
    		    
    		);
		
    }
    
    
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	
		
		// The header row reports id -1 because it was added with null data, so header taps stop
		// here. Taps before the first load also stop, since there is no adapter.
		if(id==-1 || (adapter==null)) return;
		
		DayEventRow row=null;
		
	    // When the header is present it takes position 0, so the adapter index is position minus
	    // 1; for example, a tap at position 3 reads adapter item 2.
	    if(agendaList.getHeaderViewsCount()>0)
	    	row=adapter.getItem(position-1);
	    else 
	    	row=adapter.getItem(position);

	    EventController evc = EventController.getInstance(getActivity());
			    
		// Each row type opens its own screen. Type 4 does nothing, and types not listed fall
		// through with no action.
		if(row.type==6){
			
			long startDay=row.startMillis;
			long endDay=row.endMillis;
		
			// Passes the row's start and end times, with the all-day flag packed into the extra
			// long.
			evc.viewEvent(row.id, startDay, endDay,EventInfo.makeExtraLong(0,row.allDay == 1));

		}
		else if(row.type == 4) {
			
		}
		else if(row.type == 2) {  
            EventController.openAnniversary(getActivity(), row.id);
		}else if(row.type == 3) {   
			  EventController.openMemorialDay(getActivity(), row.id);
		}
		else if(row.type == 5) {   
			  EventController.openEventDetail(getActivity(), row.id, -1);
		}
		else if(row.type == 1){   
			  EventController.openBirthday(getActivity(), row.id);
		}
		else if(row.type==8){ 
			   
			EventController.openDate(getActivity(), row.year, row.month, row.day);
		}
		else if(row.type==9){
			   
			// The start fields are passed as stored, while the end month is passed as row.month
			// minus 1.
			EventController.openDateRange(getActivity(), row.fromYear, row.fromMonth, row.fromDay, row.year, row.month-1, row.day);
			   
		}
		else if(row.type==10){
			
			EventController.openDateDetail(getActivity(), row.year, row.month, row.day);
		}
		else if(row.type==11){ 
			   
			EventController.openAlmanac(getActivity(), row.dataId);
		}
		else if(row.type==12){ 
			   
			EventController.openEventDetail(getActivity(), row.id, -1);
		}
		else if(row.type==13){ 
			   
			EventController.openEventDetail(getActivity(), row.id, -1);
		}
		else if(row.type==14){ 
			   
			EventController.openEventDetail(getActivity(), row.id, -1);
		}
		
		else if (row.type == 15)
        {
            Context mContext = getActivity();
            PackageManager pm = mContext.getPackageManager();
            // Launches the supernote package's main activity if it is installed; otherwise the tap
            // does nothing.
            Intent intentSupernote = pm.getLaunchIntentForPackage("com.lenovo.supernote");
            if (intentSupernote != null)
            {
                getActivity().startActivity(intentSupernote);
            }
        }
		

	}

    
    @Override
	public void onResume() {
		super.onResume();
	     // Redraws the weather for the selected day each time the fragment resumes.
	     if (selectedTime != null) {
	            showWeather(Time.getJulianDay(selectedTime
	                    .toMillis(true), selectedTime.gmtoff));
	     }
	     if (context == null) {
	    	 context = getActivity();
	     }
	     // When a city prompt is due and showWeather found no default city, the temperature text,
	     // which now shows the city_set prompt, shakes 300 ms later.
	     if (EventController.shouldPromptCity() && defaultCity == null) {
	    	 Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);  
	    	 temperatureText.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (temperatureText != null) {
						temperatureText.startAnimation(shake);
					}
				}
			}, 300);
	         
	     }
			// The loader is started before loadSelectedDay issues the request that needs it.
			eventLoader.start();
	        loadSelectedDay();
	}
	
	
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

    
    
	@Override
	public void onPause() {
	    super.onPause();
	    // Stops the loader started in onResume.
	    eventLoader.stop();
	}
	
    /**
     * Stores the day even before the view exists, so the next onResume loads it. Once the list
     * exists, it redraws the header, weather and rows at once.
     */
    public void goToTime(Time time) {
        selectedTime.set(time);
        if(agendaList==null)   return;
	    // Julian day from the time's own UTC offset, so any two times on the same local date give
	    // the same number.
	    int berfore_julian_day=Time.getJulianDay(time.toMillis(true), time.gmtoff);
	    showLunarHeader(time);
	    showWeather(berfore_julian_day);
	    loadDay(berfore_julian_day);
    }

    /**
     * Reloads the rows for selectedTime without touching the header or weather.
     */
    public void loadSelectedDay() {
    	int berfore_julian_day=Time.getJulianDay(selectedTime.toMillis(true),selectedTime.gmtoff );
    	this.loadDay(berfore_julian_day);
    }
    
    
	/**
	 * Subscribes only to type 128; onEventMessage reloads the selected day for each such message.
	 */
	@Override
	public long getEventType() {
		
		return 128L;
	}

	@Override
	public void onEventMessage(EventInfo msg) {
		if(msg.eventType==128L)
		    this.loadSelectedDay();
	}


	/**
	 * Header text is the lunar label, the formatted lunar date and any special-day text, wrapped
	 * by how far the day is from today. For example n = -1 uses the yesterday string, 0 today and
	 * 1 tomorrow; n = 5 appends " 5" and the future suffix, and n = -3 appends " 3" and the past
	 * suffix.
	 */
	private void showLunarHeader(Time time){
		
		if(getActivity()==null) return;
		
		int julianDay=Time.getJulianDay(time.toMillis(true), time.gmtoff);
		
		LunarCalendarUtil mLunarUtil=LunarCalendarUtil.getInstance(getActivity());
	    
		StringBuilder builder=new StringBuilder();
		
		LunarDate lunarDate=mLunarUtil.toLunar(time.year, time.month, time.monthDay);
		
		builder.append(getActivity().getString(R.string.lunar_radio_text));
		builder.append(mLunarUtil.formatLunar(lunarDate));
		builder.append(mLunarUtil.getSpecialDayText(time.year, time.month,time.monthDay));
		
		
		Time currentTime=new Time();
		currentTime.setToNow();
		int current_julian_day=Time.getJulianDay(currentTime.toMillis(true), currentTime.gmtoff);
		
		// Days from today, negative for past dates.
		int n=julianDay-current_julian_day;
		
		if(n<0){
			switch(0-n){ 
				case 1:headerText.setText(getActivity().getString(R.string.agenda_yesterday,builder.toString()));
				 break;
			   default:headerText.setText(builder.toString()+" "+(0-n)+getActivity().getString(R.string.content_detail_suffix_txt_p));
			}
		}
		else{
			switch(n){
			    case 0:headerText.setText(getActivity().getString(R.string.agenda_today,builder.toString()));
			      break;
			    case 1:headerText.setText(getActivity().getString(R.string.agenda_tomorrow,builder.toString()));
			      break;
			    default:headerText.setText(builder.toString()+" "+n+getActivity().getString(R.string.content_detail_suffix_txt_f));
			}
			
		}
		
		
	}
	
    
     /**
      * With no default city, shows the default icon, the city_set prompt and "?". With forecasts,
      * picks the requested day by its offset from the first forecast's Julian day; for example, a
      * first forecast on day J and julianDay J+2 give index 2. An offset outside the list hides
      * the weather, and a null or empty list leaves the header unchanged.
      */
     private void showWeather(int julianDay) {
    	Context context = getActivity();
    	if (context != null) {
    		defaultCity = CityApi.getDefCity(context);
    		if (defaultCity == null) {
    			weatherLayout.setVisibility(View.VISIBLE);
    	        weatherIcon.setVisibility(View.VISIBLE);
    	        currentTempText.setVisibility(View.VISIBLE);
    	        int iconId = WeatherHelper.getWeatherIconRes(-1, false);
    	        weatherIcon.setImageResource(iconId);
    	        temperatureText.setText(getActivity().getString(R.string.city_set));
    	        currentTempText.setText("?");
    		} else {
    			ArrayList<Forcast> forcastList = WeatherApi.getForcasts(context,
    	                defaultCity.getmCityServerId());
    			if (forcastList != null && forcastList.size() > 0) {
    				Log.i("DayDetialFragment", "setWeather: data is ready");
    				Forcast data = forcastList.get(0);
                    long firstDate = data.getmEpochDate();
                    Time time = new Time();
                    time.set(firstDate);
                    // The factor of 1000 treats the epoch date as seconds for getJulianDay.
                    int firstJulianDay = Time.getJulianDay(firstDate * 1000, time.gmtoff);
                    // Offset of the requested day within the forecast list
                    int dataIndex = julianDay - firstJulianDay;
                    if (dataIndex >= 0 && dataIndex < forcastList.size()) {
                    	weatherLayout.setVisibility(View.VISIBLE);
                        currentTempText.setVisibility(View.VISIBLE);
            	        weatherIcon.setVisibility(View.VISIBLE);
                    	Forcast forcast = forcastList.get(dataIndex);
                        int iconId = WeatherHelper.getWeatherIconRes(forcast.getmWeatherIdDay(), false);
                        weatherIcon.setImageResource(iconId);
                        StringBuilder temp = new StringBuilder();
                        temp.append(defaultCity.getmCityName());
                        String temperatureUnit = WeatherConfig.getTemperatureUnitString(context);
                    	String weatherDay = forcast.getmWeatherDay();
                    	String weatherNight = forcast.getmWeatherNight();
                    	// When the day and night weather differ, they are joined with
                    	// city_disc_to. The line then reads city, weather, then high/low with the
                    	// unit.
                    	if (!TextUtils.equals(weatherDay, weatherNight)) {
                    		weatherDay = weatherDay + getActivity().getString(R.string.city_disc_to) + weatherNight;
                    	}
                        temp.append(" " + weatherDay + " " + WeatherConfig.getTemperatureValue(context, forcast.getmMaxTemperature()) + temperatureUnit + "/" + 
                        WeatherConfig.getTemperatureValue(context, forcast.getmMinTemperature()) + temperatureUnit);
                        temperatureText.setText(temp.toString());
                        CurrentConditions conditions = WeatherApi.getCurrentConditions(context, 
                                defaultCity.getmCityServerId());
                        // The current temperature is shown only for index 0, the first forecast
                        // day, and only when conditions are available.
                        if (conditions == null || dataIndex != 0) {
                       	 currentTempText.setVisibility(View.GONE);
                        } else {
                       	 currentTempText.setText(WeatherConfig.getTemperatureValue(context, conditions.getmTemperature()) + temperatureUnit);
                        }
                    } else {
                    	// The requested day is outside the forecast range, so the whole weather
                    	// area is hidden.
                    	weatherLayout.setVisibility(View.GONE);
                    	weatherIcon.setVisibility(View.GONE);
            	        currentTempText.setVisibility(View.GONE);
                    }
                   
    			}
    			
    		} 
    	}
    }
     
     /**
      * Each broadcast cancels any pending refresh and queues a new one 300 ms later, so a burst of
      * updates causes one redraw.
      */
     private class RefreshReceiver extends BroadcastReceiver {

         @Override
         public void onReceive(Context context, Intent intent) {
             refreshHandler.removeMessages(1);
             Message msg = Message.obtain();
             msg.what = 1;
             refreshHandler.sendMessageDelayed(msg, 300);

         }
      }
     
     /**
      * Bound to the looper of the thread that constructs the fragment. Message 1 redraws the
      * weather, and other messages are ignored.
      */
     private Handler refreshHandler = new Handler() {
          
         @Override
         public void handleMessage(Message msg) {
              switch (msg.what) {
                   case 1:
                       updateWeather();
                       break;
                   default:
                       break;
              }
         }
    };

	/**
	 * Same redraw as in onResume, using the selected day's Julian day.
	 */
	private void updateWeather() {
		if (selectedTime != null) {
			showWeather(Time.getJulianDay(selectedTime.toMillis(true),
					selectedTime.gmtoff));
		}
	}
}
