/*
 * Base for a photo diff task whose doWork runs two subclass hooks, buildTrackType and then
 * collectCloudDiff. Subclasses work against the shared sid-to-cid map, the portrait list, the DAO
 * and the two checksum results. Progress follows the inherited step number: setStep only moves it
 * forward, and updateProgress maps it onto a 0 to 100 scale. reportProgress sends that value to
 * the step listener when one was given, and to the parent task otherwise.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task.portrait.sync.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PortraitInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PhotoDiffSyncStep extends AbstractSyncTask {
    
    protected Map<String, Integer> cidBySid = new HashMap<String, Integer>();
    /**
     * Nothing in this class writes the four counters; callers see them only through
     * buildProgressBundle.
     */
    protected int localAddCount;
    protected int localDiffCount;
    protected int cloudAddCount;
    protected int cloudDiffCount;
    
    protected List<PortraitInfo> portraits = new ArrayList<PortraitInfo>();
    
    protected ProgressListener2 stepListener;
    protected ContactChecksumResult contactChecksum;
    protected ContactChecksumResult portraitChecksum;
    /**
     * The DAO is created once per task instance, by the field initialiser, which runs before the
     * constructor body.
     */
    protected ContactDataOperator database = ContactDaoFactory.createDao();

    public PhotoDiffSyncStep(ProgressListener2 stepListener,
            ContactChecksumResult contactChecksumResponse,
            ContactChecksumResult portraitChecksumResponse){
        this.stepListener = stepListener;
        this.contactChecksum = contactChecksumResponse;
        this.portraitChecksum = portraitChecksumResponse;
    }
    /**
     * collectCloudDiff runs only after buildTrackType returns normally, so an exception in the
     * first phase skips the second.
     */
    @Override
    protected void doWork() throws SyncException, SyncException2, IOException {

        buildTrackType();
        collectCloudDiff();
    }
    /**
     * Example: step 2 with progress 0.4 reports 20, and step 3 with 0.4 reports 70. Any step other
     * than 1, 2, 3 or Integer.MAX_VALUE reports nothing, because the switch has no default.
     */
    public void updateProgress(float progress){
        // Steps 2 and 3 each cover one half of the overall progress
        switch(getStep()){
            case 1:{
                reportProgress(0);
                break;
            }
            case 2:{
                reportProgress((int) (50 * progress));
                break;
            }
            case 3:{
                reportProgress((int) (50 * progress) + 50);
                break;
            }
            case Integer.MAX_VALUE:{
                reportProgress(100);
                break;
            }
 
        }
    }
    @Override
    protected void reportProgress(float current) {
        if(stepListener == null){
            super.reportProgress(current);
        } else {
            stepListener.onProgress((int) current,100,null);
        }
    }
    
    @Override
    protected void setStep(int progressStep) {
    	if(progressStep > step){
    		updateProgress(1.0f);
    		step = progressStep;
    		if(step == Integer.MAX_VALUE){
    			updateProgress(1.0f);
    		}
    	}
    }
    protected abstract void buildTrackType() throws SyncException, IOException;
    @Override
    public Bundle buildProgressBundle() {
        Bundle bundle = super.buildProgressBundle();
        bundle.putInt("PHOTO_LOCAL_ADD", localAddCount);
        bundle.putInt("PHOTO_LOCAL_DIFF", localDiffCount);
        bundle.putInt("PHOTO_CLOUD_ADD", cloudAddCount);
        bundle.putInt("PHOTO_CLOUD_DIFF", cloudDiffCount);
        return bundle;
    }
    protected abstract void collectCloudDiff() throws IOException, SyncException2, SyncException;
}
