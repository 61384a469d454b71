/*
 * Reads and writes contact groups in the Android Contacts provider's Groups table for sync. Reads
 * come from the loaded ContactCache or from a Groups query, and readGroup turns each row into a
 * SyncRecord. Provider queries and deletes are narrowed by the account filter that the constructor
 * builds. The builder methods return ContentProviderOperation objects for a caller to apply, and a
 * group's sid is kept through the cache package's ContactCache, keyed by group id and currentUser.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.cache;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.SyncConfig;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.GroupDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupDataProvider implements GroupDataOperator {


	private String currentUser = null;
	/**
	 * Clause from PhoneContactProvider.buildBaseWhere that limits groups to accounts not on the
	 * exclusion list; it stays null when SIM contacts are backed up, so queries then run
	 * unfiltered.
	 */
	private String accountFilter = null;
	public GroupDataProvider(String hostId){
		assert(context != null);
		this.currentUser = hostId;

		if(!SyncConfig.getInstance().isBackupSimCardContact()){
			accountFilter =  PhoneContactProvider.buildBaseWhere().toString() ;
		}
	}
	

	/**
	 * Closes the cursor even if the visitor throws; a null cursor, which ContentResolver.query may
	 * return, visits nothing.
	 */
	private void visitCursorRows(GroupVisitor visitor,
			Cursor dataCursor) {
		if (dataCursor != null) {
			try {
				iterateCursorRows(dataCursor, visitor);
			} finally {
				dataCursor.close();
			}
		}
	}
	@Override
	public void visitGroups(GroupVisitor visitor) {
		Cursor dataCursor = null;
		// A loaded cache is used instead of the provider; every visit then gets 1 as both index
		// and total, and a false return stops the loop.
		if (ContactCache.getInstance().isLoaded()) {
			Map<Integer, SyncRecord> allGroups = ContactCache.getInstance()
					.getGroups();
			Collection<SyncRecord> groupValues = allGroups.values();
			for (SyncRecord group : groupValues) {
				if (!visitor.visit(group, 1, 1)) {
					break;
				}
			}
		} else {
			dataCursor = queryGroups(null, null);
			visitCursorRows(visitor, dataCursor);
		}
	}
	

	
	/**
	 * size counts every row, but cur only advances for rows whose _id is non-null, so with 5 rows
	 * and one null id the last visit gets index 3 of 5; a false return stops reading.
	 */
	private void iterateCursorRows(Cursor groupCursor,GroupVisitor groupVisitor){
		int size = groupCursor.getCount();
		int cur = 0;
		while(groupCursor.moveToNext()){
			if(!groupCursor.isNull(0)){
				SyncRecord group = readGroup(groupCursor);
				if(!groupVisitor.visit(group, cur++, size)){
					break;
				}
			}
		}
	}


	/**
	 * Reads by position in GROUP_PROJECTION: _ID into id, TITLE into sourceId, DIRTY into count
	 * and DELETED into state; the SOURCE_ID column is not read, and checksum comes from the sid
	 * stored for this id and user.
	 */
	private SyncRecord readGroup(Cursor groupCursor) {
		SyncRecord group = new SyncRecord();
		group.id = groupCursor.getInt(0);
		group.sourceId = groupCursor.getString(1);
		group.count = groupCursor.getInt(2);
		group.state = groupCursor.getInt(3);
		group.checksum= com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getSid(group.id, currentUser);
		return group;
	}
	
	private Context context = ContextUtil.getContext();
	
	private static final String[] GROUP_PROJECTION = new String[]{Groups._ID,Groups.TITLE,Groups.DIRTY,Groups.DELETED,Groups.SOURCE_ID};
	public static final Uri GROUPS_URI = ContactsContract.Groups.CONTENT_URI;
	
	private Cursor queryGroups(String where,String[] selectionArgs){
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(GROUPS_URI, GROUP_PROJECTION, appendAccountFilter(where), selectionArgs, null);
	}


	/**
	 * With where "_id=5" and filter F the result is "_id=5 and (F)"; an empty where becomes F
	 * alone, and an empty filter returns where unchanged, null included.
	 */
	private String appendAccountFilter(String where) {
		if(!TextUtils.isEmpty(accountFilter)){
			if(TextUtils.isEmpty(where)){
				where = accountFilter;
			}else{
				where = where + " and (" +accountFilter +")";
			}
		}
		return where;
	}
	
	/**
	 * Writes the fields the same way readGroup fills them: sourceId as title and checksum as
	 * SOURCE_ID, with the group made visible.
	 */
	public ContentProviderOperation insertOperation(SyncRecord record){
		return ContentProviderOperation.newInsert(GROUPS_URI).withValue(Groups.TITLE, record.sourceId).withValue(Groups.SOURCE_ID,record.checksum).withValue(Groups.GROUP_VISIBLE, 1).build();
	}

	@Override
	public ContentProviderOperation deleteOperation(int cid) {
		// CALLER_IS_SYNCADAPTER=true makes the provider remove the row rather than only flag it
		// DELETED.
		final Uri groupDeleteUri = GROUPS_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		return ContentProviderOperation.newDelete(groupDeleteUri).withSelection(Groups._ID + "="+cid, null).build();
	}

	/**
	 * Full update writes title, SOURCE_ID and DIRTY; DELETED is written only when named through
	 * updateOperation.
	 */
	public ContentProviderOperation buildUpdateOperation(SyncRecord record) {
		return ContentProviderOperation.newUpdate(GROUPS_URI).withSelection(Groups._ID+"="+record.id, null).withValue(Groups.TITLE, record.sourceId).withValue(Groups.SOURCE_ID, record.checksum).withValue(Groups.DIRTY, record.count).build();
	}
	
	
	@Override
	public ContentProviderOperation updateOperation(SyncRecord group,String ...attributes) {
		if(attributes == null || attributes.length == 0 ){
			// all
			return buildUpdateOperation(group);
		}
		
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(GROUPS_URI);
		b.withSelection(Groups._ID+"="+group.id, null);
		// Each allowed name maps to one field (TITLE to sourceId, SOURCE_ID to checksum, DIRTY to
		// count, DELETED to state); any other name, null included, throws IllegalArgumentException
		// and no operation is built.
		for(String field:attributes){
			if(Groups.TITLE.equals(field)){
				b.withValue(Groups.TITLE, group.sourceId);
				continue;
			}
			if(Groups.SOURCE_ID.equals(field)){
				b.withValue(Groups.SOURCE_ID, group.checksum);
				continue;
			}
			if(Groups.DIRTY.equals(field)){
				b.withValue(Groups.DIRTY, group.count);
				continue;
			}
			if(Groups.DELETED.equals(field)){
				b.withValue(Groups.DELETED, group.state);
				continue;
			}
			throw new IllegalArgumentException("attribute "+field+" not allowed to update");
		}
		return b.build();
	}

	@Override
	public List<SyncRecord> queryByIds(String commaids) {
		List<SyncRecord> data = new ArrayList<SyncRecord>();
		// commaids goes in verbatim, so "3,7" gives "_id in ( 3,7 )"; rows with a null _id are
		// skipped.
		Cursor cursor = queryGroups(Groups._ID+" in ( "+commaids+" )",null);
		try{
			while(cursor != null && cursor.moveToNext()){
				if(!cursor.isNull(0)){
					SyncRecord record = readGroup(cursor);
					data.add(record);
				}
			}
		}finally{
			if(cursor != null) cursor.close();
		}
		return data;
	}

	@Override
	public List<SyncRecord> queryDeleted() {
		List<SyncRecord> data = new ArrayList<SyncRecord>();
		Cursor cursor = queryGroups(Groups.DELETED +"<>0", null);
		try{
			while(cursor != null && cursor.moveToNext()){
				if(!cursor.isNull(0)){
					SyncRecord record = readGroup(cursor);
					data.add(record);
				}
			}
		}finally{
			if(cursor != null) cursor.close();
		}
		return data;
	}

	@Override
	public void deleteByIds(int... cids) {
		// One provider delete per id, each as a sync adapter and limited by the account filter; no
		// ids means no deletes.
		final Uri groupDeleteUri = GROUPS_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		for(int cid:cids){
			context.getContentResolver().delete(groupDeleteUri, appendAccountFilter(Groups._ID + " = "+cid),null);
		}
	}
	
	public SyncRecord queryById(int cid){
		Cursor cursor = null;
		try{
			cursor = queryGroups(Groups._ID+"="+cid, null);
			// Only the first row is read, and a null _id is not skipped here; null is returned
			// when nothing matches.
			if(cursor != null && cursor.moveToNext()){
				return readGroup(cursor);
			}	
			return null;
		}finally{
			if(cursor != null) cursor.close();
		}
	}

	@Override
	public ContentProviderOperation purgeDeletedOperation() {
		final Uri groupDeleteUri = GROUPS_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		return ContentProviderOperation.newDelete(groupDeleteUri).withSelection(Groups.DELETED + "= 1", null).build();
	}

	@Override
	public Uri insertGroup(SyncRecord group) {
		ContentValues cv = new ContentValues();
		cv.put(Groups.TITLE, group.sourceId);
		return context.getContentResolver().insert(GROUPS_URI, cv);
	}

	@Override
	public String getSourceId(int cid) {
		return com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getSid(cid, currentUser);
	}

	@Override
	public void clearDirty(int cid) {
		com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.removeSid(cid,currentUser);
	}

	@Override
	public void setSourceId(int cid, String sid) {
		com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.setSid(cid, sid, currentUser);
	}

	
}
