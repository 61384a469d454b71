/*
 * Plain holder for one calendar's settings. Its fields are boxed, so an unset value stays null
 * rather than zero. Nothing in it validates or converts values, and toString is the only method
 * that reads every field.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model;

public class Calendar2 {  
    private Long rowId;
	private String name;
	private String displayName;	
	private String accountName;
	private String accountType;	
	private Integer calendarColor;
	private Integer calendarAccessLevel;
	private String ownerAccount; 
	private Integer visible;
	private Integer maxReminder;	
	private String calendarTimezone;
	/**
	 * Has a setter but no getter, so it can only be read back through toString.
	 */
	private Long sid;
	
	public Long getRowId() {
		return rowId;
	}
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	public void setSid(Long sid) {
		this.sid = sid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getAccountType() {
		return accountType;
	}
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	public Integer getCalendarColor() {
		return calendarColor;
	}
	public void setCalendarColor(Integer calendarColor) {
		this.calendarColor = calendarColor;
	}
	public Integer getCalendarAccessLevel() {
		return calendarAccessLevel;
	}
	public void setCalendarAccessLevel(Integer calendarAccessLevel) {
		this.calendarAccessLevel = calendarAccessLevel;
	}
	public String getOwnerAccount() {
		return ownerAccount;
	}
	public void setOwnerAccount(String ownerAccount) {
		this.ownerAccount = ownerAccount;
	}
	public Integer getVisible() {
		return visible;
	}
	public void setVisible(Integer visible) {
		this.visible = visible;
	}
	public Integer getMaxReminder() {
		return maxReminder;
	}
	public void setMaxReminder(Integer maxReminder) {
		this.maxReminder = maxReminder;
	}
	public String getCalendarTimezone() {
		return calendarTimezone;
	}
	public void setCalendarTimezone(String calendarTimezone) {
		this.calendarTimezone = calendarTimezone;
	}

	/**
	 * Labels the output "Calendar", shows rowId under the _id label, and prints each null field as
	 * "null".
	 */
	public String toString() {
		return "Calendar [_id=" + rowId + ", name=" + name + ", displayName="
				+ displayName + ", accountName=" + accountName
				+ ", accountType=" + accountType + ", calendarColor="
				+ calendarColor + ", calendarAccessLevel="
				+ calendarAccessLevel + ", ownerAccount=" + ownerAccount
				+ ", visible=" + visible + ", maxReminder=" + maxReminder
				+ ", calendarTimezone=" + calendarTimezone + ", sid=" + sid
				+ "]";
	}

}
