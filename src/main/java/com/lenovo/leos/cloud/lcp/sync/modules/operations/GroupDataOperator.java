/*
 * Declares the group operations GroupDataProvider implements: visiting groups, building insert,
 * update and delete operations, direct queries and deletes, and keeping a sid per group id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.operations;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;

import java.util.List;

public interface GroupDataOperator {
	
	void visitGroups(GroupVisitor visitor);

	ContentProviderOperation insertOperation(SyncRecord record);
	ContentProviderOperation updateOperation(SyncRecord record,String ... fields);
	ContentProviderOperation deleteOperation(int cid);
	ContentProviderOperation purgeDeletedOperation();
	
	Uri insertGroup(SyncRecord record);
	
	void clearDirty(int cid);
	void setSourceId(int cid,String sid);
	String getSourceId(int cid);
	
	SyncRecord queryById(int cid);
	List<SyncRecord> queryByIds(String spcommaids);
	
	void deleteByIds(int ... cids);

	List<SyncRecord> queryDeleted();
	
	/**
	 * In GroupDataProvider a false return stops the visit.
	 */
	public interface GroupVisitor{
		boolean visit(SyncRecord group,int current,int total);
	}
	
}
