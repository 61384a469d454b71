/*
 * Abstract base for a sync sub-task that holds cloud and local id maps and add, update and delete
 * counters for subclasses, plus a strategy object built by the subclass and a contact store from
 * ContactDaoFactory. Progress goes as a percentage to one listener set from outside, and the
 * caller sets the checksum flag before the task runs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.task;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.NetTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class ChecksumTask extends AbstractSyncTask {
    protected Map<String, Integer> cloudIdMap = new HashMap<String, Integer>();
    protected Map<String, Integer> localIdMap = new HashMap<String, Integer>();

    protected int countAdd = 0;
    protected int countUpdate = 0;
    protected int countDel = 0;
    protected NetTask checksumStrategy;

    protected ContactDataOperator localContactStore;
    private boolean checksum;

    public ChecksumTask() {
        // createChecksumStrategy runs inside this constructor, before subclass field initializers,
        // so an override must not rely on the subclass's own fields.
        checksumStrategy = createChecksumStrategy();
        localContactStore = ContactDaoFactory.createDao();
    }

    public void setChecksum(boolean isChecksum) {
        this.checksum = isChecksum;
    }

    public boolean isChecksum() {
        return checksum;
    }

    @Override
    protected void reportProgress(float progress) {
        if (null != progressListener5) {
            // A fraction of 0.37f becomes 37 of 100 because the cast truncates; with no listener
            // set, the report is dropped.
            progressListener5.onProgress((int) (100 * progress), 100, null);
        }
    }

    private ProgressListener2 progressListener5;;

    public void setProgressListener(ProgressListener2 stepProgressListener) {
        this.progressListener5 = stepProgressListener;
    }

    protected abstract NetTask createChecksumStrategy();
}
