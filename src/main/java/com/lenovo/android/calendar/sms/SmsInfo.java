/*
 * Holds the fields parsed out of one SMS message. Its kind is fixed when the object is built, and
 * the title, text, time, day, flight id and route endpoints are set afterwards by the parser.
 * SmsService.readAllSms reads the kind to route the record: type 3 becomes a credit-card reminder
 * and type 2 becomes a flight event, with the other fields copied into the stored row.
 */
package com.lenovo.android.calendar.sms;

/**
 * class SmsInfo - a class represent sms info.
 */
public class SmsInfo {
    private String title;
    private String text;
    private long time;
    private String flightId;
    private int type;
    private int org;
    private int day;
    private String from;
    private String to;

    /**
     * The type has no setter, so this constructor is the only place it is assigned.
     */
    public SmsInfo(int cType) {
        type = cType;
    }

    // ------------------------getter/setter------------------------
    public void setTitle(String sTitle) {
        title = sTitle;
    }

    public void setText(String sText) {
        text = sText;
    }

    public void setTime(long lTime) {
        time = lTime;
    }

    public void setDay(int iDay) {
        day = iDay;
    }

    public void setFrom(String sFrom) {
        from = sFrom;
    }

    public void setTo(String sTo) {
        to = sTo;
    }

    public void setFlightId(String sFlightId) {
        flightId = sFlightId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public int getDay() {
        return day;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getFlightId() {
        return flightId;
    }

    @Override
    public String toString() {
        // Only title, type, text and org appear; time, day, flight and route fields are left out
        // of the log text.
        String sChars = "title=" + title + ", type=" + type
                + ", text=" + text
                + ", org=" + org;
        return sChars;
    }
}
