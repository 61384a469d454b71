/*
 * Restore step that runs the inherited buildTrackType between progress reports of 0 and 100. The
 * fast-backup request and the diff sid list both receive the server delete ids first and the
 * server diff csids second. The step counts photos toward the total but none toward the restore
 * count.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.PairListRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncCheckResult;

import java.io.IOException;
import java.util.List;

public class DiffDelStep extends ContactPhotoRestore {

    public DiffDelStep(ProgressListener2 stepListener, PhotoCidLengthCache cidLengthCache,
            SyncCheckResult portraitChecksumResponse) {
        super(stepListener,cidLengthCache, portraitChecksumResponse);
    }
    
    @Override
    protected void doWork() throws SyncException, IOException {
        reportProgress(0);
        buildTrackType();
        reportProgress(100);
    }
    
    @Override
    protected void onFastBackupPrepared(PairListRequest fastBackupRequest) {
        List<String> sDel = portraitChecksumResponse.getSDelIds();

        addExistingSids(sDel,fastBackupRequest);
        
        List<String> sDiff = portraitChecksumResponse.getSDiffCsids();

        addExistingSids(sDiff,fastBackupRequest);
    }
    @Override
    protected void onDiffSidsReady(List<String> cDiffList) {
        List<String> sDel = portraitChecksumResponse.getSDelIds();
        if(sDel!=null&&sDel.size()>0){
            cDiffList.addAll(sDel);
        }
        List<String> sDiff = portraitChecksumResponse.getSDiffCsids();

        if(sDiff!=null&&sDiff.size()>0){
            cDiffList.addAll(sDiff);
        }
        
    }

    @Override
    protected void computeTotalPhotos() {
        this.totalPhotos = portraitChecksumResponse.getCDiffIds().size() + portraitChecksumResponse.getCAddIds().size() + portraitChecksumResponse.getSDelIds().size() + portraitChecksumResponse.getSDiffCsids().size();
    }

    @Override
    protected void computeRestorePhotoCount() {
        this.restorePhotoCount = 0;
    }

}
