/*
 * Serializable snapshot of an EventModel's time, recurrence, reminder and text fields, used to
 * keep the pre-edit values and restore them later. loadFromModel and copyFrom copy every field in,
 * and saveToModel writes them back. Scalars and references such as reminders are assigned
 * directly, so the reminder list is shared. extendedProperties is this object's own map, which is
 * cleared and refilled on each copy.
 */
package com.lenovo.android.calendar.event;

import com.lenovo.android.calendar.EventModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EditEventTimeState implements Serializable{
    
    long        startMillis;
    long        endMillis;
    boolean     allDay;
    
    String      timezone;
    String      rrule;
    ArrayList<EventModel.EventReminder>    reminders;
    
    String       title;
    String       description;
    String       location;

    /**
     * Never reassigned; each copy clears and refills it, so entries from an earlier copy do not
     * carry over.
     */
    LinkedHashMap<String, EventModel.EventProperty> extendedProperties = new LinkedHashMap<String, EventModel.EventProperty>();
    
    public void loadFromModel(EventModel model) {
        startMillis = model.start;
        endMillis = model.end;
        allDay = model.allDay;
        
        timezone = model.timezone;
        rrule = model.rrule;
        reminders = model.reminders;
        
        title = model.title;
        description = model.description;
        location = model.location;
        
        extendedProperties.clear();
        extendedProperties.putAll(model.extendedProperties);
    }
    
    public void saveToModel(EventModel model) {
        model.start = startMillis;
        model.end = endMillis;
        model.allDay = allDay;
        
        model.timezone = timezone;
        model.rrule = rrule;
        model.reminders = reminders;
        model.title = title;
        model.description = description;
        model.location = location;
        
        model.extendedProperties.clear();
        model.extendedProperties.putAll(extendedProperties);
        
    }
    
    /**
     * Copies another snapshot field by field; the fragment uses this to restore originalState from
     * a saved bundle.
     */
    public void copyFrom(EditEventTimeState model) {
        startMillis = model.startMillis;
        endMillis = model.endMillis;
        allDay = model.allDay;
        
        timezone = model.timezone;
        rrule = model.rrule;
        reminders = model.reminders;
        
        title = model.title;
        description = model.description;
        location = model.location;
        
        extendedProperties.clear();
        extendedProperties.putAll(model.extendedProperties);
    }
}
