/*
 * Declares the storage operations for Birthday records: insert returning the new id, lookup by id,
 * listing, counting, updating, and deletion one at a time or in bulk.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Birthday;

import java.util.List;

public interface BirthdayDao {
	
	public long insert(Birthday birthDay);
	
	public Birthday findById(long id);
	
	public List<Birthday> findAll();
	public void deleteAll(List<Birthday> deleteList);

	public int count();
	
	public void deleteById(long localId);

	public int update(Birthday bd);
	
}
