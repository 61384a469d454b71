/*
 * Holds one contact's birthday record: name, phone, account, date parts, lunar and no-year flags,
 * and the contact, row and birthday ids. Until a constructor fills them, the date fields default
 * to year 3333, month 1, day 1. The string-based constructor reads the date either as a solar date
 * through BirthdayUtils.parseBirthDate and Calendar, or as lunar parts through
 * BirthdayUtils.parseYear, parseMonth and parseDay. The setters fill the row, version, birthday id
 * and lunar flag after construction.
 */
package com.lenovo.android.calendar.birthday;

import java.util.Calendar;
import java.util.Date;

public class BirthdayInfo {
    String name = "";
    String phoneNumber = "";
    String account;
    int year = 3333;
    int month = 1;
    int day = 1;
    long rowId;
    long version;
    long contactId;
    boolean checked;
    int deleted;
    String birthDateStr;
    public int lunar;   
    int noYear;
    private String TAG = "BirthdayInfo";
    long birthdayId;

    public BirthdayInfo() {
        year = 3333;
        month = 1;
        day = 1;
    }
    
    
    /**
     * A null name or phone number is stored as an empty string, so both fields are non-null
     * afterwards. The date parts are stored unchecked, and checked starts cleared.
     */
    public BirthdayInfo(String name, String phoneNumber, int year, int month, int day, 
            long contactId, int isDeleted, long birthdayId, String account) {
        if (name == null){
            this.name = "";
        } else {
            this.name = name;    
        }
        if (phoneNumber == null) {
            this.phoneNumber = "";
        } else {
            this.phoneNumber = phoneNumber;
        }
        this.year = year;
        this.month = month;
        this.day = day;
        this.contactId = contactId;
        this.account = account;
        checked = false;
        this.deleted = isDeleted;
        this.birthdayId = birthdayId;
    }
    
    /**
     * This constructor leaves rowId, version, birthdayId and deleted at their zero defaults.
     */
    public BirthdayInfo(String name, String phoneNumber, String birthStr, 
            long contactId, String account,int isLunar) {
        if (name == null){
            this.name = "";
        } else {
            this.name = name;    
        }
        if (phoneNumber == null) {
            this.phoneNumber = "";
        }else {
            this.phoneNumber = phoneNumber;
        }
        this.birthDateStr = birthStr;
        lunar = isLunar;
        if (isLunar == 0){
            // If parseBirthDate returns null, year, month and day keep their defaults of 3333, 1
            // and 1.
            Date tmpDate = BirthdayUtils.parseBirthDate(birthStr);
            if (tmpDate != null) {
                long birthdate = tmpDate.getTime();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(birthdate);
                year = cal.get(Calendar.YEAR);
                // Calendar months are zero-based, so March comes back as 2 and is stored as 3.
                month = cal.get(Calendar.MONTH) + 1;
                day = cal.get(Calendar.DAY_OF_MONTH);
            }
            noYear = 0;
            
        } else {
            year = BirthdayUtils.parseYear(birthDateStr);
            month = BirthdayUtils.parseMonth(birthDateStr);
            day = BirthdayUtils.parseDay(birthDateStr);
        }
        // This applies to both branches and overrides the earlier assignment: a parsed year of 0
        // marks the record as having no year.
        if (year == 0) {
            noYear = 1;
        } else {
            noYear = 0;
        }
        
        this.contactId = contactId;
        this.account = account;
        checked = false;
    }
    
    public void setLunar(int lunar) {
        this.lunar = lunar;
    }

    public void setBirthdayId(long id) {
        this.birthdayId = id;
    }
    
    public void setRowId(long id) {
        this.rowId = id;
    }
    
    public void setVersion(long version){
        this.version = version;
    }
    
    public long getContactId() {
        return contactId;
    }
    
}
