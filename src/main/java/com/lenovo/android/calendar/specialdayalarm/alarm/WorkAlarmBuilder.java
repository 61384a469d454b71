/*
 * Tells the user when tomorrow's holiday mark starts a holiday or a working day, firing at
 * SpecialDayAlarmManager.remindHour. Both checks compare HolidayManager marks for today and for
 * the moment one day later. buildNotifyInfo repeats the holiday check to choose its message, and a
 * tap opens AllInOneActivity.
 */
package com.lenovo.android.calendar.specialdayalarm.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.android.calendar.AllInOneActivity;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.HolidayManager;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.specialdayalarm.SpecialDayAlarmManager;

public class WorkAlarmBuilder extends AlarmBuilder {
    private String type;
    private String tag="WorkAlarmBuilderImp";
    public WorkAlarmBuilder(String type){
        this.type=type;
    }
    @Override
    public String getTag(){
    	return tag;
    }
    @Override
    public long getAlarmTime( Context mContext ) {
    	Log.e(SpecialDayAlarmManager.logTag+"_"+tag, "=========getRegisterTypeAlarmTime=======");
    	Time mCurTime=  new Time();
	    mCurTime.setToNow();
	    // The minute is fixed at 0, so the alarm lands on the next occurrence of remindHour:00.
	    return  computeAlarmTime(mContext, mCurTime.year, mCurTime.month, mCurTime.monthDay,SpecialDayAlarmManager.remindHour,0);	  
    }
    @Override
    public boolean isAlarmNeeded(Context mContext) {
    	SharedPreferences  sp = PreferenceUtil.getDefaultPreferences( mContext );
	    boolean mPreferenceAlert = sp.getBoolean("preferences_alerts", true);
	    if(mPreferenceAlert){
	    	// This switch and the master alert switch both default to true; both must be on and
	    	// one of the two day checks must hold.
	    	boolean mPreferenceWorkAlert=sp.getBoolean("preferences_holiday_workday_alerts", true);
	    	return mPreferenceWorkAlert&&(isTomorrowHoliday(mContext)||isTomorrowWorkday(mContext));
	    }
	    return false;
    }
    @Override
    public Intent createContentIntent(Context mContext) {
    	 Intent m_Intent=new Intent();
         m_Intent.addFlags(0x04000000);
         m_Intent.addFlags(0x10000000);
         m_Intent.setClass(mContext, AllInOneActivity.class);
        return m_Intent;
    }
    @Override
    public NotifyInfo buildNotifyInfo(Context context) {
    	Time now=new Time();
	    now.setToNow();
	    NotifyInfo notifyInfo=new NotifyInfo();
	    notifyInfo.title= context.getString(R.string.todayisspecialday);
        notifyInfo.dateTime= DateUtils.formatDateTime(context, now.toMillis(true), DateUtils.FORMAT_SHOW_DATE)+"\t\t"+DateUtils.formatDateTime(context, now.toMillis(true), DateUtils.FORMAT_SHOW_WEEKDAY);
        // Any case that is not the holiday transition, including every workday case, gets the work
        // message.
        String tomoholidayinfo=isTomorrowHoliday(context)?context.getString(R.string.sync_will_holiday):context.getString(R.string.sync_will_work);
        notifyInfo.content=tomoholidayinfo; 
	    return notifyInfo;
    }
    /**
     * 明天是否假日
     */
    private boolean isTomorrowHoliday(Context context){
    	 Time now=new Time();
		 now.setToNow();  
		 HolidayManager holidayUtil= HolidayManager.getInstance(context);  
	     // The Julian day is taken from the current millis with this Time's GMT offset, and the
	     // year is passed alongside it.
	     int julianCurTime=now.getJulianDay(now.toMillis(true), now.gmtoff);;
	     int curRet=holidayUtil.getHolidayMark(now.year, julianCurTime);
	     Time tomoTime=  new Time();
	     // Tomorrow is found by adding one day of milliseconds to now, so its year can differ from
	     // today's on the last day of a year.
	     tomoTime.set(now.toMillis(true)+24*60*60*1000); 
	     int julianTomoTime=tomoTime.getJulianDay(tomoTime.toMillis(true), tomoTime.gmtoff);;
	     int tomoRet=holidayUtil.getHolidayMark(tomoTime.year, julianTomoTime);
         // True only on a change into mark 1: today 0 and tomorrow 1 gives true, while today 1 and
         // tomorrow 1 gives false.
         boolean result=(curRet!=1)&&(tomoRet==1);
         return result;
    }
    /**
     * 明天是否工作日
     */
    private boolean isTomorrowWorkday(Context context){
    	 Time now=new Time();
		 now.setToNow();  
		 HolidayManager holidayUtil= HolidayManager.getInstance(context);  
	     int julianCurTime=now.getJulianDay(now.toMillis(true), now.gmtoff);;
	     int curRet=holidayUtil.getHolidayMark(now.year, julianCurTime);
	     Time tomoTime=  new Time();
	     tomoTime.set(now.toMillis(true)+24*60*60*1000);
	     int julianTomoTime=tomoTime.getJulianDay(tomoTime.toMillis(true), tomoTime.gmtoff);;
	     int tomoRet=holidayUtil.getHolidayMark(tomoTime.year, julianTomoTime);
         // True when tomorrow moves into mark 2 from any other mark, or when today is 1 and
         // tomorrow is 0 on a day that is not Sunday (0) or Saturday (6); for example today 1 and
         // tomorrow 0 on a Monday gives true.
         boolean result=((curRet!=2)&&(tomoRet==2))||((curRet==1)&&(tomoRet==0)&&tomoTime.weekDay!=0&&tomoTime.weekDay!=6) ;
         return result;
    }
	@Override
	public boolean isNotifyShown(Context mContext) {
		// Reads the flag that sendNotification writes under this builder's tag.
		return getPreferenceBoolean( mContext,getPreferenceName(), getShowKey());
	}
    public String getPreferenceName(){
    	return tag;
    }
    public String getShowKey(){
    	return "isShow";
    }
}
