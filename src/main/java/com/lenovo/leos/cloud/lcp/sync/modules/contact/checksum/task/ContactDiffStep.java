/*
 * Runs the upload side of a checksum sync over the snapshot taken from the shared
 * ContactChecksumPerformer. After the base has handled each list it is given, SAddSids are
 * appended to the plain sid list, and SDiffSids followed by SDelSids are appended to the list sent
 * with contact data. The revert and local-delete hooks are empty, so this step neither restores
 * nor removes anything on the device.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactIdsRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.ContactSyncRequest;

import java.util.List;

public class ContactDiffStep extends ContactSyncPerformer {

    public ContactDiffStep(ProgressListener2 stepProgressListener,
            ContactChecksumPerformer checksumPerformer) {
        super(stepProgressListener, checksumPerformer);
    }

    @Override
    protected int buildTrackType() {
        // The tracked total is the combined size of all six snapshot lists.
        return snapshot.getCAddCids().size() + snapshot.getCDiffSids().size() + snapshot.getCDelSids().size()
                + snapshot.getSAddSids().size() + snapshot.getSDiffSids().size() + snapshot.getSDelSids().size();
    }

    @Override
    protected void addSids(ContactSyncRequest requestBody, List<Long> sDelIds) {
        // The base handles the given list first, then SAddSids are appended to the same request.
        super.addSids(requestBody, sDelIds);
        super.addSids(requestBody, snapshot.getSAddSids());
    }
    
    @Override
    protected void addSidsWithContacts(ContactSyncRequest requestBody, List<Long> sDelIds) throws CancelException{
        // The calls run in this order: the given list, then SDiffSids, then SDelSids.
        super.addSidsWithContacts(requestBody, sDelIds);
        super.addSidsWithContacts(requestBody, snapshot.getSDiffSids());
        super.addSidsWithContacts(requestBody, snapshot.getSDelSids());
    }
    
    @Override
    protected void addRevertSids(ContactIdsRequest requestBody,
            List<Long> revertSids) throws CancelException {
        
    }
    
    @Override
    protected void addRevertSidsWithPoll(ContactIdsRequest requestBody,
            List<Long> revertAddSids) throws CancelException  {
        
    }
    @Override
    protected void deleteLocalContacts(List<Long> delIds) throws SyncException2{
    	
    }

}
