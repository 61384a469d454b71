/*
 * Restore step that runs the inherited buildTrackType between progress reports of 0 and 100, while
 * the overridden hooks decide which sids it covers. The fast-backup request and the diff sid list
 * both receive the server diff csids. The diff list also receives the cached sid of every cid that
 * the contact checksum reports as added.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.PairListRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncCheckResult;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;

import java.io.IOException;
import java.util.List;

public class DiffAddStep extends ContactPhotoRestore {

    public DiffAddStep(ProgressListener2 stepListener,PhotoCidLengthCache cidLengthCache,
            SyncCheckResult portraitChecksumResponse,ContactChecksumResult contactChecksumResponse) {
        super(stepListener,cidLengthCache,portraitChecksumResponse);
        // Kept for onDiffSidsReady, which reads the added cids from it; the parent constructor
        // does not receive it.
        this.contactChecksum = contactChecksumResponse;
    }
    
    @Override
    protected void doWork() throws SyncException, IOException {
        reportProgress(0);
        buildTrackType();
        reportProgress(100);
    }
    
    @Override
    protected void onFastBackupPrepared(PairListRequest fastBackupRequest) {
        List<String> sDiff = portraitChecksumResponse.getSDiffCsids();

        addExistingSids(sDiff,fastBackupRequest);
    }

    @Override
    protected void onDiffSidsReady(List<String> cDiffList) {

        List<String> sDiff = portraitChecksumResponse.getSDiffCsids();
        // A null or empty server diff list adds nothing.
        if(sDiff!=null&&sDiff.size()>0){
            cDiffList.addAll(sDiff);
        }
        
        List<Integer> cachedSDelCidList = contactChecksum.getAddedCids();
        // Each added cid is looked up in ContactCache for the current user, and the returned sid
        // is appended without any check.
        for (int cid : cachedSDelCidList) {
            cDiffList.add(ContactCache.getCachedSid(cid,getUsername()));
        }
        
    }


    @Override
    protected void computeTotalPhotos() {
        this.totalPhotos = portraitChecksumResponse.getCAddIds().size() + portraitChecksumResponse.getSDiffCsids().size() + portraitChecksumResponse.getCDiffIds().size();
    }

    @Override
    protected void computeRestorePhotoCount() {
        this.restorePhotoCount = 0;
    }

}
