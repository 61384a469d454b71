/*
 * Declares contact operations: visiting raw contacts and their data rows through callback
 * interfaces, counting, building single ContentProviderOperation objects and applying lists of
 * them. The builders return objects that fit the List arguments of the applyBatch variants, and
 * each list is passed with an int backtrackPoint.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.operations;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactDetail;

import java.util.List;

public interface ContactDataOperator  {
	
	void visitRecordListsWhere(ContactRecordListVisitor visitor,String wherestr);
	void visitContactsWhere(ContactEntryVisitor visitor, String wherestr);
	void scanRecordLists(ContactRecordListVisitor visitor,String wherestr);
	void scanContacts(ContactEntryVisitor visitor);
	void visitRecordLists(ContactRecordListVisitor visitor);
	void visitContacts(ContactEntryVisitor visitor);
	
	/**
	 * ProgressEstimator uses this as the contact total when a checksum result reports sync type 1.
	 */
	int count();
	int countWhere(String wherestr);

	ContentProviderOperation markDeletedOperation(int cid);
	
	ContentProviderOperation insertOperation(ContactData contact);
	ContentProviderOperation updateOperation(RawContact newcontact, String ... attrs);
	ContentProviderOperation deleteOperation(int cid);

	void applyBatchForContact(List<ContentProviderOperation> operations,ContactData data,int backtrackPoint);
	void applyBatch(List<ContentProviderOperation> operations,int backtrackPoint);
	void applyBatchStrict(List<ContentProviderOperation> operations,int backtrackPoint);
	void applyBatchSilently(List<ContentProviderOperation> operations,int backtrackPoint);
	void applyBatchWhere(List<ContentProviderOperation> operations,String where,String arg);
	
	void addRawContactOps(List<ContentProviderOperation> opts,ContactDetail detail);
	void updateDataOps(List<ContentProviderOperation> opts,ContactDetail olddetail);
	
	public void removeContact(RawContact data);
	
	RawContact getContact(int id);
	void visitContactsQuery(ContactEntryVisitor visitor,String where,String[] selectionArgs,String orderBy);
	
	void addRawContactOpsWithVisitor(List<ContentProviderOperation> opts,ContactDetail detail,ContactEntryVisitor visitor);
	void updateDataOpsWithVisitor(List<ContentProviderOperation> opts,ContactDetail olddetail,ContactEntryVisitor visitor);
	
	/**
	 * The three visitor types differ in what each call receives: a raw contact with its data list
	 * here, a single ContactData in ContactEntryVisitor, and a bare RawContact in
	 * ContactRecordVisitor; each call also gets an index and a total.
	 */
	public interface ContactRecordListVisitor{
		boolean visit(RawContact raw,List<ContactData>list,int currentIndex,int total);
	}
	
	public interface ContactEntryVisitor{
		boolean visit(ContactData data,int currentIndex,int total);
	}
	
	public interface ContactRecordVisitor{
		boolean visit(RawContact contact,int currentIndex,int total);
	}
	
	void visitRecordsQuery(ContactRecordVisitor visitor,String where, String[] selectionArgs);
}
