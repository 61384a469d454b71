package com.lenovo.android.calendar.reminder;

/**
 * One credit-card reminder row as CreditCardLoader reads it. Order: alarm on before off, then items
 * with a positive nextAlarmTime before those without, then earlier nextAlarmTime, then smaller id.
 */
public class ReminderEntry implements Comparable<ReminderEntry> {
    public long id;
    public String title;
    public String description;
    public long startDate;
    public long nextAlarmTime;
    public long smsId;
    public int hasAlarm;
    public int type;
    public int dayOfMonth;
    public int org;
    public int iconResId;
    /** Set by CreditCardListAdapter while binding: the alarm is off or the dated row has passed. */
    public boolean inactive;

    @Override
    public int compareTo(ReminderEntry another) {
        if (hasAlarm != another.hasAlarm) {
            return hasAlarm == 1 ? -1 : 1;
        }
        if ((nextAlarmTime > 0) != (another.nextAlarmTime > 0)) {
            return nextAlarmTime > 0 ? -1 : 1;
        }
        if (nextAlarmTime != another.nextAlarmTime) {
            return nextAlarmTime < another.nextAlarmTime ? -1 : 1;
        }
        return Long.compare(id, another.id);
    }
}
