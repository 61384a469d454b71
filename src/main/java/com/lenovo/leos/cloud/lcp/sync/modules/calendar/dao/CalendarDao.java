/*
 * Declares the calendar store operations (listing Calendar2 and Event records, finding, inserting,
 * updating and deleting entries) plus a static clear() that wipes the calendar id mappings.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.CidMapping;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache.CalendarMappingCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Calendar2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;

import java.util.List;

public interface CalendarDao {
	public List<Calendar2> listEvents();
	public List<Event> listEntriesInRange(int calendarId, int daysInFuture);
	public List<Event> listAllEntries();
	public Event findEntry(Long id);
	public Long insertEvent(Calendar2 calendar) throws Exception;
	public Long insertEntry(Event event) throws Exception;
	public Long updateEntry(Event event) throws Exception;
	public void deleteEntry(Long id);

	/**
	 * Forgets every event's cid-sid mapping, the saved file and the ones in memory (logout).
	 */
	public static void clear() throws Exception {
		// The cache file goes first; if deleting it throws, CidMapping.clearMappings() is skipped
		// and the exception reaches the caller.
		CalendarMappingCache.deleteCache();
		CidMapping.clearMappings();
	}
}
