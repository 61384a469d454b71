package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.model.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;

import java.util.List;

public interface CalendarDao {
	public List<Calendar> listEvents();
	public List<Event> listEntriesInRange(int calendarId, int daysInFuture);
	public List<Event> listAllEntries();
	public Event findEntry(Long id);
	/**
	 * Insert and update return a Long and declare Exception, so callers must catch checked
	 * failures.
	 */
	public Long insertEvent(Calendar calendar) throws Exception;
	public Long insertEntry(Event event) throws Exception;
	public Long updateEntry(Event event) throws Exception;
	public void deleteEntry(Long id);
}
