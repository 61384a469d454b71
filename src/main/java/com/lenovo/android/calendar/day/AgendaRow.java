package com.lenovo.android.calendar.day;

public class AgendaRow implements Comparable  {
	 public long eventId = -1;
     public String title = null;
     public String description = null;
     public int repeatFlag = 0;
     public int reminderFlag = 0;
     public int allDayFlag = 0;
     public String timeZone = null;
     public long startMillis = -1;
     public long endMillis = -1;
     public long lastUpdateMillis = -1;
     public int sortType = 0;
     
     public int status=0;
     public int priority=-1;
     public String accountName=null;
     public String ownerName=null;
     
     public int year=0;
     public String month=null;
     public int   day=0;
     
     public int endYear=0;
     public int endMonth=0;
     public int   endDay=6;
     
     public int lunarFlag=0;
     public long rowId=-1;
    
     public int compareTo(Object another) {
         return compareWith((AgendaRow)another);
     }
     
     /**
      * Orders rows by sortType, then startMillis, then title. When this row's title is null and
      * the earlier keys tie, it sorts before a titled row and equal to an untitled one.
      */
     public int compareWith(AgendaRow another) {
         int cmp = -1;
         if (another.sortType != sortType) {
             cmp = sortType - another.sortType;
         } else if (another.startMillis != startMillis) {
             // Compares rather than subtracting, because the difference of two long millis values
             // can overflow the int result.
             cmp = (startMillis < another.startMillis) ? -1 : 1;
         } else if (title != null) {
             cmp = (another.title == null) ? 1 : 
                     title.compareTo(another.title);
         } else if (another.title == null) {
             cmp = 0;
         }
         return cmp;
     }
   
}
