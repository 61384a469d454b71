/*
 * Carries one birthday reminder's fields and derives two checksums from them. Each checksum method
 * builds a string of labelled field values joined with no separator. It takes that string's bytes
 * in the platform default charset and passes them to ChecksumUtils. toSignedString covers nine
 * content fields and appends a secondary checksum. toHashString covers fourteen fields, including
 * the alarm and phone settings, and uses only the primary checksum. Ids, both modify times,
 * nextAlarmTime, rawContactId, isDeleted and imported take part in neither, so changing them
 * leaves both results unchanged.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.model;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;

public class Birthday {
    /**
     * localId and syncId appear in toString as id and sid but feed neither checksum.
     */
    private long localId;
    private long syncId;
    private String name;
    private String note;
    private long alertTime;
    private int birthdayReminders;
    private int isLunar;
    private int ignoreYear;
    private long localLastModifyTime;
    private long netLastModifyTime;
    private int hasAlarm;
    private int sex;
    private String photoUri;
    private long nextAlarmTime;
    private String phoneNumber;
    private long rawContactId;
    private int month;
    private int day;
    private int isDeleted;
    private int imported;
    private int systemHeadIcon;
    private int year;

    // setter/getter
    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getSyncId() {
        return syncId;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getAlertTime() {
        return alertTime;
    }

    public void setAlertTime(long alertTime) {
        this.alertTime = alertTime;
    }

    public int getBirthdayReminders() {
        return birthdayReminders;
    }

    public void setBirthdayReminders(int birthdayReminders) {
        this.birthdayReminders = birthdayReminders;
    }

    public int getIsLunar() {
        return isLunar;
    }

    public void setIsLunar(int isLunar) {
        this.isLunar = isLunar;
    }

    public int getIgnoreYear() {
        return ignoreYear;
    }

    public void setIgnoreYear(int ignoreYear) {
        this.ignoreYear = ignoreYear;
    }

    public long getLocalLastModifyTime() {
        return localLastModifyTime;
    }

    public void setLocalLastModifyTime(long localLastModifyTime) {
        this.localLastModifyTime = localLastModifyTime;
    }

    public long getNetLastModifyTime() {
        return netLastModifyTime;
    }

    public void setNetLastModifyTime(long netLastModifyTime) {
        this.netLastModifyTime = netLastModifyTime;
    }

    public int getHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(int hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public long getNextAlarmTime() {
        return nextAlarmTime;
    }

    public void setNextAlarmTime(long nextAlarmTime) {
        this.nextAlarmTime = nextAlarmTime;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(long rawContactId) {
        this.rawContactId = rawContactId;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getImported() {
        return imported;
    }

    public void setImported(int imported) {
        this.imported = imported;
    }

    public int getSystemHeadIcon() {
        return systemHeadIcon;
    }

    public void setSystemHeadIcon(int systemHeadIcon) {
        this.systemHeadIcon = systemHeadIcon;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("BirthDay [id=").append(localId).append(", ");
        buf.append("sid=").append(syncId).append(", ");
        buf.append("name=").append(name).append(", ");
        buf.append("note=").append(note).append(", ");
        buf.append("alertTime=").append(alertTime).append(", ");
        buf.append("birthdayReminders=").append(birthdayReminders).append(", ");
        buf.append("isLunar=").append(isLunar).append(", ");
        buf.append("ignoreYear=").append(ignoreYear).append(", ");
        buf.append("localLastModifyTime=").append(localLastModifyTime).append(", ");
        buf.append("netLastModifyTime=").append(netLastModifyTime).append(", ");
        buf.append("hasAlarm=").append(hasAlarm).append(", ");
        buf.append("sex=").append(sex).append(", ");
        buf.append("photoUri=").append(photoUri).append(", ");
        buf.append("nextAlarmTime=").append(nextAlarmTime).append(", ");
        buf.append("phoneNumber=").append(phoneNumber).append(", ");
        buf.append("rawContactId=").append(rawContactId).append(", ");
        buf.append("month=").append(month).append(", ");
        buf.append("day=").append(day).append(", ");
        buf.append("isDeleted=").append(isDeleted).append(", ");
        buf.append("is_impored=").append(imported).append(", ");
        buf.append("isSystemHeadIcon=").append(systemHeadIcon).append(", ");
        buf.append("year=").append(year).append("]");

        return buf.toString();
    }

    /**
     * The label text is part of the hashed bytes, so renaming any label changes every stored
     * checksum; the IsLunar label here has no colon, unlike in toHashString.
     */
    public String toSignedString() {
        // Name, note, IsLunar, sex, photo_uri, month, day, is_system_headicon, year
        String name = "Name:" + BirthdayUtils.nullToEmpty(this.name);
        String notes = "note:" + BirthdayUtils.nullToEmpty(this.note);
        String isLunar = "IsLunar" + this.isLunar;
        String sex = "sex:" + this.sex;
        String photoUri = "photo_uri:" + BirthdayUtils.nullToEmpty(this.photoUri);
        String month = "month:" + this.month;
        String day = "day:" + this.day;
        String isSystemHeadIcon = "is_system_headicon:" + this.systemHeadIcon;
        String year = "year:" + this.year;

        // Example: month 3, day 7, systemHeadIcon 0 and year 1990 end the string as
        // "month:3day:7is_system_headicon:0year:1990"; only the labels mark where one value stops
        // and the next begins.
        String content = name + notes + isLunar + sex + photoUri + month + day + isSystemHeadIcon + year;
        byte[] contentInBytes = content.getBytes();
        // The result is the primary checksum followed directly by the secondary one, joined as
        // text.
        return ChecksumUtils.checksumPrimary(contentInBytes) + ChecksumUtils.checksumSecondary(contentInBytes);
    }

    /**
     * Also covers alarm and phone fields, so this value changes on settings edits that leave
     * toSignedString unchanged, e.g. hasAlarm going from 0 to 1.
     */
    public String toHashString() {
        // Name, note, AlertTime, birthday_reminders, IsLunar, ignoreYear, HasAlarm, sex, photo_uri, PhoneNum,
        // month, day, is_system_headicon, year
        String name = "Name:" + BirthdayUtils.nullToEmpty(this.name);
        String notes = "note:" + BirthdayUtils.nullToEmpty(this.note);
        String alertTime = "AlertTime:" + this.alertTime;
        String birthdayReminders = "birthday_reminders:" + this.birthdayReminders;
        String isLunar = "IsLunar:" + this.isLunar;
        String ignoreYear = "ignoreYear:" + this.ignoreYear;
        String hasAlarm = "HasAlarm:" + this.hasAlarm;
        String sex = "sex:" + this.sex;
        String photoUri = "photo_uri:" + BirthdayUtils.nullToEmpty(this.photoUri);
        String phoneNumber = "PhoneNum:" + BirthdayUtils.nullToEmpty(this.phoneNumber);
        String month = "month:" + this.month;
        String day = "day:" + this.day;
        String isSystemHeadIcon = "is_system_headicon:" + this.systemHeadIcon;
        String year = "year:" + this.year;

        String content = name + notes + alertTime + birthdayReminders + isLunar + ignoreYear + hasAlarm + sex + photoUri + phoneNumber + month + day + isSystemHeadIcon + year;
        // getBytes() uses the platform default charset, so names and notes outside ASCII hash
        // according to that encoding.
        byte[] contentInBytes = content.getBytes();
        // Only the primary checksum is returned here, so this value and toSignedString cannot be
        // compared with each other.
        return ChecksumUtils.checksumPrimary(contentInBytes);
    }
}
