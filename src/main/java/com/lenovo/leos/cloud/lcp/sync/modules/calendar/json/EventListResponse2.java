/*
 * Parses a server event-list response into Event objects and hands them to a visitor one at a
 * time. Only entries whose state is "update" become events; any other entry is handed over as
 * null. A src_sid is turned into a local original id through CidMapping.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.CidMapping;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListResponse2 extends EventListResponse {

    public EventListResponse2(String jsonResp) throws JSONException {
        super(jsonResp);
    }

    @Override
    public int getResult() {
        // A missing "result" field defaults to 2.
        return root.optInt("result", 2);
    }
    
    /**
     * The visitor also receives null for entries that are not objects or not in the "update"
     * state, and it stops the loop by returning false.
     */
    public void forEachEvent(EventVisitor visitor) {
        JSONArray data = root.optJSONArray("data");
        if(data != null) {
            int len = data.length();
            for (int i = 0; i < len; ++i) {
                JSONObject json = data.optJSONObject(i);
                Event event = parseEvent(json);
                if (!visitor.visit(event)) {
                    break;
                }
            }
        }
        
    }

    @Override
    protected Event parseEvent(JSONObject json) {
        Event event = null;
        // Any state other than "update", or a non-object entry, yields null.
        if (json != null && "update".equals(json.optString("state"))) {
            event = new Event();
            // optLong returns 0 when a numeric field is absent, so a missing sid becomes 0.
            event.setSid(json.optLong("sid"));
            event.setSrcSid(json.optLong("src_sid"));
            event.setSrcTime(json.optString("src_time"));

            event.setTitle(json.optString("title"));
            event.setEventLocation(json.optString("location"));
            event.setDescription(json.optString("desc"));
            Long dtend = json.optLong("end");
            // An absent or zero end time leaves the end unset, which differs from writing 0.
            if (dtend != 0) { // 若结束时间为0，则不设置结束时间
                event.setDtEnd(dtend);
            }
            event.setDtStart(json.optLong("start"));
            event.setDuration(json.optString("duration"));
            event.setHasAttendeeData(json.optInt("has_attendee_data"));
            event.setAccessLevel(json.optInt("access_level"));
            event.setAvailability(json.optInt("availability"));
            event.setEventStatus(json.optInt("event_status"));
            event.setOrganizer(json.optString("organizer"));
            event.setEventTimezone(json.optString("tz"));
            event.setAllDay(json.optInt("all_day"));
            event.setAttendees(parseAttendees(json.optJSONArray("attendee")));
            event.setReminders(parseReminders(json.optJSONArray("alert_ahead")));
            // Missing calendar ids become 0.
            event.setCalendarId(json.optLong("calendar"));
            
            // Long.parseLong throws NumberFormatException on non-numeric text; the mapped cid is
            // turned into text by string concatenation.
            if (json.optString("src_sid").length() > 0) {
                event.setOriginalId("" + CidMapping.getCidBySid(Long.parseLong(json.optString("src_sid"))));
            }
            
        }
        return event;
    }

    @Override
    protected Object buildJson() {
        // The parsed root object is returned as-is.
        return root;
    }
}
