/*
 * Runs the revert side of a checksum sync over the snapshot taken from the shared
 * ContactChecksumPerformer. Contacts in CAddCids are deleted from the device in batches before the
 * base delete handles the given sids. The revert hooks ignore their list argument and add snapshot
 * lists instead: SAdd and CDiff sids go into the plain revert list, and SDiff and CDel sids go
 * into the polled revert list. All upload hooks are empty, so nothing is sent up.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactIdsRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.ContactSyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactDeleteStep extends ContactSyncPerformer {

    public ContactDeleteStep(ProgressListener2 stepProgressListener,
            ContactChecksumPerformer checksumPerformer) {
        super(stepProgressListener, checksumPerformer);
    }

    @Override
    protected int countRevertItems() {
        // The revert total counts every entry in all six snapshot lists.
        return snapshot.getSDiffSids().size() + snapshot.getSDelSids().size()
                + snapshot.getSAddSids().size() + snapshot.getCDiffSids().size() + snapshot.getCDelSids().size()
                + snapshot.getCAddCids().size();
    }

    @Override
    protected void addRevertSids(ContactIdsRequest requestBody, List<Long> sDiffIds) throws SyncException {
        // The sDiffIds argument is not used; only the snapshot lists are added.
        super.addRevertSids(requestBody, snapshot.getSAddSids());
        super.addRevertSids(requestBody, snapshot.getCDiffSids());
    }
    @Override
    protected void addRevertSidsWithPoll(ContactIdsRequest requestBody,
            List<Long> listPollSid) throws SyncException  {
        // The listPollSid argument is not used; only the snapshot lists are added.
        super.addRevertSidsWithPoll(requestBody, snapshot.getSDiffSids());
        super.addRevertSidsWithPoll(requestBody, snapshot.getCDelSids());
    }
    /**
     * 删除本地联系人
     */
    @Override
    protected void deleteLocalContacts(List<Long> sDelIds) throws SyncException2{
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
       	List<Integer> listCidDiff = snapshot.getCAddCids();
       	
   		for(Integer cId :listCidDiff){
			// Progress advances for every entry, including null or non-positive cids, which are
			// skipped without a delete.
			processedCount++ ;
			updateProgress(1.0f * processedCount / this.totalRevertSteps);
			if (cId != null && cId.intValue() > 0) {
	        	localDeleteCount++;
	        	LogUtil2.logDebug("deleteContact", "ContactSyncCloudPerformer buildSDelete delete contactid:" + cId);
	        	ContactUtils.appendContactOps(contactReader, ops, cId.intValue());
	            deletedCids.add(cId);
	        }
			// The batch is executed once it holds more than 100 operations.
			if( ops.size() > 100 ){
	    		executeOps(ops);
	    	}
		}
   		// Executes any partial batch that remains after the loop.
   		if( ops.size() > 0 ){
    		executeOps(ops);
    	}
   		
   		// The base deletes the sids it is given only after the CAdd deletions have been executed.
   		super.deleteLocalContacts(sDelIds);
    }

	@Override
	protected void addSids(ContactSyncRequest requestBody,
			List<Long> sidUpdate) {
		//不需要更新
		
	}

	@Override
	protected void uploadAddedCids(ContactSyncRequest requestBody,
			List<Integer> cids) throws CancelException {
		//不需要更新
		
	}

	@Override
	protected void addSidsWithContacts(ContactSyncRequest requestBody,
			List<Long> listSid) throws CancelException {
		//不需要更新
		
	}

}
