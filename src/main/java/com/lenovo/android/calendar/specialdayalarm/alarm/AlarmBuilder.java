/*
 * Builds and posts the daily special-day notifications, and schedules the broadcasts that trigger
 * them. createBuilder picks a concrete builder from a type string. When the broadcast comes back,
 * sendNotification checks the locale and the builder's isAlarmNeeded, then uses buildNotifyInfo
 * and createContentIntent to post the notification. It then writes "isShow" into a preferences
 * file named by getTag(), which isNotifyShown reads back through getPreferenceBoolean.
 * computeAlarmTime gives the subclasses a shared way to turn a date and remind time into the next
 * matching moment.
 */
package com.lenovo.android.calendar.specialdayalarm.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.specialdayalarm.SpecialDayAlarmManager;
import com.lenovo.android.calendar.specialdayalarm.SpecialDayAlarmReceiver;

import java.util.Locale;

public abstract class AlarmBuilder {
    // 获取当前类的Tag信息
    public abstract String getTag();
    //根据传入的Type值创建相应的提醒类
    public static AlarmBuilder createBuilder(String type){
        // Only the two known type strings yield a builder; any other value returns null, and a
        // null type throws on equals.
        AlarmBuilder   mAlarmBuilder= null;
        if(type.equals(SpecialDayAlarmManager.holidayType)) {
            mAlarmBuilder=new HolidayAlarmBuilder(type);
        }else if(type.equals(SpecialDayAlarmManager.workType)){
        	mAlarmBuilder=new WorkAlarmBuilder(type);        	
        }
        return mAlarmBuilder;
    }
    //创建PendingIntent
    public  PendingIntent createPendingIntent( Context mContext, int mRequestCode,String mType){
    	Intent mTempIntent=new Intent(mContext,SpecialDayAlarmReceiver.class);
    	mTempIntent.putExtra("type", mType);
    	// FLAG_UPDATE_CURRENT keeps one pending broadcast per request code and overwrites its
    	// "type" extra on reuse.
    	PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext, mRequestCode, mTempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	return mPendingIntent;
    }
    // 获取相应的类型触发时间
    public abstract long getAlarmTime(Context mContext);
    //判断当前类型是否触发Notification
    public abstract boolean isAlarmNeeded(Context mContext);
    //当前类型Notification点击响应的Intent
    public abstract Intent createContentIntent(Context mContext);
    //创建Notification
    public abstract NotifyInfo buildNotifyInfo(Context context);
    
    
    //计算触发的时间
    protected static long computeAlarmTime(Context context,int year,int mouth,int day,int remindHour,int remindMinute){
    	   Time mtime=new Time();
    	   // The month is zero-based as Time expects, and seconds are forced to 0.
    	   mtime.set(0,remindMinute,remindHour,day,mouth,year);
           long mresult=0;
    	   // If the remind time today is still ahead, it is used as is; otherwise one day of
    	   // milliseconds is added, e.g. remind 10:00 with now at 11:30 gives tomorrow near 10:00.
    	   if(mtime.toMillis(true)>=System.currentTimeMillis()){
    		   mresult=mtime.toMillis(true);
    	   }else{
    		   mresult=mtime.toMillis(true)+24*60*60*1000;
    	   }
    	   // This second Time only formats the chosen moment for the log; month is shifted to
    	   // one-based there.
    	   Time mLubeTime=new Time();
    	   mLubeTime.set(mresult);
           Log.e(SpecialDayAlarmManager.logTag, "register time is ---->"+mLubeTime.year+"---->"+(mLubeTime.month+1)+"----->"+mLubeTime.monthDay+"----->"+mLubeTime.hour);
    	   return mresult;
    }
    //判断是否有发Notification
    public abstract boolean isNotifyShown(Context mContext);
    //发送Notification
    public static void sendNotification(Context mContext,AlarmBuilder mAlarmBuilder){
    	//only zh_CN and zh_HK locales are supported
    	if (!isChineseLocale()) {
    		Log.e(SpecialDayAlarmManager.logTag+"_"+mAlarmBuilder.getTag(), "only support zh");
			return;
		}
    	// 只用于日志打印
    	Time mLubeTime=new Time();
 	    mLubeTime.setToNow();
 	    Log.e(SpecialDayAlarmManager.logTag+"_"+mAlarmBuilder.getTag(), "notify time is ---->"+mLubeTime.year+"---->"+(mLubeTime.month+1)+"----->"+mLubeTime.monthDay);
 	    //判断若当前类不需要触发Notification,则阻止其Notification;
 	    if(mAlarmBuilder.isAlarmNeeded(mContext)){
 		    Log.e(SpecialDayAlarmManager.logTag+"_"+mAlarmBuilder.getTag(), "need alarm");
 		    NotifyInfo mNotifyInfo=mAlarmBuilder.buildNotifyInfo(mContext);
    		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    		
    		// Request code 0 with FLAG_UPDATE_CURRENT means each post replaces the content intent
    		// extras of the previous one.
    		PendingIntent m_PendingIntent = PendingIntent.getActivity(mContext, 0, mAlarmBuilder.createContentIntent(mContext), PendingIntent.FLAG_UPDATE_CURRENT);
    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
    		mBuilder.setSmallIcon(com.lenovo.android.calendar.R.drawable.stat_notify_calendar);
    		mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_notification_calendar));
    		// The NotifyInfo title becomes the ticker, its content the title line, and its
    		// dateTime the text line.
    		mBuilder.setTicker(mNotifyInfo.title);
    		mBuilder.setDefaults(3);
    		mBuilder.setContentTitle(mNotifyInfo.content);
    		mBuilder.setContentText(mNotifyInfo.dateTime);
    		mBuilder.setContentIntent(m_PendingIntent);
    		mBuilder.setAutoCancel(true);
    		// Tag plus id 0 gives each builder type one notification slot, so a new post replaces
    		// the older one of the same type.
    		mNotificationManager.notify(SpecialDayAlarmManager.logTag+"_"+mAlarmBuilder.getTag(),0,mBuilder.build());
    		// This flag is the same file and key that isNotifyShown reads through
    		// getPreferenceName and getShowKey.
    		mContext.getSharedPreferences(mAlarmBuilder.getTag(), 0).edit().putBoolean("isShow", true).apply();
 	    }else{
 		    Log.e(SpecialDayAlarmManager.logTag+"_"+mAlarmBuilder.getTag(), "do nothing but alarm");
 	    }
    }
    /**
     * 仅在zh_CN和zh_HK的locale下返回true
     */
    private static boolean isChineseLocale(){
    	// Matches language and country exactly, so for example zh_TW or plain zh returns false.
    	String mLocaleName=getLocaleName();
    	if(mLocaleName!=null&&(mLocaleName.equals("zh_CN")||mLocaleName.equals("zh_HK"))){
    		return true;
    	}else{
    		return false;
    	}	    	
    }
    private static String getLocaleName(){
    	final Locale l = Locale.getDefault();
        final String language = l.getLanguage();
        final String country = l.getCountry();
        // Builds the form "language_country", e.g. "zh_CN"; an empty country yields "zh_".
        return language+"_"+country;
    }
    /******************
     * 检测是否通知过
     */
    protected static boolean getPreferenceBoolean(Context mContext,String TagPrefix,String isSHow){
    	// Mode 0 opens a private preferences file named by the prefix; a key never written reads
    	// as false.
    	SharedPreferences sharedPreferences=mContext.getSharedPreferences(TagPrefix, 0); 
        return sharedPreferences.getBoolean(isSHow, false);
    }
}
