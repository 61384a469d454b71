/*
 * Holds ticker, title and text strings that sendNotification puts on screen.
 */
package com.lenovo.android.calendar.specialdayalarm.alarm;

public class NotifyInfo {
      public NotifyInfo(){}
	  public String title;
	  public String content;
	  public String dateTime;
}
