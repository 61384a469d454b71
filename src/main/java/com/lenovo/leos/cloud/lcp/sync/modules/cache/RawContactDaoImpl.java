/*
 * Reads and writes Android contacts-provider rows for sync. Queries go through the
 * ContentResolver, and each cursor row is mapped by column position into RawContact or ContactData
 * objects, which are handed to visitor callbacks. Each callback can return false to stop the walk.
 * When the util ContactCache reports it is loaded, several visit and count methods serve its
 * in-memory rows instead of querying. Source ids are never read from the provider; they come from
 * the cache.ContactCache sid map keyed by raw contact id and currentUser. The write side only
 * appends ContentProviderOperation entries to caller-owned lists, and the caller runs the batch
 * later.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.cache;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.cursor.CursorScanner;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.cursor.GroupedContactScanner;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.cursor.SingleContactScanner;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RawContactDaoImpl implements ContactDataOperator {
	
	public static final Uri RAW_CONTACTS_URI = RawContacts.CONTENT_URI;
	public static final Uri DATA_URI = Data.CONTENT_URI;
	public static final Uri GROUPS_URI = Groups.CONTENT_URI;

	/**
	 * Column order here is the contract for readContactData, which reads by index: 0 is _ID, 1 is
	 * MIMETYPE, 2 is RAW_CONTACT_ID, 3 to 17 are DATA1 to DATA15, 18 is STARRED, 19 is
	 * account_type and 20 is sort_key. Inserting a column shifts every later index.
	 */
	protected final String[] dataProjection = new String[] { Data._ID, 
		Data.MIMETYPE,  
		Data.RAW_CONTACT_ID, 
		Data.DATA1, 
		Data.DATA2,
		Data.DATA3, 
		Data.DATA4, 
		Data.DATA5, 
		Data.DATA6, 
		Data.DATA7,
		Data.DATA8,
		Data.DATA9, 
		Data.DATA10,  
		Data.DATA11,
		Data.DATA12, 
		Data.DATA13, 
		Data.DATA14,
		Data.DATA15,
		Data.STARRED,
		"account_type",
		"sort_key"
	};
	
	/**
	 * readRawContact reads these columns by position, so the order must stay in step with it.
	 * SOURCE_ID at index 3 is fetched but not read, because the source id comes from the sid
	 * cache.
	 */
	protected final String[] rawContactProjection = new String[] {
			RawContacts._ID, 
			RawContacts.STARRED,
			RawContacts.DELETED,
			RawContacts.SOURCE_ID,
			RawContacts.SYNC2,
			RawContacts.SYNC3,
			RawContacts.SYNC4,
			RawContacts.DIRTY,
			RawContacts.ACCOUNT_TYPE,
	 	    RawContacts.ACCOUNT_NAME,
			RawContacts.VERSION,
			RawContacts.CONTACT_ID    
	};

	private Context context;
	
	/**
	 * Key for the per-user sid cache lookups, and passed to the cursor scanners.
	 */
	private String currentUser ;
	
	public RawContactDaoImpl() {
		this(AppIdentity.getHostId());
	}
	
	public RawContactDaoImpl(String currentUser){
		this.context = ContextUtil.getContext();
		assert this.context != null;
		this.currentUser = currentUser;
	}
	
	/**
	 * Fills a ContactData from the current row of a cursor built with dataProjection. DATA15 is
	 * read as a blob, and STARRED goes into priority. Any exception is printed and the partly
	 * filled object is still returned, so callers can receive rows with missing fields.
	 */
	public ContactData readContactData(Cursor dataCursor){
		ContactData data = new ContactData();
		try {
			data.id = dataCursor.getInt(0);
			data.mimeType = dataCursor.getString(1);
			data.rawContactId = dataCursor.getInt(2);
			data.value = dataCursor.getString(3);
			data.typeId = dataCursor.getString(4);
			data.customLabel = dataCursor.getString(5);
			data.dataFour= dataCursor.getString(6);
			data.dataFive = dataCursor.getString(7);
			data.dataSix = dataCursor.getString(8);
			data.dataSeven = dataCursor.getString(9);
			data.dataEight = dataCursor.getString(10);
			data.dataNine = dataCursor.getString(11);
			data.dataTen = dataCursor.getString(12);
			data.dataEleven = dataCursor.getString(13);
			data.dataTwelve = dataCursor.getString(14);
			data.dataThirteen = dataCursor.getString(15);
			data.dataFourteen = dataCursor.getString(16);
			data.dataBlob = dataCursor.getBlob(17);		
			data.priority = dataCursor.getInt(18);
			// account_type and sort_key are raw column names and may be null, so they are copied
			// only when present and otherwise keep their defaults.
			if (!dataCursor.isNull(19)) {
				data.extraOne = dataCursor.getString(19);
			}
			if (!dataCursor.isNull(20)) {
				data.extraTwo = dataCursor.getString(20);
			}
		data.sourceId = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCachedSid(data.rawContactId, currentUser);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	@Override
	public void visitRecordListsWhere(ContactRecordListVisitor visitor,
			String contactCids) {
		// contactCids is spliced into the SQL as is, so it must already be a comma-separated id
		// list such as "3,7,9".
		queryAndVisitContacts(context, visitor, RawContacts._ID + " in ( "+contactCids+" )", null, null);
	}

	private void queryAndVisitContacts(Context context, ContactRecordListVisitor visitor, String where, String[] whereParams, String orderBy) {
		Cursor contactCursor = queryRawContacts(context, where, whereParams, orderBy);
		if(contactCursor != null) {
			try {
				iterateContacts(context, contactCursor, visitor);
			}finally {
				contactCursor.close();
			}
		}
	}

	/**
	 * The total passed to the visitor is the cursor's full count, including rows skipped for a
	 * null id, so cur can end below total.
	 */
	private void iterateContacts(Context context, Cursor contactCursor, ContactRecordListVisitor visitor) {
		int total = contactCursor.getCount();
		int cur=0;
		while(contactCursor.moveToNext()){
			if (contactCursor.isNull(0)) {
				continue;
			}
			RawContact contact = readRawContact(contactCursor);
			List<ContactData> contactFields= Collections.emptyList();
			
			// data rows are only loaded for raw contacts that are not deleted
			if (contact.deleted == 0) {
				contactFields = loadContactFields(context, contact.id);
			}
			// cur is post-incremented, so the visitor sees 0-based positions.
			boolean goon = visitor.visit(contact, contactFields, cur++, total);
			if (!goon) {
				break;
			}
		}
	}

	@Override
	public void visitRecordsQuery(ContactRecordVisitor visitor, String where, String[] whereParams) {
		Cursor contactCursor = queryRawContacts(context, where, whereParams, null);
				if (contactCursor != null) {
					try {
						iterateRawContacts(contactCursor, visitor);
					} finally {
						contactCursor.close();
					}
				}
	}

	private void iterateRawContacts(Cursor contactCursor, ContactRecordVisitor visitor) {
		int cur = 0;
		int total = contactCursor.getCount();
		while (contactCursor.moveToNext()) {
			RawContact contact = readRawContact(contactCursor);
			boolean goon = visitor.visit(contact, cur++, total);
			if (!goon) {
				break;
			}
		}
	}
	
	/**
	 * Runs one data query per raw contact. It returns an empty list when the provider returns no
	 * cursor and skips rows whose _ID is null.
	 */
	private List<ContactData> loadContactFields(Context context, int rawContactId) {
		Cursor dataCursor = queryDataForRawContact(context, rawContactId);
		List<ContactData> fields;
		if (dataCursor == null) {
			fields = Collections.emptyList();
		}else {
			fields = new ArrayList<ContactData>();
			try {
				while (dataCursor.moveToNext()) {
					if (!dataCursor.isNull(0)) {
						ContactData data = readContactData(dataCursor);
						fields.add(data);
					}
					
				}
			}finally {
				dataCursor.close();
			}
		}
		return fields;
	}
	
	/**
	 * sourceId comes from the sid cache, not from the SOURCE_ID column. flag is filled from
	 * VERSION at index 10 and status from CONTACT_ID at index 11.
	 */
	private RawContact readRawContact(Cursor contactCursor) {
		RawContact contact = new RawContact();
		contact.id = contactCursor.getInt(0);
		contact.starred = contactCursor.getInt(1);
		contact.deleted = contactCursor.getInt(2);
		contact.sourceId = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCachedSid(contact.id, currentUser);
		contact.sync2 = contactCursor.getString(4);
		contact.sync3 = contactCursor.getString(5);
		contact.sync4 = contactCursor.getString(6);
		contact.dirty = contactCursor.getInt(7);
		contact.accountType = contactCursor.getString(8);
		contact.accountName = contactCursor.getString(9);
		contact.flag = contactCursor.getInt(10);
		contact.status = contactCursor.getInt(11);
		
		return contact;
	}

	
	/**
	 * Protected so subclasses can change how raw contacts are fetched; the result may be null and
	 * the caller must close it.
	 */
	protected Cursor queryRawContacts(Context context, String where,
			String[] params, String orderBy) {
		ContentResolver contentResolver = context.getContentResolver();
	
		Cursor contactCursor = contentResolver.query(RAW_CONTACTS_URI, rawContactProjection, where, params, orderBy);
		return contactCursor;
	}
	
	private Cursor queryDataForRawContact(Context context, int rawContactId) {
		ContentResolver contentResolver = context.getContentResolver();
	
		Cursor dataCursor = contentResolver.query(DATA_URI, dataProjection, Data.RAW_CONTACT_ID+"=?", new String[] { String.valueOf(rawContactId) }, null);
		return dataCursor;
	}
	
	protected  Cursor queryData(String where,
			String[] whereParams, String orderBy){
		ContentResolver contentResolver = context.getContentResolver();
		Cursor dataCursor = contentResolver.query(DATA_URI, dataProjection, where, whereParams, orderBy);
		return dataCursor;
	}
	
	/**
	 * When the cache is loaded, every cached data row is visited with position 1 of 1 and orderBy
	 * is ignored. Otherwise all data rows are queried without a filter. The map values are copied
	 * first, so the loop does not iterate the cache's own collection.
	 */
	@Override
	public void visitContactsWhere(ContactEntryVisitor visitor, String orderBy){
		if(ContactCache.getInstance().isLoaded()){
			Map<Integer, RawContact> visibleRawcontactsMap = ContactCache.getInstance().getRawContacts();
			Collection<RawContact> visibleRawcontacts = new ArrayList<RawContact>(visibleRawcontactsMap.values());
			for(RawContact rawcontact : visibleRawcontacts){
				if(rawcontact.dataRows != null){
					for(ContactData data : rawcontact.dataRows){
						if(!visitor.visit(data, 1, 1)){
							return;
						}
					}
				}
			}			
		}else{
			visitContactsQuery(visitor, null, null, orderBy);
		}
	}
	
	@Override
	public void visitContactsQuery(ContactEntryVisitor visitor,	String where, String[] whereParams, String orderBy) {
		// SingleContactScanner gets currentUser along with the visitor, and traverseData supplies
		// it with cursors.
		CursorScanner traverser = new SingleContactScanner(currentUser, visitor);
		traverseData(traverser, where, whereParams, orderBy);
	}

	// reads the data rows in slices of roughly 1000 rows, split by raw_contact_id modulo
	private void traverseData(CursorScanner traverser, String where,
			String[] whereParams, String orderBy) {
		Cursor countCursor = queryData(where, whereParams, null);
		if (countCursor != null) {
			int totalRows = countCursor.getCount();
			countCursor.close();
			int loop = (totalRows)/1000+1;
			int cur = 0;
			for (int i = 0; i < loop; i++) {
				String execWhere;
				if (TextUtils.isEmpty(where)) {
					execWhere = Data.RAW_CONTACT_ID + " % " + loop + " = " + i;
				}else {
					// The caller's where is wrapped in parentheses so an OR inside it cannot
					// escape the added modulo clause. The added clause has no placeholders, so
					// whereParams can be reused unchanged.
					execWhere = "("+where+") and "+Data.RAW_CONTACT_ID + " % " + loop + " = " + i;
				}
				Cursor dataCursor = queryData(execWhere, whereParams, orderBy);
				if (dataCursor == null) {
					break;
				}
				try {
					cur =traverser.scan(totalRows, cur, dataCursor);
				}finally {
					dataCursor.close();
				}
			}
		}
	}
	
	@Override
	public void scanRecordLists(ContactRecordListVisitor visitor, String contactCids) {
		String where = null;
		if (!TextUtils.isEmpty(contactCids)) {
			where = Data.RAW_CONTACT_ID + " in ( "+contactCids+" )";
		}
			CursorScanner traverser = new GroupedContactScanner(currentUser, visitor);
			// Ordering by RAW_CONTACT_ID keeps each raw contact's rows adjacent within a slice,
			// and the modulo slicing keeps them in a single slice.
			traverseData(traverser, where, null, Data.RAW_CONTACT_ID);
	}
	
	@Override
    public void visitRecordLists(ContactRecordListVisitor visitor){
    	// The cached path passes each contact's dataRows as is, which may be null, and reports
    	// position 1 of 1 instead of a real index.
    	if(ContactCache.getInstance().isLoaded()){
    		Map<Integer, RawContact> visibleRawcontactsMap = ContactCache.getInstance().getRawContacts();
    		Collection<RawContact> visibleRawcontacts = new ArrayList<RawContact>(visibleRawcontactsMap.values());
    		for(RawContact rawcontact : visibleRawcontacts){
    			if(!visitor.visit(rawcontact, rawcontact.dataRows, 1, 1)){
    				break;
    			}
    		}
    		return;
    	}
    	scanRecordLists(visitor, null);
    }

	
	@Override
	public ContentProviderOperation deleteOperation(int cid) {
		Uri deleteUri = RAW_CONTACTS_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER , "true").build();
		
		return ContentProviderOperation.newDelete(deleteUri).withSelection(RawContacts._ID + " = ? ", new String[]{cid+""}).build();
	}
	
	/**
	 * Writes exactly three columns, SOURCE_ID, DIRTY and DELETED, and does not touch aggregation
	 * mode.
	 */
	public ContentProviderOperation newUpdateRawContactOp(RawContact rawContact){
		Builder builder = ContentProviderOperation.newUpdate(RAW_CONTACTS_URI);
		builder.withSelection(RawContacts._ID + " = ? ", new String[]{rawContact.id+""} )
		.withValue(RawContacts.SOURCE_ID, rawContact.sourceId)
		.withValue(RawContacts.DIRTY, rawContact.dirty)
		.withValue(RawContacts.DELETED, rawContact.deleted);
		
		return builder.build();
	}
	
	
	@Override
	public ContentProviderOperation updateOperation(RawContact rawContact, String... attrs) {
		if (attrs == null || attrs.length == 0) {
			return newUpdateRawContactOp(rawContact);
		}
		Builder builder = ContentProviderOperation.newUpdate(RAW_CONTACTS_URI);
		builder.withSelection(RawContacts._ID + " = ? ", new String[] { rawContact.id + "" } )
		.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
		for (String attr : attrs) {
			if (RawContacts.SOURCE_ID.equals(attr)) {
				builder.withValue(RawContacts.SOURCE_ID, rawContact.sourceId);
			}else if (RawContacts.DIRTY.equals(attr)) {
				builder.withValue(RawContacts.DIRTY, rawContact.dirty);				
			}else if (RawContacts.DELETED.equals(attr)) {
				builder.withValue(RawContacts.DELETED, rawContact.deleted);				
			}else if (RawContacts.STARRED.equals(attr)) {
				builder.withValue(RawContacts.STARRED, rawContact.starred);				
			}else if (RawContacts.SYNC4.equals(attr)) {
				builder.withValue(RawContacts.SYNC4, rawContact.sync4);				
			}else {
				throw new IllegalArgumentException("attribute "+attr+" not allowed to update");
			}
		}
        return builder.build();
	}
	
	@Override
	public void removeContact(RawContact rawContact) {
		com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.cacheSid(rawContact.id, rawContact.sourceId, currentUser);
	}
	
	@Override
	public RawContact getContact(int cid){
		RawContact result = null;
		Cursor contactCursor = null;
		try {
			contactCursor = queryRawContacts(context, RawContacts._ID+"="+cid, null, null);
			if(contactCursor != null){
				if(contactCursor.moveToNext()){
					result = readRawContact(contactCursor);
				}
				
			}
		}finally {
			if (contactCursor != null) {
				contactCursor.close();
			}
		}
		return result;
	}
	
	@Override
	public int countWhere(String sid){
		return com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCidBySid(sid, currentUser);
	}
	
	@Override
	public void addRawContactOps(List<ContentProviderOperation> ops,
			ContactDetail detail) {
		addRawContactOpsWithVisitor(ops, detail, null);
	}

	@Override
	public void addRawContactOpsWithVisitor(List<ContentProviderOperation> ops,
			ContactDetail detail, ContactEntryVisitor visitor ) {
		
		int opsLength = ops.size();
		ContentProviderOperation operation = ContentProviderOperation.newInsert(RAW_CONTACTS_URI)
		.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
		.withValue(RawContacts.STARRED, detail.version)
		.withValue(RawContacts.SYNC1, "ES")
		.withValue(RawContacts.DIRTY, 0)
		.build();
		if (operation != null) {
			ops.add(operation);
		}
		List<ContactField> fields = detail.fields;
		for (int i = 0; i < fields.size(); i++) {
			ContactField field = fields.get(i);
			if (field != null) {
				try {
					ContactData data = field.toData();
					if (visitor != null) {
						visitor.visit(data, i, fields.size());
					}
					addDataOp(ops, opsLength, data);
				} catch (Exception ex) {
					if (field.value != null) {
						Log.w("RawConatactDaoImpl","Field Create Failed[mimetype:"+field.mimeType+";flag:"+field.type+";value:"+field.value.toString()+"]");
					}
				}
			}
		}
	}

	private void addDataOp(List<ContentProviderOperation> ops, int opsLength,
			ContactData data) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DATA_URI);
		if (data.mimeType != null) {
			builder.withValue(Data.MIMETYPE, data.mimeType);

		}
		// The back reference resolves to the id produced by the raw contact insert when the batch
		// runs, which is how new data rows link to a contact that does not exist yet.
		builder.withValueBackReference(Data.RAW_CONTACT_ID, opsLength);
		putDataValues(data, builder);
		ContentProviderOperation operation = builder.build();
		if (operation != null) {
			ops.add(operation);
		}
	}
	
	@Override
	public void applyBatchSilently(List<ContentProviderOperation> ops,int rawContactId) {
		ContentProviderOperation operation = ContentProviderOperation.newDelete(DATA_URI).withSelection(Data.RAW_CONTACT_ID + " = ? and mimetype <> ?", new String[]{ rawContactId+"", Photo.CONTENT_ITEM_TYPE}).build();
		if (operation != null) {
			ops.add(operation);
		}
	}
	
	@Override
	public void applyBatchStrict(List<ContentProviderOperation> ops,int rawContactId) {
		ContentProviderOperation operation = ContentProviderOperation.newDelete(DATA_URI).withSelection(Data.RAW_CONTACT_ID + " = ? and mimetype <> ? and mimetype <> ? ", new String[]{ rawContactId+"", Photo.CONTENT_ITEM_TYPE, GroupMembership.CONTENT_ITEM_TYPE}).build();
		if (operation != null) {
			ops.add(operation);
		}
	}
	
	@Override
	public void applyBatchWhere(List<ContentProviderOperation> ops,String rawContactId,String groupId) {
		ContentProviderOperation operation = ContentProviderOperation.newDelete(DATA_URI).withSelection(Data.RAW_CONTACT_ID + " = ? and mimetype = ? and "+Data.DATA1+" = ?", new String[]{ rawContactId, GroupMembership.CONTENT_ITEM_TYPE,groupId}).build();
		if (operation != null) {
			ops.add(operation);
		}
	}
	
	@Override
	public void applyBatch(List<ContentProviderOperation> ops,int rawContactId) {
		ContentProviderOperation operation = ContentProviderOperation.newDelete(DATA_URI).withSelection(Data.RAW_CONTACT_ID + " = ? ", new String[]{ rawContactId+""}).build();
		if (operation != null) {
			ops.add(operation);
		}
	}

	@Override
	public void updateDataOps(List<ContentProviderOperation> ops,ContactDetail detail) {
		updateDataOpsWithVisitor(ops, detail, null);
	}
	
	
	@Override
	public void updateDataOpsWithVisitor(List<ContentProviderOperation> ops, ContactDetail detail, ContactEntryVisitor visitor) {
			
			List<ContactField> fields = detail.fields;
			for (int i = 0; i < fields.size(); i++) {
				ContactField field = fields.get(i);
				if (field == null) {
					continue;
				}
				try {
					ContactData data = field.toData();
					if (visitor != null) {
						visitor.visit(data, i, fields.size());
					}
					applyBatchForContact(ops, data, detail.rawContactId);
				} catch (Exception ex) {
					if (field.value != null) {
						Log.w("RawConatactDaoImpl","Field Create Failed[mimetype:"+field.mimeType+";flag:"+field.type+";value:"+field.value.toString()+"]");
					}
				}
			}
		}

	@Override
	public void applyBatchForContact(List<ContentProviderOperation> ops, ContactData data, int rawContactId) {
		// Overwrites the data object's rawContactId before building the insert.
		data.rawContactId = rawContactId;
		ops.add(insertOperation(data));
	}
	
	@Override
	public ContentProviderOperation markDeletedOperation(int cid) {
		return ContentProviderOperation.newDelete(DATA_URI).withSelection(Data._ID + " = ? ", new String[]{cid+""}).build();
	}
	
	@Override
	public ContentProviderOperation insertOperation(ContactData data) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DATA_URI);
		if (data.mimeType != null) {
			builder.withValue(Data.MIMETYPE, data.mimeType);
		}
		builder.withValue(Data.RAW_CONTACT_ID, data.rawContactId);
		putDataValues(data, builder);
		return builder.build();
	}

	/**
	 * Null fields are left out of the insert rather than written as null, so the provider keeps
	 * its default for those columns. The blob goes to DATA15.
	 */
	private void putDataValues(ContactData data,
			ContentProviderOperation.Builder builder) {
		if (data.value != null) {
			builder.withValue(Data.DATA1, data.value);
		}
		if (data.typeId != null) {
			builder.withValue(Data.DATA2, data.typeId);
		}
		if (data.customLabel != null) {
			builder.withValue(Data.DATA3, data.customLabel);
		}
		if (data.dataFour != null) {
			builder.withValue(Data.DATA4, data.dataFour);
		}
		if (data.dataFive != null) {
			builder.withValue(Data.DATA5, data.dataFive);
		}
		if (data.dataSix != null) {
			builder.withValue(Data.DATA6, data.dataSix);
		}
		if (data.dataSeven != null) {
			builder.withValue(Data.DATA7, data.dataSeven);
		}
		if (data.dataEight != null) {
			builder.withValue(Data.DATA8, data.dataEight);
		}
		if (data.dataNine != null) {
			builder.withValue(Data.DATA9, data.dataNine);
		}
		if (data.dataTen != null) {
			builder.withValue(Data.DATA10, data.dataTen);
		}
		if (data.dataEleven != null) {
			builder.withValue(Data.DATA11, data.dataEleven);
		}
		if (data.dataTwelve != null) {
			builder.withValue(Data.DATA12, data.dataTwelve);
		}
		if (data.dataThirteen != null) {
			builder.withValue(Data.DATA13, data.dataThirteen);
		}
		if (data.dataFourteen != null) {
			builder.withValue(Data.DATA14, data.dataFourteen);
		}
		if (data.dataBlob != null) {
			builder.withValue(Data.DATA15, data.dataBlob);
		}
	}
	
	@Override
	public int count() {
		if (ContactCache.getInstance().isLoaded()) {
			return ContactCache.getInstance().getContactCount();
		}
		Cursor contactCursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[]{RawContacts._ID};
            String selection = getActiveRawContactSelection();
            contactCursor = cr.query(RawContacts.CONTENT_URI, projection, selection, null, null);
            if (contactCursor != null) {
                return contactCursor.getCount();
            }
        } catch (Exception ex) {
            LogUtil2.logError(ex);
        } finally {
            if(contactCursor != null){
                contactCursor.close();
            }
        }
        return -1;
	}
	
	/**
	 * Protected hook for the count selection; by default it matches raw contacts not marked
	 * deleted.
	 */
	protected String getActiveRawContactSelection() {
		String selection = " " + RawContacts.DELETED + " = 0 ";
		return selection;
	}
	
	@Override
	public void visitContacts(ContactEntryVisitor visitor) {
		if(ContactCache.getInstance().isLoaded()){
			List<ContactData> contactGroupDatas = new ArrayList<ContactData>(ContactCache.getInstance().getGroupRows());
			for(ContactData data : contactGroupDatas){
				if(!visitor.visit(data, 1, 1)){
					break;
				}
			}
		}else{
			String where = Data.MIMETYPE + " = ? and "+ Data.DATA1 + " is not null ";
			String[] whereArg = new String[]{GroupMembership.CONTENT_ITEM_TYPE};
			visitContactsQuery(visitor, where, whereArg, null);
		}
	}

	@Override
	public void scanContacts(ContactEntryVisitor visitor) {
		if(ContactCache.getInstance().isLoaded()){
			List<ContactData> contactPhotoDatas = new ArrayList<ContactData>(ContactCache.getInstance().getImageRows());
			for(ContactData data : contactPhotoDatas){
				if(!visitor.visit(data, 1, 1)){
					break;
				}
			}
		}else{
			String where = Data.MIMETYPE + " = ? and "+ Data.DATA15 + " is not null ";
			String[] whereArg = new String[]{Photo.CONTENT_ITEM_TYPE};
			visitContactsQuery(visitor, where, whereArg, null);
		}
		
	}


}
