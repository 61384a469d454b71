/*
 * Talks to the calendar sync service and fingerprints the local calendar. buildRequest adds a
 * query flag and the current LenovoId to each request, and fetchVersion uses it to read a gzipped
 * JSON reply and pull out the version number. computeChecksum reads events through
 * CalendarDaoImpl, either page by page or all at once, and buildEventChecksums turns each event,
 * with its attendees and reminders, into one hex CRC string. The per-event strings are joined and
 * hashed again into a single value. No state is kept between calls.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.Checksum;
import com.lenovo.leos.cloud.lcp.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Reminder;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSyncHelper {
	
	/**
	 * The flag is added by plain concatenation, so the uri passed in must not carry its own query
	 * string, or the result holds two '?' characters. The LenovoId is read fresh from LcpCore on
	 * each call.
	 */
	public static HttpRequest2 buildRequest (String uri) {
		uri += "?ys=true";
		LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
		HttpRequest2 request =  new HttpRequest2(ServerAddresses.getCalendarAddresses(), uri, lenovoId, "sync.service.example");		
		return request;
	}
	
	/**
	 * The body is gunzipped and parsed as JSON. A nonzero or missing-but-nonzero "result" throws
	 * SyncException2 with the raw text, and a JSONException is wrapped the same way. A missing
	 * "version" returns 0.
	 */
	public static int fetchVersion() throws IOException, SyncException2 {
		HttpRequestMachine httpReq = new HttpRequestMachine();
		UriRoller request = buildRequest("v1/version.action");
		try {
			byte[] body = httpReq.getBinary(request);
			byte[] unzip = GzipUtil.gunzipBytes(body);
			String result = new String(unzip, "UTF-8");
			JSONObject resultJson = new JSONObject(result);
			if (resultJson == null || resultJson.optInt("result") != 0) {
				throw new SyncException2("getCalendarVersion response:" + result);
			}
			int version = resultJson.optInt("version");
			return version;
		} catch (JSONException e) {
			throw new SyncException2(e);
		}
	}
	
	/**
	 * A positive limit is used as the page size, and zero or a negative limit reads everything in
	 * one call. With limit 50 and 120 events, pages start at offsets 0, 50 and 100, and the third
	 * page of 20 ends the loop. With exactly 100 events, a fourth read comes back empty and ends
	 * it. The paged branch hashes even an empty concatenation, whereas the other branch returns ""
	 * when there are no events.
	 */
	public static String computeChecksum(int limit) {
		CalendarDao calendarDao = new CalendarDaoImpl();
		List<Event> events; 
		if (limit > 0) {
			// read the events page by page until a short or empty page
			StringBuilder eventSbs = new StringBuilder();
			int offset = 0;
	        while (true) {
	            events = calendarDao.listEntriesInRange(offset, limit);
	            if (null == events || 0 == events.size())
	                break;
	            eventSbs.append(buildEventChecksums(events));
	            int eventSize = events.size();
	            offset += limit;
	            if (eventSize < limit)
	                break;
	        }
	        // getBytes() uses the platform default charset, so non-ASCII text can hash differently
	        // under different default charsets.
	        return Checksum.crc32Hex(eventSbs.toString().getBytes());
		} else {
			events = calendarDao.listAllEntries();
			String checksums = "";    
			if (events != null && !events.isEmpty()) { 
				String eventSbs = buildEventChecksums(events);
				checksums = Checksum.crc32Hex(eventSbs.getBytes());
			}
			return checksums;
		}
        
	}
	
	/**
	 * Field order here fixes the checksum: reordering, adding or dropping an appended value
	 * changes every result. Null fields append the text "null". The attendee and reminder lists
	 * must be non-null because they are iterated directly.
	 */
	private static String buildEventChecksums(List<Event> events) {
		StringBuilder eventsCRCSb = new StringBuilder();
        for (Event event : events) {
        	StringBuilder eventSb = new StringBuilder();
        	eventSb.append(event.getRowId())
				   .append(event.getTitle())
				   .append(event.getEventLocation())
				   .append(event.getDtStart())
				   .append(event.getDtEnd())
				   .append(event.getDescription())
				   .append(event.getDuration())
				   .append(event.getHasAttendeeData())
				   .append(event.getAccessLevel())
				   .append(event.getAvailability())
				   .append(event.getEventTimezone())
				   .append(event.getAllDay())
				   .append(event.getRRule())
				   .append(event.getCalendarId());
            List<Attendee> attendees = event.getAttendees();
            for (Attendee attendee : attendees) {
            	eventSb.append(attendee.toString());
            }
            List<Reminder> reminders = event.getReminders();
            for (Reminder reminder : reminders) {
            	eventSb.append(reminder.toString());
            }
            eventsCRCSb.append(Checksum.crc32Hex(eventSb.toString().getBytes()));
		}
        return eventsCRCSb.toString();
	}
	
	 public static String emptyIfNull(String string) {
	        return string == null ? "" : string;
	    }
}
