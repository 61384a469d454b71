/*
 * Computes birthday times for solar and lunar birthdays: the age reached at the next birthday, the
 * epoch-millisecond time of the next birthday alert, whether today is the birthday, and an alert
 * time chosen by repeat flags. Each public method branches on islunar, where 0 means a solar date
 * with a 1-based month; any other value goes through LunarCalendarUtil, which converts today to a
 * lunar date and a chosen lunar month and day back to a solar date. Every method starts from
 * Calendar.getInstance(), so results depend on the current clock and the default time zone.
 */
package com.lenovo.android.calendar.remember;

import android.content.Context;
import android.util.Log;

import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LunarDateConverter {

	/**
	 * Month-day and full-date patterns, with and without an ISO-style time part; Locale.US keeps
	 * the digits and separators fixed whatever the device locale is.
	 */
	public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("--MM-dd", Locale.US);
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	public static final SimpleDateFormat isoMonthDayFormat = new SimpleDateFormat("--MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	
	private static final String[] PROJECTION = new String[] { 		
			"_id",  
			"Name" ,			
			"AlertTime" ,
			"PhoneNum" ,			
			"RawContactId" ,
			"month",
			"day"
			};
	
	
	/**
	 * Returns the age reached at the next birthday by comparing the birth month and day with
	 * today's date at midnight, in the solar or lunar calendar according to islunar.
	 */
	public static int getNextBirthdayAge(Context context, int birthYear, int birthMonth, int birthDay,
			int islunar){
		Calendar calendar= Calendar.getInstance();  
		// Truncating today to midnight lets a birthday that falls today compare as equal to now,
		// not earlier, so it still counts as the upcoming birthday.
		calendar= clearTime(calendar);
		
		int nextBirthyearAge;
		if(islunar == 0){
			long nowTime = calendar.getTimeInMillis();
			int currentYear= calendar.get(Calendar.YEAR);
			calendar.set(currentYear, birthMonth -1 , birthDay);
			long nextBirthdayTime = calendar.getTimeInMillis();
			
			// Example: today is 2024-06-10 and the birth date is 1990-03-05; March 5 is before
			// now, so the result is 2024 - 1990 + 1 = 35. With a birth date of 1990-06-10 the two
			// times are equal, giving 34.
			nextBirthyearAge = nextBirthdayTime < nowTime ? currentYear
					- birthYear + 1 : currentYear - birthYear;		
		}else{
			LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
			LunarDate lunarDate = lunarUtil.toLunarDate(calendar);
			
			Log.i("BirthdayUtils", "getNextBirthdayAge year " + lunarDate.lunarYear + "month " + lunarDate.lunarMonth + " day" + lunarDate.lunarDay);
			
			// Same rule on today's lunar date: a lunar month and day already past this lunar year
			// means the next birthday is in the following lunar year, so one more is added.
			if (birthMonth < lunarDate.lunarMonth || (lunarDate.lunarMonth == birthMonth && birthDay < lunarDate.lunarDay)) {
				nextBirthyearAge = lunarDate.lunarYear - birthYear + 1;
			} else {
				nextBirthyearAge = lunarDate.lunarYear - birthYear ;				
			}			
		}
		
		return nextBirthyearAge;
	}
	
	/**
	 * Returns the epoch-millisecond time of the next birthday at alertHour:alertMinute, moving to
	 * a later year when this year's occurrence is at or before now.
	 */
	public static long getNextBirthdayTime(Context context, int birthYear, int birthMonth, int birthDay,
			int islunar, int alertHour, int alertMinute) {
		Calendar calendar = Calendar.getInstance();
		
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
			
		if(islunar == 0){
			//solar
			boolean isLeapYear = false;
			// The leap branch is taken only for a nonzero leap birthYear with birthMonth 1 and
			// birthDay 29.
			if(birthYear != 0 && isLeapYear(birthYear) && birthMonth == 1 && 29 == birthDay){
				isLeapYear = true;
			}
			long currentTimeMillis = calendar.getTimeInMillis();			
			calendar.set(Calendar.MONTH, birthMonth - 1);
			calendar.set(Calendar.DAY_OF_MONTH, birthDay);	
			calendar.set(Calendar.HOUR_OF_DAY, alertHour);	
			calendar.set(Calendar.MINUTE, alertMinute);
			calendar.set(Calendar.SECOND, 0);
			long lunarBirthdayTime = calendar.getTimeInMillis();
			
			if(lunarBirthdayTime <= currentTimeMillis){
				if(isLeapYear){
					// Advances to the next year whose distance from birthYear is a multiple of
					// four. Example: birthYear 2000 and current year 2025 give 25 % 4 = 1, so 3
					// years are added and the result lands in 2028; a distance that is already a
					// multiple of four adds 4.
					calendar.add(Calendar.YEAR, 4 - ((calendar.get(Calendar.YEAR)  - birthYear) % 4));
				} else {
					calendar.add(Calendar.YEAR, 1);
				}
			}			
		}else{
			//lunar
			LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
			LunarDate lunarDate = lunarUtil.toLunarDate(calendar);			
			Log.i("BirthdayUtils", "lunar getNextBirthday year " + lunarDate.lunarYear + "month "
					+ lunarDate.lunarMonth + " day" + lunarDate.lunarDay);
			int birthYearForNextLunarBirthday = lunarDate.lunarYear;

			// The lunar birthday counts as passed when its month is earlier, when the day is
			// earlier in the same month, or when it is today and the alert hour:minute is strictly
			// earlier than now. An alert in the current minute still counts as upcoming.
			if (birthMonth < lunarDate.lunarMonth
					|| (lunarDate.lunarMonth == birthMonth && birthDay < lunarDate.lunarDay)
					|| (lunarDate.lunarMonth == birthMonth && birthDay == lunarDate.lunarDay
							&& (alertHour < currentHour || (alertHour == currentHour && alertMinute < currentMinute)))) {
				++birthYearForNextLunarBirthday;
			}
			
			LunarDate nextBirthayLunar = new LunarDate(birthYearForNextLunarBirthday, birthMonth, birthDay);
			// The array elements go straight into Calendar.set(year, month, day), so element 1 is
			// taken as a 0-based Calendar month.
			int[] birthdayDateArray = lunarUtil.toSolarDate(nextBirthayLunar);
			calendar.set(birthdayDateArray[0], birthdayDateArray[1], birthdayDateArray[2]);
			calendar.set(Calendar.HOUR_OF_DAY, alertHour);
			calendar.set(Calendar.MINUTE, alertMinute);
			calendar.set(Calendar.SECOND, 0);
		}
		
		return calendar.getTimeInMillis();
	}

	/**
	 * Compares only month and day with today, ignoring the birth year; solar birth months are
	 * 1-based, so 1 is added to Calendar.MONTH before the comparison.
	 */
	public static boolean isBirthdayToday(Context context, int mBirthYear,
			int mBirthMonth, int mBiirthDay, int islunar) {
		boolean istoday = true;
		
		Calendar calendar = Calendar.getInstance();  
		calendar = clearTime(calendar);
		
		if(islunar == 0){		
			int nowMonth = calendar.get(Calendar.MONTH) +1;
			int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
			if(mBirthMonth != nowMonth || nowDay != mBiirthDay){
				istoday = false;
			}
		}else{
			LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
			LunarDate lunarDate = lunarUtil.toLunarDate(calendar);

			if ( lunarDate.lunarMonth != mBirthMonth
					|| mBiirthDay != lunarDate.lunarDay) {
				istoday = false;
			}
		}
				
		return istoday;
	}
	
	/**
	 * Gregorian rule: divisible by 4 but not by 100, unless divisible by 400. For example, 1900 is
	 * not a leap year and 2000 is.
	 */
	private static boolean isLeapYear(int iYear) {
		return (iYear % 4 == 0 && iYear % 100 != 0) || iYear % 400 == 0;
	}
	
	/**
	 * Mutates and returns the same Calendar instance, zeroing only the time-of-day fields; the
	 * date fields are left unchanged.
	 */
	public static Calendar clearTime(Calendar calendar){
		
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

		/**
		 * Returns an alert time only when the flag bit for the birthday's calendar is set in
		 * mRepeat (bit value 2 for solar, 1 for lunar), and returns 0 when that bit is clear.
		 */
		public static long getAlertTime(Context context, int mBirthYear,
			int mBirthMonth, int mBiirthDay, int islunar,int alertHour,
			int alertMinute, int mRepeat, int lunarBirthyearalert) {

		    long currentAlertTime = 0;
		    long nextAlertTime = 0;
		    long lunarAlertTime = 0;

			if(islunar == 0){
				if((mRepeat & 2) != 0){
					nextAlertTime = getSolarAlertTime(mBirthYear, mBirthMonth, mBiirthDay, alertHour,
							alertMinute);
					currentAlertTime = nextAlertTime;
				}
			}else{
				LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
				// The stored solar birth date is converted to a lunar date, with the month passed
				// 0-based; only the lunar month and day of the result are used later.
				LunarDate lunarDate = lunarUtil.toLunarDate(mBirthYear,
						mBirthMonth - 1, mBiirthDay);
				if((mRepeat & 1) !=0){
					lunarAlertTime = getLunarAlertTime(context, lunarDate, alertHour,
							alertMinute, lunarBirthyearalert);
					currentAlertTime = lunarAlertTime;
				}			
			}
			return currentAlertTime;
		}
				
	/**
	 * Places the birth month and day at the alert time in the current year, then always moves it
	 * forward without comparing against now. The non-leap result is therefore always exactly one
	 * year later, and the leap case follows the same four-year stepping as getNextBirthdayTime
	 * (2000-02-29 seen in 2025 becomes 2028).
	 */
	private static long getSolarAlertTime(int mBirthYear, int mBirthMonth,
			int mBiirthDay, int alertHour, int alertMinute) {

		boolean isLeapYear = false;
		Calendar calendar = Calendar.getInstance();

		if (mBirthYear != 0 && isLeapYear(mBirthYear) && mBirthMonth == 2
				&& 29 == mBiirthDay) {
			isLeapYear = true;
		}

		calendar.set(Calendar.MONTH, mBirthMonth - 1);
		calendar.set(Calendar.DAY_OF_MONTH, mBiirthDay);
		calendar.set(Calendar.HOUR_OF_DAY, alertHour);
		calendar.set(Calendar.MINUTE, alertMinute);
	
		if (isLeapYear) {
			calendar.add(Calendar.YEAR,
					4 - ((calendar.get(Calendar.YEAR) - mBirthYear) % 4));
		} else {
			calendar.add(Calendar.YEAR, 1);
		}

		return calendar.getTimeInMillis();
	}
	
	/**
	 * Builds the alert from today's lunar year, plus one when lunarBirthyearalert is 1, combined
	 * with the birthday's lunar month and day. It converts that date to solar and sets the alert
	 * time with seconds and milliseconds zeroed; the result is not compared with the current time.
	 */
	private static long getLunarAlertTime(Context context,
			LunarDate lunarBirthday, int alertHour, int alertMinute,
			int lunarBirthyearalert) {

		Calendar nowcalendar = Calendar.getInstance();
		Calendar lunaralertcalendar = Calendar.getInstance();
		LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
		LunarDate lunarDate = lunarUtil.toLunarDate(nowcalendar);
		Log.i("BirthdayUtils", "lunar getNext lunar Birthday year "
				+ lunarDate.lunarYear + "month " + lunarDate.lunarMonth + " day"
				+ lunarDate.lunarDay);
		int birthYearForNextLunarBirthday = lunarDate.lunarYear;
		
		if (lunarBirthyearalert == 1) {
			++birthYearForNextLunarBirthday;
		} 

		LunarDate nextBirthayLunar = new LunarDate(birthYearForNextLunarBirthday,
				lunarBirthday.lunarMonth, lunarBirthday.lunarDay);

		int[] birthdayDateArray = lunarUtil.toSolarDate(nextBirthayLunar);
		lunaralertcalendar.set(birthdayDateArray[0], birthdayDateArray[1],
				birthdayDateArray[2]);
		lunaralertcalendar.set(Calendar.HOUR_OF_DAY, alertHour);
		lunaralertcalendar.set(Calendar.MINUTE, alertMinute);
		lunaralertcalendar.set(Calendar.SECOND, 0);
		lunaralertcalendar.set(Calendar.MILLISECOND, 0);

		return lunaralertcalendar.getTimeInMillis();
	}
}
