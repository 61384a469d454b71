/*
 * Runs only the revert side of a checksum sync: doWork calls revertContacts, and every upload hook
 * is empty. It works over the snapshot taken from the shared ContactChecksumPerformer. After each
 * given list, CDelSids are added to the polled revert list and CDiffSids to the plain revert list.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactIdsRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.ContactSyncRequest;

import java.io.IOException;
import java.util.List;

public class ContactUpdateStep extends ContactSyncPerformer {

    public ContactUpdateStep(ProgressListener2 stepProgressListener,
            ContactChecksumPerformer checksumPerformer) {
        super(stepProgressListener, checksumPerformer);
    }

    @Override
    protected int buildTrackType() {
        // Nothing is uploaded, so no backup items are tracked.
        return 0;
    }

    @Override
    protected int countRevertItems() {
        // The revert total counts five snapshot lists; every list except CAddCids is included.
        return snapshot.getCDiffSids().size()  + snapshot.getCDelSids().size()
                + snapshot.getSAddSids().size() + snapshot.getSDiffSids().size() + snapshot.getSDelSids().size();
    }

    @Override
    protected void uploadAddedCids(ContactSyncRequest requestBody, List<Integer> cAddCids) throws CancelException {}
    
    @Override
    protected void addSids(ContactSyncRequest requestBody, List<Long> cDiffSids) {
    }

    @Override
    protected void addSidsWithContacts(ContactSyncRequest requestBody, List<Long> cDiffSids) throws CancelException {}

    
    @Override
    protected void addRevertSidsWithPoll(ContactIdsRequest requestBody, List<Long> sdiffIds) throws SyncException {
        // The given ids go in first, and CDelSids are then added to the same polled request.
        super.addRevertSidsWithPoll(requestBody, sdiffIds);
        super.addRevertSidsWithPoll(requestBody, snapshot.getCDelSids());
    }
    
    @Override
    protected void addRevertSids(ContactIdsRequest requestBody, List<Long> sDelSids) throws SyncException {
        // The given SDel ids go in first, then CDiffSids are added to the same request.
        super.addRevertSids(requestBody, sDelSids);
        super.addRevertSids(requestBody, snapshot.getCDiffSids());
    }

    @Override
    protected void doWork() throws SyncException, SyncException2, IOException {
        revertContacts();
    }

}
