/*
 * Storage contract for calendar reminder events keyed by local row id: insert, fetch one or all,
 * count, update and delete.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.CalendarEvent;

import java.util.List;

public interface ReminderDao {

    long insert(CalendarEvent data);

    CalendarEvent getById(long localId);

    List<CalendarEvent> getAll();

    void deleteAll(List<CalendarEvent> data);

    int count();

    int update(CalendarEvent data);

    void deleteById(long localId);

}
