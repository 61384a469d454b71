/*
 * Runs the upload side of a checksum sync over the snapshot taken from the shared
 * ContactChecksumPerformer; doWork only calls backupContacts. The overridden hooks decide what
 * goes into the upload request. Contacts in CAddCids are sent first, then contacts in SDelSids are
 * sent again as new ones, and SDiffSids are added to the contact list. The revert and local-delete
 * hooks are empty, so this step never restores or deletes anything on the device.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactIdsRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.ContactSyncRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactAddStep extends ContactSyncPerformer {

	public ContactAddStep(ProgressListener2 stepProgressListener,
			ContactChecksumPerformer checksumPerformer) {
		super(stepProgressListener, checksumPerformer);
	}

	@Override
	protected int buildTrackType() {
		// The tracked total adds up the sizes of five snapshot lists; every list except SAddSids
		// is counted.
		return snapshot.getCAddCids().size() + snapshot.getCDelSids().size() + snapshot.getCDiffSids().size()
				+ snapshot.getSDiffSids().size() + snapshot.getSDelSids().size();
	}

	@Override
	protected int countRevertItems() {
		// Zero revert items, which matches the empty revert hooks below.
		return 0;
	}

	@Override
	protected void deleteLocalContacts(List<Long> delIds) throws SyncException2{
		
	}

	@Override
	protected void doWork() throws SyncException, SyncException2, IOException {
		backupContacts();
	}

	@Override
	protected void uploadAddedCids(ContactSyncRequest requestBody, List<Integer> cAddCids) throws CancelException {
		super.uploadAddedCids(requestBody, cAddCids);
		// 将服务器端删除的联系人作为新增联系人上传
		String currentUser = AppIdentity.getHostId();
		List<Long> sdiffIds = snapshot.getSDelSids();
		List<Integer> cids = new ArrayList<Integer>();
		// Each SDel sid is mapped back to its local cid through ContactCache for the current host
		// user. The resulting cids then go through the same upload path as CAddCids.
		for (Long sid : sdiffIds) {
			cids.add(ContactCache.getCidBySid(String.valueOf(sid.toString()),currentUser));
		}
		super.uploadAddedCids(requestBody, cids);
	}
	
	@Override
	protected void addSidsWithContacts(ContactSyncRequest requestBody, List<Long> sDelIds) throws CancelException {
		super.addSidsWithContacts(requestBody, sDelIds);
		// After the base has handled the given list, the SDiffSids from the snapshot are appended
		// to the same request.
		super.addSidsWithContacts(requestBody, snapshot.getSDiffSids());
	}
	
	@Override
	protected void addRevertSidsWithPoll(ContactIdsRequest requestBody,
			List<Long> revertAddSids) throws CancelException {
		
	}

	@Override
    protected void addRevertSids(ContactIdsRequest requestBody, List<Long> revertSids) throws CancelException {
        
    }
}
