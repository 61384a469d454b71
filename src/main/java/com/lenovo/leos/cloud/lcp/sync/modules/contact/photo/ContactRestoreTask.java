/*
 * Restores the cloud copy of the contact list onto the device. It reuses the base contact-sync
 * task for the checksum and group steps and supplies its own request, apply and progress logic.
 * buildRequestBody walks the checksum diff: it links duplicates to their server ids, collects diff
 * and added server ids into a ContactIdsRequest, and deletes local contacts the server no longer
 * has. runSync posts the remaining ids to the revert endpoint, and parseResult turns each returned
 * contact into ContentProviderOperations that are flushed in batches; added ids are also sent
 * early in chunks of 1000. groupIdMap, deletedCids and groupAddInfos are filled by earlier steps
 * and read by later ones.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.photo;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType.SyncDataKind;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult.ResultCallback;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.GroupDataOperator.GroupVisitor;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactIdsRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ContactGroupSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactBatchOps;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactRestoreTask extends ContactSyncTask {
	/**
	 * Maps a local group's checksum to its group id. buildGroupIndex fills it, and
	 * resolveGroupFields reads it to turn group keys in restored contacts into local ids.
	 */
	private Map<String, Integer> groupIdMap = new HashMap<String, Integer>();
	/**
	 * Local contact ids deleted in restoreServerDeleted. A checksum match on one of these ids is
	 * treated as a new contact rather than an update.
	 */
	private List<Integer> deletedCids = new ArrayList<Integer>();
	/**
	 * Pairs of {position in the pending ops list, server id}, one for each inserted contact.
	 * flushBatch reads them to learn the new raw contact ids, and the positions are only valid for
	 * the batch they were recorded in.
	 */
	private List<Long[]> groupAddInfos = new ArrayList<Long[]>();
	/**
	 * Sum of the diff and added server id counts, used as the denominator for restore progress in
	 * parseResult.
	 */
	private int checksumTotal = 0;
	private int processedCount = 0;
	/**
	 * Offset added to every step's progress slice in reportProgress2.
	 */
	private int baseProgress = 5;

	public ContactRestoreTask() {
		super(SyncDataKind.CONTACT);
	}

	@Override
	protected boolean isContactSyncEnabled() {
		return true;
	}

	@Override
	protected boolean isSyncEnabled() {
		return true;
	}

	@Override
	protected ChecksumTask createChecksumTask() {
		return new ContactPhotoSyncer();
	}

	@Override
	protected ContactGroupSyncTask createGroupTask() {
		return new ContactRevertTask();
	}

	/**
	 * Builds the id request from the checksum diff and posts it. When no ids remain to send,
	 * result is set to 0 and null is returned instead of a response.
	 */
	@Override
	protected SyncResponse runSync(final SyncDiffResponse checksumResponse) throws SyncException, IOException {
		// Here a true isCancelled() means the run stops, and every later check in this class follows
		// that rule.
		if (isCancelled()) {
			throw new CancelException();
		}

		setStep(5);
		ContactIdsRequest requestBody = buildRequestBody(checksumResponse);

		ContactRestoreResponse response = null;
		if (!requestBody.hasContacts()) {
			result = 0;
		} else {
			response = requestRestore(requestBody);
		}

		return response;
	}

	/**
	 * Operation names carried in each restored contact's accountType, compared without regard to
	 * case.
	 */
	private static final String OP_ADD = "add";
	private static final String OP_UPDATE = "update";
	private static final String OP_DELETE = "delete";

	/**
	 * Sets step 7 once and indexes local groups, then visits each returned contact: its group
	 * fields are resolved, its operations appended and progress reported. The batch is flushed
	 * whenever it exceeds batchLimit, and returning false stops the visit on cancel. The final
	 * flush happens only after the cancel check.
	 */
	@Override
	protected void parseResult(SyncResponse response) throws SyncException {
		if (!reachedStep(7)) {
			setStep(7);
		}

		buildGroupIndex();
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		response.accept(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				ContactDetail c1 = (ContactDetail) content.get("ct");
				resolveGroupFields(c1);
				buildContactRestoreOperations(ops, c1);
				processedCount ++;
				// With checksumTotal 200 and 50 contacts processed, 0.25 is passed, which step 7
				// maps to 5 + 35 + 10 = 50.
				reportProgress2(processedCount / (checksumTotal * 1.0f));
				if (ops.size() > batchLimit) {
					flushBatch(ops);
				}
				return !isCancelled();
			}
		});

		if (isCancelled()) {
			throw new CancelException();
		}

		flushBatch(ops);
	}

	/**
	 * Records the cloud version as the last synced version only when it is positive, so a zero
	 * version leaves the stored value as it was.
	 */
	@Override
	protected void syncGroupMembership() {
		Long version = getCloudVersion();
		if (version > 0) {
			ContactBatchOps.setLastSyncVersion(context, version);
		}
	}

	/**
	 * Only groups with state 0 and a non-empty checksum are indexed. A later group with the same
	 * checksum overwrites the earlier id.
	 */
	private void buildGroupIndex() {
		contactDao.visitGroups(new GroupVisitor() {
			@Override
			public boolean visit(SyncRecord dbContactDetail, int index, int scanSize) {
				if (dbContactDetail.state == 0 && !TextUtils.isEmpty(dbContactDetail.checksum)) {
					groupIdMap.put(dbContactDetail.checksum, dbContactDetail.id);
				}
				return true;// continue
			}
		});
	}

	/**
	 * The server id is read from accountName and the operation from accountType. For add or
	 * update, a local contact with the same server id is updated. Otherwise a contact with the
	 * same checksum key is updated, unless its id is missing, non-positive or was just deleted, in
	 * which case a new contact is inserted. A delete acts only when the server id maps to a local
	 * contact, and unknown operations are ignored.
	 */
	private void buildContactRestoreOperations(List<ContentProviderOperation> ops, ContactDetail c1) {
		String sid = c1.accountName;
		if (OP_ADD.equalsIgnoreCase(c1.accountType) || OP_UPDATE.equalsIgnoreCase(c1.accountType)) {
			Integer cid = serverIdToCid.get(sid);//identical server id
			if (cid != null) {
				countOfUpdate++;
				restoreExistingContact(ops, c1, cid);
			} else {
				String key = checksumCalculator.buildChecksumKey(c1.fields);
				cid = checksumCalculator.findContactIdByCore(key);//identical key
				if (cid == null || cid <= 0 || deletedCids.contains(cid)) {
					countOfAdd++;
					restoreAddContact(ops, c1, sid);
				} else {//same key + new id
					countOfUpdate++;
					restoreExistingContact(ops, c1, cid);
				}
			}
		} else if (OP_DELETE.equalsIgnoreCase(c1.accountType)) {
			Integer cid = serverIdToCid.get(sid);
			if (cid != null) {
				countOfDel ++;
				c1.rawContactId = cid;
				LogUtil2.logDebug("deleteContact","ContactRestoreTask buildContactRestoreOperations delete contactid:" + c1.rawContactId);
				ContactUtils.appendContactOps(contactStore, ops, c1.rawContactId);
				ContactCache.removeCachedSid(c1.rawContactId, getUsername());
			}
		}
	}

	private void restoreAddContact(List<ContentProviderOperation> ops, ContactDetail c1, String sid) {
		// remove a local contact that already uses this sid
		int cid = contactStore.countWhere(c1.accountName);
		if (cid > 0) {
			LogUtil2.logDebug("deleteContact","ContactRestoreTask restoreAddContact delete contactid:" + cid);
			ContactUtils.appendContactOps(contactStore, ops, cid);
			ContactCache.removeCachedSid(cid, getUsername());
		}
		// insert
		Long[] idx2sid = new Long[] { (long) ops.size(), Long.parseLong(sid) };//The first ref means ops id
		groupAddInfos.add(idx2sid);//which will be used in flushBatch func
		contactStore.addRawContactOps(ops, c1);
	}

	/**
	 * Points the detail at the matched local id and calls applyBatchSilently with the ops and id.
	 * It then queues the data update and an update of the starred column, taken from the detail's
	 * version, and passes the id with its server id to removeContact.
	 */
	private void restoreExistingContact(List<ContentProviderOperation> ops, ContactDetail c1, Integer cid) {
		c1.rawContactId = cid;
		contactStore.applyBatchSilently(ops, c1.rawContactId);
		contactStore.updateDataOps(ops, c1);

		RawContact rawcontact = new RawContact();
		rawcontact.id = c1.rawContactId;
		rawcontact.starred = c1.version;
		rawcontact.sourceId = c1.accountName;
		ops.add(contactStore.updateOperation(rawcontact, "starred"));
		contactStore.removeContact(rawcontact);
	}

	/**
	 * Applies the batch, then for each recorded insert reads the new raw contact id from path
	 * segment 1 of the matching result URI and pairs it with its server id. When applyOperations
	 * returns null, no pairing is saved. A failure while reading results is printed and dropped,
	 * and groupAddInfos is cleared in finally so old positions never carry into the next batch.
	 */
	private void flushBatch(List<ContentProviderOperation> ops) {
		ContentProviderResult[] mContentProviderResults = applyOperations(ops);
		try {
			if (mContentProviderResults != null) {
				for (Long[] idx2sid:groupAddInfos) {
					Long opPosition = idx2sid[0];
					Long gsid = idx2sid[1];
					if (opPosition == null || gsid == null) {
						continue;
					}
					Integer gcid = Integer.valueOf(mContentProviderResults[opPosition.intValue()].uri.getPathSegments().get(1));
					RawContact rawcontact = new RawContact(gcid, String.valueOf(gsid));
					//Save the cid<->sid mapping.
					contactStore.removeContact(rawcontact);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			groupAddInfos.clear();
		}
	}

	/**
	 * Replaces each GROUP field's value, a group checksum, with the local group id from
	 * groupIdMap, and drops fields with no matching group. Removal runs in a second loop because
	 * calling fields.remove while iterating fields would throw ConcurrentModificationException.
	 */
	private void resolveGroupFields(ContactDetail c) {
		List<ContactField> fields = c.fields;
		List<ContactField> removedFileds = new ArrayList<ContactField>();
		for (Iterator<ContactField> iterator = fields.iterator(); iterator.hasNext();) {
			ContactField f = iterator.next();
			if ("GROUP".equalsIgnoreCase(f.mimeType)) {
				f.value = groupIdMap.get(f.value);
				if (f.value == null || TextUtils.isEmpty(f.value.toString())) {
					removedFileds.add(f);
				}
			}
		}
		for (Iterator<ContactField> iterator = removedFileds.iterator(); iterator.hasNext();) {
			ContactField rf = iterator.next();
			fields.remove(rf);
		}
	}

	/**
	 * Enters step 6 and starts the fake progress only the first time, so later chunk requests keep
	 * the later step. A response that is not valid JSON stops the fake progress and is rethrown as
	 * IOException.
	 */
	private ContactRestoreResponse requestRestore(ContactIdsRequest requestBody) throws SyncException, IOException {
		if (isCancelled()) {
			throw new CancelException();
		}

		if (!reachedStep(6)) {
			setStep(6);
			startFakeProgress();
		}
		HttpRequest2 roller = buildRoller("v4/revert.action");
		String json = postData(roller, requestBody.toBytes(), true);

		ContactRestoreResponse restoreResonse = null;
		try {
			restoreResonse = new ContactRestoreResponse(json);
		} catch (JSONException exception) {
			exception.printStackTrace();
			stopFakeProgress();
			throw new IOException(exception.toString());
		}
		stopFakeProgress();
		return restoreResonse;
	}

	/**
	 * Order matters here. Duplicates are linked first, then diff ids are added and server-side
	 * deletes are applied locally, which fills deletedCids for parseResult. Added ids are
	 * collected last and may send full chunks along the way. At step 5 the three progress calls
	 * report 26, 27 and 29.
	 */
	private ContactIdsRequest buildRequestBody(SyncDiffResponse checksumBody) throws CancelException {
		String deviceId = AppIdentity.getHostName();
		ContactIdsRequest requestBody = new ContactIdsRequest(deviceId);
		checksumTotal = checksumBody.getContactDiffSize() + checksumBody.getContactSidAddSize();
		collectExistingContacts(checksumBody);
		reportProgress2(0.2F);
		collectSids(requestBody, checksumBody);
		reportProgress2(0.4F);
		restoreServerDeleted(checksumBody);
		reportProgress2(0.8F);
		collectAddedContacts(requestBody, checksumBody);
		return requestBody;
	}

	/**
	 * Passes each duplicate's local cid and server sid to removeContact, the same call flushBatch
	 * uses to save a cid and sid pairing, so the contact is not requested from the server.
	 */
	private void collectExistingContacts(SyncDiffResponse checksumBody) throws CancelException {
		checksumBody.visitContactDuplicates(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				RawContact contact = new RawContact();
				contact.id = content.getInt("cid");
				contact.sourceId = content.getString("sid");
				contactStore.removeContact(contact);
				return !isCancelled();
			}
		});

		if (isCancelled()) {
			throw new CancelException();
		}
	}

	/**
	 * Adds every server id whose contact differs from the local copy to the request.
	 */
	private void collectSids(final ContactIdsRequest requestBody, SyncDiffResponse checksumBody) throws CancelException {
		checksumBody.visitContactDiffs(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				requestBody.addContactId(content.getString("sid"));
				return !isCancelled();
			}
		});
		if (isCancelled()) {
			throw new CancelException();
		}
	}

	/**
	 * Deletes local contacts whose server ids are gone from the cloud and skips ids with no local
	 * mapping. Operations are applied whenever more than batchLimit are queued, and the rest are
	 * applied after the visit.
	 */
	private void restoreServerDeleted(SyncDiffResponse checksumBody) throws CancelException {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		checksumBody.visitContactSidDeletes(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				String sid = content.getString("sid");
				Integer cid = serverIdToCid.get(sid);
				if (cid != null) {
					countOfDel++;
					LogUtil2.logDebug("deleteContact","ContactRestoreTask buildRestoreServerDeleted delete contactid:" + cid);
					ContactUtils.appendContactOps(contactStore, ops, cid);
					ContactCache.removeCachedSid(cid, getUsername());
					deletedCids.add(cid);
				}
				if (ops.size() > batchLimit) {
					applyOperations(ops);
				}
				return !isCancelled();
			}
		});
		if (isCancelled()) {
			throw new CancelException();
		}

		applyOperations(ops);
	}

	/**
	 * Adds each newly added server id, and stops the visit on cancel or when a chunk send fails.
	 * After a failed send without cancel, no exception is thrown here.
	 */
	private void collectAddedContacts(final ContactIdsRequest requestBody, SyncDiffResponse checksumBody) throws CancelException {
		checksumBody.visitContactSidAdds(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				requestBody.addContactId(content.getString("sid"));
				return !isCancelled() && sendBatchIfFull(requestBody);
			}
		});

		if (isCancelled()) {
			throw new CancelException();
		}
	}

	/**
	 * Returns false to stop the visit after a failure, setting result to 1 for a cancel and 699
	 * for anything else. Because parseResult runs here while buildRequestBody is still collecting,
	 * step 7 can be reached before runSync posts the leftover ids.
	 */
	private boolean sendBatchIfFull(ContactIdsRequest requestBody) {
		try {
			int len = requestBody.getContactCount();
			// The request is sent and applied at every 1000 ids and then cleared. Fewer than 1000
			// leftover ids go through runSync.
			if (len > 0 && len %1000 == 0) {
				ContactRestoreResponse response = this.requestRestore(requestBody);
				if (response != null) {
					this.parseResult(response);
				}
				requestBody.clearContacts();
			}
		} catch (CancelException exception) {
			exception.printStackTrace();
			result = 1;
			return false;
		} catch (Exception exception) {
			exception.printStackTrace();
			if (isCancelled()) {
				result = 1;
			} else {
				result = 699;
			}
			return false;
		}

		return true;
	}

	// Each step owns a fixed slice of the overall progress, offset by baseProgress.
	@Override
	protected void reportProgress2(float progress) {

		// Step 2 covers 5 to 10, step 3 covers 10 to 20, step 4 covers 20 to 25, step 5 covers 25
		// to 30, step 6 covers 30 to 40, step 7 covers 40 to 80 and step 8 covers 80 to 100. For
		// example, step 6 at 0.5 reports 5 + 25 + 5 = 35. Step 1 reports 0, Integer.MAX_VALUE
		// reports 100, and any other step reports nothing.
		switch (getStep()) {
		case 1:
			reportProgress(0);
			break;
		case 2:
			reportProgress(baseProgress + (int)(5 * progress));
			break;
		case 3:
			reportProgress(baseProgress + 5 + (int)(10 * progress));
			break;
		case 4:
			reportProgress(baseProgress + 15 + (int)(5 * progress));
			break;
		case 5:
			reportProgress(baseProgress + 20 + (int)(5 * progress));
			break;
		case 6:
			reportProgress(baseProgress + 25 + (int)(10 * progress));
			break;
		case 7:
			reportProgress(baseProgress + 35 + (int)(40 * progress));
			break;
		case 8:
			reportProgress(baseProgress + 75 + (int)(20 * progress));
			break;
		case Integer.MAX_VALUE:
			reportProgress(100);
			break;
		default:
			break;
		}
	
	}

	/**
	 * The step overrides below place the base task's group, checksum progress, checksum request
	 * and sync request phases into the slices of reportProgress2.
	 */
	@Override
	protected int getGroupProgressStep() {
		return 2;
	}

	@Override
	protected int getChecksumProgressStep() {
		return 8;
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
