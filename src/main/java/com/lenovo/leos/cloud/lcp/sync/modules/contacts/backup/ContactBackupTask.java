/*
 * Backs up the device's contacts to the cloud, either as a full upload or as an incremental upload
 * driven by a checksum diff from the server. runSync builds one ContactSyncRequest. On the
 * incremental path it resends contacts the server reported as added or deleted, sends diffed
 * contacts as updates, and queues server deletions for contacts that have vanished locally.
 * addContact flushes every 1000 contacts through flushBatch, which sends the batch and applies the
 * reply with parseResult. The serverIdToCid map and the checksumSids list carry state between
 * these steps. Photos are handled afterwards by PhotoBackupTask, and reportProgress2 maps each
 * numbered step onto a 0–100 scale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.ContactSyncReader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.ContactSyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ContactGroupSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactBatchOps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactBackupTask extends ContactSyncTask {
	/**
	 * Server ids of contacts the diff reports as duplicates; collectLocalSids fills it.
	 */
	private final List<String> localSids = new ArrayList<String>();
	private final List<String> checksumSids = new ArrayList<String>();//云端返回数据的sid
	protected long lastVersion = -1;//本次同步云端同步点
	/**
	 * Set by isSyncEnabled when it finds a pending change; it is not reset here, so once true it
	 * stays true for this instance.
	 */
	private boolean hasChanges = false;
	/**
	 * Offset added to every band in reportProgress2, so step 2 starts at 5 rather than 0.
	 */
	private int baseProgress = 5;

	public ContactBackupTask() {
		super(SyncDataType.SyncDataCategory.CONTACT);
	}



	@Override
	protected SyncResponse runSync(SyncDiffResponse checksumBody)throws SyncException, IOException{
		// Step 5 puts request building in the 35–60 band of reportProgress2.
		setStep(5);
		ContactSyncRequest requestBody = null;


		// With no diff, every local contact is uploaded and the cached sid map is cleared first;
		// otherwise only what the diff names is sent.
		if(checksumBody == null){
			requestBody = buildLocalRequest();
		}else{
			requestBody = buildBackupRequest(checksumBody);
		}

		ContactSyncReader response = null;
		
		// Contacts already flushed in 1000-sized batches have been cleared from the request, so
		// this checks only the leftovers. When there are none, it returns null with result 0.
		if (!requestBody.hasContacts()) {
			result = 0;
		}else {
			response = sendRequest(requestBody);
		}
		return response;
	}


	@Override
	protected void parseResult(SyncResponse backupResponse) throws SyncException{
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		backupResponse.accept(new JsonResult.ResultCallback() {
			@Override
			public boolean onResult(Bundle info) {
				// Server deletions are turned into local delete operations through serverIdToCid,
				// and the contact's cached sid is dropped. Adds and updates only remove the
				// contact from contactStore.
				if ("delete".equals(info.getString("op"))) {
					countOfDel++;
					Integer cid = serverIdToCid.get(String.valueOf(info.getLong("sid")));
					if (cid != null) {
						LogUtil2.logDebug("deleteContact", "ContactBackupTask onSaveContact delete contactid:" + cid);
						ContactUtils.appendContactOps(contactStore, ops, cid);
						ContactCache.removeCachedSid(cid,getUsername());
					}
				} else if ("add".equalsIgnoreCase(info.getString("op"))) {
					countOfAdd++;
					saveContact(info);

				} else if ("update".equalsIgnoreCase(info.getString("op"))){
					countOfUpdate++;
					saveContact(info);
				}
				// Operations are applied in chunks once they exceed batchLimit, so a large reply
				// does not build one huge batch.
				if (ops.size() > batchLimit) {
					applyOperations(ops);
				}
				// Returning false stops the visit, and the check below then throws before the
				// remaining operations are applied.
				return !isCancelled();
			}

			private void saveContact(Bundle info) {
				RawContact rawContact = new RawContact(info.getInt("cid"),Long.valueOf(info.getLong("sid")));
				contactStore.removeContact(rawContact);
			}
		});
		if (isCancelled()) {
			throw new CancelException();
		}
		applyOperations(ops);
	}

	private ContactSyncReader sendRequest(ContactSyncRequest requestBody)throws SyncException, IOException {
        ContactSyncReader response = null;
		if (isCancelled()) {
			throw new CancelException();
		}
		// Batches can call this several times; the step is set and fake progress started only on
		// the first call.
		if (!reachedStep(6)){
			setStep(6);
			startFakeProgress();
		}
		final String requestUrl = "v4/" + "contactbackup.action";
		HttpRequest2 roller = buildRoller(requestUrl);
		String json = postData(roller, requestBody.toBytes(), true);
		try {
			// An unparsable reply sets result to -2 and returns null, which flushBatch and the
			// caller treat as nothing to apply.
			response = new ContactSyncReader(json);
		} catch (JSONException e) {
			e.printStackTrace();
			result = -2;
		}
		stopFakeProgress();
       return response;
	}
	
	private ContactSyncRequest buildBackupRequest(SyncDiffResponse checksumBody)throws CancelException {
		final String deviceId = AppIdentity.getHostName();
		final ContactSyncRequest requestBody = new ContactSyncRequest(deviceId);
		// The order matters: addChecksumIds and addDeletedIds fill checksumSids and serverIdToCid,
		// which deleteRemovedContacts reads to decide what to delete on the server.
		addChecksumIds(requestBody, checksumBody);
		collectLocalSids(checksumBody);
		reportProgress2(0.8f);
		addDeletedIds(requestBody, checksumBody);
		reportProgress2(0.9f);
		deleteRemovedContacts(requestBody);
		return requestBody;
	}
	
	
	private ContactSyncRequest buildLocalRequest() throws CancelException {
		final String deviceId = AppIdentity.getHostName();
		// A full upload rebuilds the sid mapping from scratch, so the cached cid-to-sid pairs are
		// discarded first.
		ContactCache.clearCachedSids(username);
		final ContactSyncRequest requestBody = new ContactSyncRequest(deviceId);
		sendAllContacts(requestBody);
		return requestBody;
	}
	
	private void sendAllContacts(final ContactSyncRequest requestBody) {
		contactStore.visitRecordLists(new ContactDataOperator.ContactRecordListVisitor() {
			@Override
			public boolean visit(RawContact contact, List<ContactData> fs, int index, int count) {
				boolean doNext = true;
				// Deleted rows and contacts with no data rows are skipped, but the scan still
				// stops on cancel.
				if (contact.deleted != 1 && (fs != null && fs.size() != 0)){
					doNext = addContact(requestBody, contact, fs, index, count);
				} else if (isCancelled()){
					doNext = false;
				}
				return doNext;
			}
			
		});
	}
	
	private void addChecksumIds(final ContactSyncRequest requestBody,SyncDiffResponse checksumBody)throws CancelException {
		final StringBuilder builder = new StringBuilder();
		// Seeded with -1 so the comma-joined list is never empty. For example, cids 12 and 40 give
		// "-1,12,40", so the length check below always passes.
		builder.append("-1");
		checksumBody.visitContactCidAdds(new JsonResult.ResultCallback() {
			@Override
			public boolean onResult(Bundle info) {
				int contactCid = info.getInt("cid");
				builder.append(',').append(contactCid);
				return true;
			}
		});
		
		// Contacts the server deleted but that still exist locally, found through serverIdToCid,
		// are resent as new contacts.
		checksumBody.visitContactSidDeletes(new JsonResult.ResultCallback() {
			@Override
			public boolean onResult(Bundle info) {
				String contactSid = info.getString("sid");
				Integer cid = serverIdToCid.get(contactSid);
				if(cid != null){
					builder.append(',').append(serverIdToCid.get(contactSid));
				}
				return true;
			}
		});
		if(builder.length()>0){
			sendContactsByIds(requestBody, builder.toString());
		}
		if (isCancelled()) {
			throw new CancelException();
		}
	}
	
	private void sendContactsByIds(final ContactSyncRequest requestBody,String ids) throws CancelException {
		contactStore.scanRecordLists(new ContactDataOperator.ContactRecordListVisitor() {
			@Override
			public boolean visit(RawContact contact, List<ContactData> fs, int index, int count) {
				// Each matched contact goes through addContact, so it counts toward progress and
				// the 1000-contact flush.
				return addContact(requestBody, contact, fs, index, count);
			}
			
		} ,ids);
		if(isCancelled()){
			throw new CancelException();
		}
	}
	
	private boolean addContact(final ContactSyncRequest requestBody,RawContact rawContact,List<ContactData> fs ,int index,int count) {
		try{
		    List<ContactField> contactFieldList = new ArrayList<ContactField>();
			List<Long> groupIds = new ArrayList<Long>();
			// Group memberships become server group ids, photos are left for PhotoBackupTask, and
			// fields ContactField cannot map are only logged.
			for (ContactData field : fs) {
				final ContactField contactField = ContactField.fromData(field);
				if (contactField != null) {
					if ("GROUP".equals(contactField.mimeType)) {
						addGroupId(groupIds, contactField);
						continue;
					} else if("IMAGE".equals(contactField.mimeType)) {
						// 不备份联系人的头像作为普通字段
						// 改为最后单独备份
					} else {
						contactFieldList.add(contactField);
					}
				} else {
					Log.d("ContactBackupTask", "Unknown client field:" + field);
				}
			}
			// Maps the position into the first 75% of the current step. Index 499 of 1000 gives
			// 0.375, which in step 5 reports 5 + 30 + (int)(25 × 0.375) = 44.
			reportProgress2((index + 1f) / count * 0.75f);
			requestBody.addContact(rawContact.id, rawContact.starred!=0, contactFieldList, groupIds);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Short-circuits: when cancelled, no batch is flushed and the scan stops.
		return !isCancelled() && flushBatch(requestBody);
	}
	
	private void addGroupId(List<Long> groupIds, final ContactField contactField) {
		// Only numeric values are looked up as local group ids, and groups without a server source
		// id are left out.
		String  groupId = contactField.value.toString();
		if(TextUtils.isDigitsOnly(groupId)){
			int gcid=Integer.valueOf(groupId);
			String gsid = contactDao.getSourceId(gcid);
			if(gsid != null){
				groupIds.add(Long.valueOf(gsid));
			}
		}
	}
	
	/**
	 * Each time the count reaches a multiple of 1000 (1000, 2000, ...), the batch is sent, the
	 * reply applied and the request cleared. Fewer than 1000 leftovers go out from
	 * runSync. On failure it sets result to 1 if cancelled, otherwise 699, and returns
	 * false to stop the scan.
	 */
	private boolean flushBatch(ContactSyncRequest requestBody){
		// This local variable shadows the task's result field, which is written through
		// this.result.
		boolean result = true;
		try{
			int len = requestBody.getContactCount();
			// A count of 1000 or 2000 flushes; 1001 does not. Clearing after the flush restarts
			// the count at zero.
			if (len > 0 && len % 1000 == 0) {
                ContactSyncReader response = sendRequest(requestBody);
                if (response != null) {
                    parseResult(response);
                }
				requestBody.clearContacts();
			}
		}catch(CancelException e){
			e.printStackTrace();
			this.result = 1;
			result=false;
		}catch(Exception e){
			e.printStackTrace();
			if(isCancelled()){
				this.result = 1;
			}else{
				this.result = 699;
			}
			result=false;
		}
		return result;
	}
	
	private void collectLocalSids(SyncDiffResponse checksumBody) throws CancelException {
		checksumBody.visitContactDuplicates(new JsonResult.ResultCallback() {
			@Override
			public boolean onResult(Bundle info) {
				// Duplicates are removed from contactStore and their sids recorded in both lists,
				// so deleteRemovedContacts will not request their deletion.
				RawContact c = new RawContact(info.getInt("cid"),info.getString("sid"));
				contactStore.removeContact(c);
				localSids.add(info.getString("sid"));
				checksumSids.add(info.getString("sid"));
				return !isCancelled();
			}
			
		});
		if(isCancelled()){
			throw new CancelException();
		}
	}
	
	private void addDeletedIds(final ContactSyncRequest requestBody, SyncDiffResponse checksumBody)throws CancelException {
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumBody.visitContactDiffs(new JsonResult.ResultCallback() {
			@Override
			public boolean onResult(Bundle info) {
				// Every diffed sid goes into checksumSids, even one with no local cid, which
				// protects it from deletion later.
				String contactSid = info.getString("sid");
				Integer cid = serverIdToCid.get(contactSid);
				if(cid != null){
					builder.append(',').append(serverIdToCid.get(contactSid));
				}
				checksumSids.add(info.getString("sid"));
				return !isCancelled();
			}
		});
		if(builder.length()>0){
			// Uses the same "-1"-seeded list as addChecksumIds, so this call always happens.
			sendContactsWithGroups(requestBody, builder.toString());
		}
		if (isCancelled()) {
			throw new CancelException();
		}
	}
	
	private void sendContactsWithGroups(final ContactSyncRequest requestBody,String ids)throws CancelException {
		contactStore.scanRecordLists(new ContactDataOperator.ContactRecordListVisitor() {
			@Override
			public boolean visit(RawContact contact, List<ContactData> fs,
								 int index, int count) {
				boolean doNext = true;
				List<ContactField> contactFieldList = new ArrayList<ContactField>();
				List<Long> groupIds = new ArrayList<Long>();
				for (ContactData field : fs) {
					final ContactField contactField = ContactField.fromData(field);
					if (contactField != null) {
						if ("GROUP".equals(contactField.mimeType)) {
							addGroupIdFromData(groupIds, field, contactField);
							continue;
						}else if("IMAGE".equals(contactField.mimeType)) {
							// 不备份联系人的头像作为普通字段
							// 改为最后单独备份
						} else {
							contactFieldList.add(contactField);
						}
					} else {
						Log.d("ContactBackupTask", "Unknown client field:" + field);
					}
				}
				// Unlike addContact, this sends the contact as an update carrying its source id,
				// with no progress report or 1000-contact flush.
				requestBody.updateContact(contact.id, contact.starred!=0, contactFieldList, groupIds,contact.sourceId);
				if (isCancelled()) {
					doNext = false;
				}
				return doNext;
			}

			private void addGroupIdFromData(List<Long> groupIds,
											ContactData field, final ContactField contactField) {
				String groupId = contactField.value.toString();
				if(TextUtils.isDigitsOnly(groupId)){
					int gcid = Integer.valueOf(groupId);
					String gsid = contactDao.getSourceId(gcid);
					if(gsid != null){
						groupIds.add(Long.valueOf(gsid));
					}
				}
			}
		},ids);
		if(isCancelled()){
			throw new CancelException();
		}
	}
	
	private void deleteRemovedContacts(ContactSyncRequest requestBody)throws CancelException {
		Map<Integer, String> cid2sidMap = ContactCache.getSidMap(getUsername()).forwardMap();
		// 当本地联系人id和sid的对应关系为空时,不需要进行delete操作
		
		if(cid2sidMap != null && cid2sidMap.size() > 0){
			// Works on a copy, so the cached map is not changed. Each non-deleted local contact
			// removes its entry, leaving only cached contacts that no longer exist locally.
			final Map<Integer, String> tmpcid2sidMap = new HashMap<Integer, String>(cid2sidMap);
			contactStore.visitRecordsQuery(new ContactDataOperator.ContactRecordVisitor() {
				@Override
				public boolean visit(RawContact contact,int index, int count) {
					String sid = tmpcid2sidMap.get(contact.id);
					if(!TextUtils.isEmpty(sid)){
						tmpcid2sidMap.remove(contact.id);
					}
					return !isCancelled();
				}
			}, "deleted=0",null);
			if(isCancelled()){
				throw new CancelException();
			}
			if(tmpcid2sidMap.size()>0){
				// Both lists come from the same unmodified HashMap, whose keySet and values
				// iterate in the same order, so the same location pairs each sid with its cid.
				final List<String> deletedSids = new ArrayList<String>(tmpcid2sidMap.values());
				final List<Integer> deletedCids = new ArrayList<Integer>(tmpcid2sidMap.keySet());
				final List<String> existSids = new ArrayList<String>(serverIdToCid.keySet());
				int location = 0;
				for (String sid : deletedSids) {
					// For example, cache {3:"100", 7:"200"} with only contact 3 left locally
					// leaves "200". If no diff or server reply names it, it is queued for server
					// deletion and recorded in serverIdToCid so parseResult can find cid 7.
					// Otherwise only its cached entry is dropped.
					if (!checksumSids.contains(sid) && !existSids.contains(sid)) {
						serverIdToCid.put(sid, deletedCids.get(location));
						requestBody.deleteContact(Long.valueOf(sid));
					} else {
						ContactCache.removeCachedSid(deletedCids.get(location).intValue(), getUsername());
					}
					location++;
				}		
			}
		}
	}
	
	@Override
	protected boolean isContactSyncEnabled() {
		// if cloud count is 0, don't need to sync to cloud
		boolean contactSyncEnabled = true;
		String cloudContactNumber = getCloudCount();
		// Sync is turned off only for a digit-only count of 0 or less. An empty or non-numeric
		// count keeps it on.
		if(!TextUtils.isEmpty(cloudContactNumber)) {
			if (TextUtils.isDigitsOnly(cloudContactNumber)) {
				int count = Integer.parseInt(cloudContactNumber);
				if(count<=0){
					contactSyncEnabled = false;
				}
			}
		}
		return contactSyncEnabled;
	}
	/**
	 * 是否有联系人和群组的同步(包含新增,修改和删除)
	 */
	@Override
	protected boolean isSyncEnabled() {
		contactStore.visitRecordsQuery(new ContactDataOperator.ContactRecordVisitor() {
			@Override
			public boolean visit(RawContact contact, int index, int count) {
				boolean doNext = true;
				// The scan stops at the first contact that is not deleted, or that is deleted but
				// still has a server source id.
				if(contact.deleted != 1 || (contact.deleted == 1 && !TextUtils.isEmpty(contact.sourceId))){
					hasChanges = true;
					doNext = false;
				}
				return doNext;
			}
		}, null,null);
		
		boolean contactSyncEnabled = true;
		// With no such contact, sync runs only if cached sids exist, since those may need server
		// deletions. If there are none, result is set to 110.
		if(!hasChanges){
			contactSyncEnabled = ContactCache.hasSids(getUsername());
			if(!contactSyncEnabled){
				result = 110;
			}
		}
		return contactSyncEnabled;
	}

	@Override
	protected ChecksumTask createChecksumTask() {
		// Photos are uploaded by PhotoBackupTask as the checksum phase that follows the contact
		// backup.
		return new PhotoBackupTask();
	}
	
	@Override
	protected ContactGroupSyncTask createGroupTask() {
		return new GroupBackupTask();
	}
	
	@Override
	protected void syncGroupMembership() {
		lastVersion = getCloudVersion();
		// The cloud version is stored as the last sync point only when it is positive.
		if (lastVersion > 0) {
			ContactBatchOps.setLastSyncVersion(context, lastVersion);
		}
		
	}
	
	@Override
	protected void reportProgress2(float ratio) {
		// Each step owns a band of the 0–100 scale: 2 → 5–10, 3 → 10–25, 4 → 25–35, 5 → 35–60, 6 →
		// 60–80, 7 → 80–100. The ratio scales within the band and is truncated to an int; unknown
		// steps report nothing.
		switch (getStep()) {
		case 1:
			reportProgress(0f);
			break;
		case 2:
			reportProgress(baseProgress + (int) (5 * ratio));
			break;
		case 3:
			reportProgress(baseProgress + 5 + (int) (15 * ratio));
			break;
		case 4:
			reportProgress(baseProgress + 20 + (int) (10 * ratio));
			break;
		case 5:
			reportProgress(baseProgress + 30 + (int) (25 * ratio));
			break;
		case 6:
			reportProgress(baseProgress + 55 + (int) (20 * ratio));
			break;
		case 7:
			reportProgress(baseProgress + 75 + (int) (20 * ratio));
			break;
		case Integer.MAX_VALUE:
			reportProgress(100f);
			break;
		default:
			break;
		}
	}

	@Override
	protected int getGroupProgressStep() {
		// These step numbers select the bands used in reportProgress2.
		return 2;
	}

	@Override
	protected int getChecksumProgressStep() {
		return 7;
	}

	@Override
	protected int getChecksumRequestStep() {
		return 3;
	}

	@Override
	protected int getSyncRequestStep() {
		return 4;
	}
}
