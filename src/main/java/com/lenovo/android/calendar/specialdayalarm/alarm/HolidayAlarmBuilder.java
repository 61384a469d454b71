/*
 * Decides whether today has festival or special-day text and, if so, builds a notification naming
 * it. The remind time comes from two stored preference values. The tap intent opens FestivalDetail
 * with an id taken from one of several lookups on today's date.
 */
package com.lenovo.android.calendar.specialdayalarm.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.android.calendar.FestivalDetail;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.FestivalUtil;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.specialdayalarm.SpecialDayAlarmManager;

public class HolidayAlarmBuilder extends AlarmBuilder {
    private String type;
    /**
     * Serves as the preferences file name and as the suffix of the log and notification tags.
     */
    private String tag="HoildayAlarmBuilderImp";
    
    public HolidayAlarmBuilder(String type){
    	this.type=type;
    }
    @Override
    public String getTag(){
    	return tag;
    }
	@Override
	public  long getAlarmTime( Context mContext ) {
		Log.e(SpecialDayAlarmManager.logTag+"_"+tag, "=========getRegisterTypeAlarmTime=======");
	    Time mCurTime=  new Time();
	    mCurTime.setToNow();
	    // The birthday remind hour and minute keys are read with 10 and 0 passed as their
	    // defaults, so the alarm lands at the next 10:00 unless the user changed them.
	    int DefaultRemindHour = PreferenceUtil.getPreferenceInt( mContext, "default_birthday_remind_hour", 10 );
	    int DefaultRemindMinute = PreferenceUtil.getPreferenceInt( mContext, "default_birthday_remind_min", 0 );
	    return  computeAlarmTime(mContext, mCurTime.year, mCurTime.month, mCurTime.monthDay,DefaultRemindHour,DefaultRemindMinute);	    
	}
	@Override
	public boolean isAlarmNeeded(Context mContext) {
		boolean result=false;
		SharedPreferences  sp = PreferenceUtil.getDefaultPreferences( mContext );
	    // The master alert switch and the special-day switch both default to true; either being
	    // false suppresses the notification.
	    boolean mPreferenceAlert = sp.getBoolean("preferences_alerts", true);
	    if(mPreferenceAlert){
	    	Time mCurTime=new Time();
		    mCurTime.setToNow();
		    String festivalDes=LunarCalendarUtil.getInstance(mContext).getDayInfo(mCurTime.year, mCurTime.month,mCurTime.monthDay);
    	    // Needs non-empty day info from LunarCalendarUtil for today; a null or empty string
    	    // means nothing to announce.
    	    result=(sp.getBoolean("preferences_specialday_alerts", true))&&(festivalDes!=null&&festivalDes.length()>0);
		}else{
			result=false;
		}
		return result;
	}
	@Override
	public Intent createContentIntent(Context mContext) { 
		Time nowTime=new Time();
		nowTime.setToNow();
        Intent m_Intent=new Intent();
        m_Intent.addFlags(0x04000000);
        m_Intent.addFlags(0x10000000);
        
        LunarCalendarUtil mLunarUtil = LunarCalendarUtil.getInstance(mContext);
        
        // These two lookups take Time's zero-based month, while getLunarDynamic and the calls
        // below take month + 1.
        LunarDate mLunar = mLunarUtil.getLunarDate(nowTime.year, nowTime.month, nowTime.monthDay);
        String lunar = mLunarUtil.getLunarString(nowTime.year, nowTime.month, nowTime.monthDay);
        String lunardynamic = mLunarUtil.getLunarDynamic(nowTime.year, nowTime.month + 1, nowTime.monthDay);
        
        // Lookup order is lunar first, then Gregorian, then solar; the first non-empty group picks
        // the festival id source.
        if (TextUtils.isEmpty(lunar) && TextUtils.isEmpty(lunardynamic)) {
            String gregorian = mLunarUtil.getGregorianString(nowTime.month + 1, nowTime.monthDay);
            String gregorianDynamic = mLunarUtil.getGregorianDynamic(nowTime.year, nowTime.month + 1, nowTime.monthDay);
            
            if (TextUtils.isEmpty(gregorian) && TextUtils.isEmpty(gregorianDynamic)) {
                String solar = mLunarUtil.getSolarString(nowTime.year, nowTime.month + 1, nowTime.monthDay);
                
                // Only here is IsFestivalOrNot false; if the solar string is also empty, the
                // intent keeps only its flags and gets no target class.
                if (!TextUtils.isEmpty(solar)){        	
                	FestivalUtil fc= FestivalUtil.getInstance(mContext);
                    int mFestivalId= fc.getFestivalId(nowTime.year,nowTime.month,nowTime.monthDay);
                	
                	m_Intent.putExtra("IsFestivalOrNot", false);
                	m_Intent.putExtra("FestivalID", mFestivalId);
                	m_Intent.setClass(mContext, FestivalDetail.class);
                }
                
            } else {
            	int ID = FestivalUtil.getSolarFestivalId(nowTime.year,nowTime.month,nowTime.monthDay);
            	m_Intent.putExtra("IsFestivalOrNot", true);
            	m_Intent.putExtra("FestivalID", ID);
            	m_Intent.setClass(mContext, FestivalDetail.class);
            }
            
        } else {
        	// The lunar date from getLunarDate feeds the lunar festival id, alongside today's
        	// Gregorian date.
        	int ID=FestivalUtil.getLunarFestivalId( mLunar.lunarYear, mLunar.lunarMonth, mLunar.lunarDay,nowTime.year , nowTime.month, nowTime.monthDay);;
        	m_Intent.putExtra("IsFestivalOrNot", true);
        	m_Intent.putExtra("FestivalID", ID);
        	m_Intent.setClass(mContext, FestivalDetail.class);
        }
        
        return m_Intent;
	} 
	@Override
	public NotifyInfo buildNotifyInfo(Context context) {
		   Time now=new Time();
		   now.setToNow();
		   NotifyInfo notifyInfo=new NotifyInfo();
		   notifyInfo.title= context.getString(R.string.todayisspecialday); 
           // Date and weekday are formatted separately from the same moment and joined by two
           // tabs.
           notifyInfo.dateTime= DateUtils.formatDateTime(context, now.toMillis(true), DateUtils.FORMAT_SHOW_DATE)+"\t\t"+DateUtils.formatDateTime(context, now.toMillis(true), DateUtils.FORMAT_SHOW_WEEKDAY);
           String desInfo=LunarCalendarUtil.getInstance(context).getDayInfo(now.year, now.month,now.monthDay);
           // Drops one trailing semicolon, so "A;B;" becomes "A;B" before it is placed after the
           // "today is" prefix.
           if (null != desInfo && desInfo.endsWith(";")) {
        	   desInfo = desInfo.substring(0, desInfo.length()-1);
		   }
           notifyInfo.content= context.getString(R.string.todayis)+desInfo;
           
           //双十一（光棍节）的特殊处理 
           if(TextUtils.equals(desInfo, context.getResources().getString(R.string.festival_solar_11_11))) 
           {
        	   notifyInfo.content=context.getString(R.string.fest_guanggun_noti);
           }
           return notifyInfo;
	}

    /******************
     * 判断是否通知过
     */
	@Override
	public boolean isNotifyShown(Context mContext) {
		// False until sendNotification has posted this builder's notification and written the
		// flag.
		return getPreferenceBoolean(mContext,getPreferenceName(), getShowKey());
	}
    public String getPreferenceName(){
    	return tag;
    }
    public String getShowKey(){
    	return "isShow";
    }
}
