/*
 * Plain holder for one task's fields, with no checksum or formatting logic. Values start at Java
 * defaults (0, 0f or null), and the setters store whatever they receive without checks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.model;

public class Task {
    private long localId;
    private long syncId;
    /**
     * Numeric fields such as priority, status and percentComplete carry no range check here, so
     * any int passes through unchanged.
     */
    private int priority;
    private long due;
    private String summary;
    private long completed;
    private int hasAlarm;
    private long trigger;
    private String category;
    private long created;
    private long lastModified;
    private int status;
    private int percentComplete;
    /**
     * Held as a single float; any splitting into coordinates is left to callers.
     */
    private float geographicPosition;
    private String location;
    private String classification;
    private String description;
    private int type;
    private long smsId;
    private String flightId;
    private String fromLocation;
    private String toLocation;
    /**
     * Unlike CalendarEvent, where org is a String, org is an int here, so values copied between
     * the two types need converting.
     */
    private int org;

    // setter/getter

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    /**
     * The parameter is named sid but is stored in syncId.
     */
    public void setSyncId(long sid) {
        this.syncId = sid;
    }


    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getDue() {
        return due;
    }

    public void setDue(long due) {
        this.due = due;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public int getHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(int hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public long getTrigger() {
        return trigger;
    }

    public void setTrigger(long trigger) {
        this.trigger = trigger;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    public float getGeographicPosition() {
        return geographicPosition;
    }

    public void setGeographicPosition(float geographicPosition) {
        this.geographicPosition = geographicPosition;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSmsId() {
        return smsId;
    }

    public void setSmsId(long smsId) {
        this.smsId = smsId;
    }

    public String getFlightId() {
        return flightId;
    }

    public void setFlightId(String flightId) {
        this.flightId = flightId;
    }

    public String getFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(String fromLocation) {
        this.fromLocation = fromLocation;
    }

    public String getToLocation() {
        return toLocation;
    }

    public void setToLocation(String toLocation) {
        this.toLocation = toLocation;
    }

    public int getOrg() {
        return org;
    }

    public void setOrg(int org) {
        this.org = org;
    }
}
