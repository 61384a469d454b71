/*
 * Mutable value holder for a lunar date: year, month, day and a month type, defaulting to 2000-1-1
 * with type 1.
 */
package com.lenovo.android.calendar.extensions;

public class LunarDate {
	public int lunarYear;
	public int lunarMonth;
	public int lunarDay;
    /** 0 is printed with a "RUN" prefix in toString(); 1 is the default. */
	public int lunarMonthType;
	
	public LunarDate(){
		this(2000, 1, 1, 1);
	}
	public LunarDate(int lunarYear, int lunarMonth, int lunarDay){
		this(lunarYear, lunarMonth, lunarDay, 1);
	}
	public LunarDate(int lunarYear, int lunarMonth, int lunarDay, int lunarMonthType) {
		super();
		this.lunarYear = lunarYear;
		this.lunarMonth = lunarMonth;
		this.lunarDay = lunarDay;
		this.lunarMonthType = lunarMonthType;
	}
	
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LunarDate[");
		sb.append(lunarYear);
		sb.append('-');
		// Example: new LunarDate(2020, 4, 1, 0) prints "LunarDate[2020-RUN4-1]".
		if(lunarMonthType == 0){
			sb.append("RUN");
		}
		sb.append(lunarMonth);
		sb.append('-');
		sb.append(lunarDay);
		sb.append(']');
		return sb.toString();
	}
	
	
	
}
