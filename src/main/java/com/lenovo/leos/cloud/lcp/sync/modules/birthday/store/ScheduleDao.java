/*
 * Looks up one to-do task by its local row id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Task;

public interface ScheduleDao {

    Task getById(long localId);

}
