package com.lenovo.android.calendar.reminder;

/**
 * Order: status 1 before status 0, then items with a positive nextAlarmTime before those without,
 * then earlier nextAlarmTime first, then smaller eventId first.
 */
public class ReminderItem implements Comparable {
    public long eventId;
    public String title;
    public String description;
    public long startTime;
    public int alarmType;
    public int alarmTime;
    public int hasAlarm;
    public long nextAlarmTime;
    public int status;
    public int displayFlag;

    public int compareTo(Object obj) {
        ReminderItem another = (ReminderItem) obj;
        return compareWith(another);
    }

    public int compareWith(ReminderItem another) {
        //status 1 sorts before status 0
        if(another.status==0 && this.status==1){
            return -1;
        }
        if(another.status==1 && this.status==0){
            return 1;
        }
        //items with a next alarm time sort before those without
        if(another.nextAlarmTime<=0 && nextAlarmTime>0){
            return -1;
        }
        if(another.nextAlarmTime>0 && nextAlarmTime<=0){
            return 1;
        }
        //if next alarm time not equals
        if(!(another.nextAlarmTime==nextAlarmTime)){
            return nextAlarmTime<another.nextAlarmTime?-1:1;
        }
        //if next alarm time equal,try event ID.
            return eventId<another.eventId?-1:1;
    }
}
