package com.lenovo.android.calendar.reminder;

/**
 * compareTo casts blindly, so comparing with a non-ReminderInfo throws ClassCastException.
 */
public class ReminderInfo implements Comparable {
	public long createTime;
	public String title;
	public String description;
	public String timeZone;
	public int priority;
	public String location;
	public int flags;
	public int status;
	public String category;
	public long alarmTime;
	public long id;
	public long startDate;
	public int hasAlarm;
	public int org;
	public int iconResId;
	public String fromLocation;
	public String toLocation;
	public String flightId;
	
	public ReminderInfo(){
		
	}
	
	@Override
	public int compareTo(Object another) {
		return compareReminders((ReminderInfo) another);
	}

	// Orders by status, then reminders with an alarm time before those without,
	// then by alarm time, then by creation time
	public int compareReminders(ReminderInfo another){
		// Status 1 sorts before 0; any other status pair falls through. The method returns
		// 0 only when creation times are also equal.
		if(another.status == 0 
				&& this.status== 1){
			return -1;
		} else if(another.status == 1
				&& this.status == 0){
			return 1;
		}
		if(another.alarmTime <= 0 && this.alarmTime > 0){
			return -1;
		} else if(another.alarmTime > 0 && this.alarmTime <= 0){
			return 1;
		}
		if(another.alarmTime != this.alarmTime){
			return this.alarmTime >= another.alarmTime ? 1 : -1;
		}
		if(this.createTime == another.createTime){
			return 0;
		}
		return this.createTime > another.createTime ? 1 : -1;
	}
}
