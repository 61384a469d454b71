/*
 * Restore step that runs the inherited collectCloudDiff between progress reports of 0 and 100. Its
 * onPhotoMappingReady registers client diff ids in the inherited contactPhotoSids map. It counts
 * nothing toward the total photos. Its restore count sums the server adds, the server diffs and
 * the client diffs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncCheckResult;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiffCidStep extends ContactPhotoRestore {

    public DiffCidStep(ProgressListener2 stepListener,PhotoCidLengthCache cidLengthCache,
            SyncCheckResult portraitChecksumResponse) {
        super(stepListener,cidLengthCache,portraitChecksumResponse);
        
    }

    @Override
    protected void computeTotalPhotos() {
        this.totalPhotos = 0;
    }
    @Override
    protected void computeRestorePhotoCount() {
        // Example: 4 entries in the server add array, 2 server diffs and 1 client diff give 7.
        this.restorePhotoCount = portraitChecksumResponse.getSAddArray().length()
                +portraitChecksumResponse.getSDiffCsids().size()+portraitChecksumResponse.getCDiffIds().size();
    }

    @Override
    protected void doWork() throws SyncException, SyncException2, IOException {
        reportProgress(0);
        collectCloudDiff();
        reportProgress(100);
    }

    @Override
    protected void onPhotoMappingReady() {

        List<String> cdiff = portraitChecksumResponse.getCDiffIds();

        // A null or empty client diff list leaves the map untouched.
        if(cdiff==null||cdiff.size()==0){
            return;
        }
        for (String sid : cdiff) {
            Integer cid = ContactCache.getCidBySid(sid,getUsername());
            if(cid==null||cid<=0){
                
                Log.d("DEBUG_TAG", "sid:"+sid+",can't find cid");
                continue;
            }
            Set<String> csidsSet = contactPhotoSids.get(sid);
            if(csidsSet==null){
                csidsSet = new HashSet<String>();
                contactPhotoSids.put(sid, csidsSet);
            }
            csidsSet.add(sid);                 
        }

    }


}
