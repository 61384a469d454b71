package com.lenovo.android.calendar.birthday;

import java.io.Serializable;

/**
 * A birthday entry as loaded from the birthday table.
 */

public class BirthdayInfo2 implements Serializable,Comparable {

    /**
     * Row id in the birthday table
     */
    public long birthdayId;
	
	/**
	* Contact name
	*/
    public String name;

    /**
     * Rows with this flag can't be selected in the delete list.
     */
    public boolean isDisabled;

    public int status;

    public long rawContactId;
    
    /**
     * Birthday date; a year of 3333 marks an unknown year.
     */
    public int year;
    public int month;
    public int day;

    public String note;

    /*
     * The number of days remaining until next Birthdays
     */
    public int daysLeft;
    
    /*
     * The flag of the lunar or solar
     */
    public int isLunar;
    
    /**
     * Is leap month.
     */
    public int isLeapMonth;
    
    /*
     * Whether the year of the birthday is ignored
     */
    public int ignoreYear;
    
    /*
     * The birthday phone number
     */
    public String phoneNum;

    /*
     * The sex of the contact
     */
    public int sex;
    
    /*
     * Uri of the contact's photo
     */
    public String photoUri;
    
    /*
     * Bytes of the contact's photo 
     */
    public byte[] photoBytes;

    public long alertTime;
    
    /**
     * Birth date in millis at the alert's time of day, set by the loader.
     */
    public long birthdayMillis;

    public int birthdayReminders;
    
    /**
     * record isSystemHeadicon in db for contact photo
     */
    int isSystemHeadicon;

    @Override
    public int compareTo(Object another) {
            // The argument is cast, so comparing with any other type throws ClassCastException.
            return compareByDaysLeft((BirthdayInfo2)another);
    }

    /**
     * Compare two birthdays instances by daysLeft to birthday
     */
    public int compareByDaysLeft(BirthdayInfo2 another) {
        // Ascending by days left. Equal counts return 0.
        return daysLeft < another.daysLeft? -1 : (daysLeft == another.daysLeft ? 0 : 1);
    }
}
