/*
 * Carries the result code and the add, update and delete counts for reminders, schedules and
 * birthdays from one sync round. The fields are public and have no accessors, and the class is
 * Serializable.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.support;

import java.io.Serializable;

public class SyncCounts implements Serializable {
    public int result;
    public int leReminderAdd;
    public int leReminderUpdate;
    public int leReminderDelete;
    public int scheduleAdd;
    public int scheduleUpdate;
    public int scheduleDelete;
    public int birthdayAdd;
    public int birthdayUpdate;
    public int birthdayDelete;
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("result:").append(result);
        sb.append(",");
        sb.append("opLeReminderAdd:").append(leReminderAdd);
        sb.append(",");
        sb.append("opLeReminderUpdate:").append(leReminderUpdate);
        sb.append(",");
        sb.append("opLeReminderDelete:").append(leReminderDelete);
        sb.append(",");
        sb.append("opScheduleAdd:").append(scheduleAdd);
        sb.append(",");
        sb.append("opScheduleUpdate:").append(scheduleUpdate);
        sb.append(",");
        sb.append("opScheduleDelete:").append(scheduleDelete);
        sb.append(",");
        sb.append("opBirthdayAdd:").append(birthdayAdd);
        sb.append(",");
        sb.append("opBirthdayUpdate:").append(birthdayUpdate);
        sb.append(",");
        sb.append("opBirthdayDelete:").append(birthdayDelete);
        return sb.toString();
    }
}
