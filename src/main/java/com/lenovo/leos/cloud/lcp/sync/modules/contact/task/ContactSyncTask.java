/*
 * Drives one contact sync. doWork runs the group sub-task, then the checksum compare and cloud
 * sync, then, if allowed, the photo checksum sub-task, and finally refreshes the local caches;
 * each stage runs only while the inherited result field is still 0. Sub-tasks and the checksum
 * calculator report through listeners that feed reportProgress2, and setStep marks each phase
 * change. Subclasses supply the sub-tasks, the enable checks, the sync request and its parsing,
 * and the step numbers. serverIdToCid is filled while the upload request is built, and the
 * counters are returned through buildProgressBundle.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.util.TaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.TaskContactAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator.ContactRecordVisitor;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.GroupDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.GroupDataProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ContactChecksumCalculator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactSyncTask extends AbstractSyncTask {
    /**
     * Server source id to local raw contact id, filled by buildUploadRequest for contacts that
     * have a source id.
     */
    protected Map<String, Integer> serverIdToCid = new HashMap<String, Integer>();
    protected int batchLimit = 150;
    protected boolean stopRequested = false;
    protected int countOfAdd = 0;
    protected int countOfUpdate = 0;
    protected int countOfDel = 0;
    private int localMergeCount = 0;
    private int cloudMergeCount = 0;
    protected long startTime;
    protected long elapsedTime;

    protected ContactGroupSyncTask groupTask;
    protected ChecksumTask checksumTask;

    protected ContactDataOperator contactStore;
    protected GroupDataOperator contactDao;
    protected TaskContactAdapter checksumCalculator;
    /**
     * Forwards every callback as cur / max; with max 0 the float division gives infinity or NaN
     * instead of throwing.
     */
    private ProgressListener2 transferListener = new ProgressListener2() {

        @Override
        public boolean onProgress(int cur, int max, Bundle values) {
            reportProgress2(1.0f * cur / max);
            return true;
        }
    };

    private ProgressListener2 subProgressListener = new ProgressListener2() {

        @Override
        public boolean onProgress(int cur, int max, Bundle values) {
            // Only values strictly between 0 and 1 pass: cur 3 of max 4 reports 0.75, while 4 of 4
            // is dropped, since setStep already reports 1.0 at each phase change. NaN fails both
            // comparisons and is dropped too.
            float subProgress = cur * 1.0f / max;
            if (subProgress > 0 && subProgress < 1.0f)
                reportProgress2(subProgress);
            return true;
        }
    };

    public ContactSyncTask(SyncDataType taskId) {
        super(taskId);

        // The factory methods run inside this constructor, before subclass field initializers;
        // either may return null, and runSubTask then skips that stage.
        groupTask = createGroupTask();
        checksumTask = createChecksumTask();

        if (null != groupTask) {
            groupTask.setProgressListener(subProgressListener);
        }
        if (null != checksumTask) {
            checksumTask.setProgressListener(subProgressListener);
        }

        contactStore = ContactDaoFactory.createDao();
        contactDao = new GroupDataProvider(getUsername());
        checksumCalculator = new TaskContactAdapter(this);
        checksumCalculator.setProgressListener(transferListener);
    }

    protected abstract ContactGroupSyncTask createGroupTask();

    protected abstract ChecksumTask createChecksumTask();

    protected abstract boolean isSyncEnabled();

    protected abstract boolean isContactSyncEnabled();

    @Override
    protected void reportProgress(float progress) {
        // The float is truncated to an int, so a fraction such as 0.5f reaches the notifier as 0.
        progressNotifier.setProgress((int) progress);
    }

    @Override
    protected void doWork() throws SyncException, IOException {
        progressNotifier.start();
        try {
            startTime = System.currentTimeMillis();

            // If isSyncEnabled returns false, no stage runs, but the finally block below still
            // marks the end step and records the elapsed time.
            setStep(1);
            try {
                if (isSyncEnabled()) {
                    runSubTask(groupTask, getGroupProgressStep());

                    // A failed group sub-task leaves a non-zero result, which skips every later
                    // stage.
                    if (result == 0) {
                        compareAndSyncChecksums();
                    }

                    // Photos are checked even when the compare stage failed, but the photo
                    // sub-task runs only while result is still 0.
                    boolean isSyncPhoto = shouldSyncPhotos();
                    if (result == 0 && isSyncPhoto) {
                        if (null != checksumTask) {
                            checksumTask.setChecksum(isContactSyncEnabled());
                        }
                        runSubTask(checksumTask, getChecksumProgressStep());
                    }
                    if (result == 0) {
                        runContactSync();
                        Prefs.putBoolean("CONTACT_SYNC_NOTIFY_USER_CHOOSE", true);
                    }
                }
            } finally {
                // Runs even when a stage throws, so the final step and elapsedTime are always set;
                // waitForCompletion runs only when no exception escaped, and stop runs in every
                // case.
                setStep(Integer.MAX_VALUE);
                elapsedTime = System.currentTimeMillis() - startTime;
            }
            progressNotifier.waitForCompletion();
        } finally {
            progressNotifier.stop();
        }
    }

    private boolean shouldSyncPhotos() {
        // Defaults to true; only a Boolean answer from the resolver can change it, and any other
        // answer, or no resolver, keeps photo sync on.
        boolean shouldSyncPhoto = true;
        if (null != problemResolver) {
            Object shouldSync = problemResolver.resolve("problemSyncContactPhoto", null);
            if (shouldSync instanceof Boolean) {
                shouldSyncPhoto = Boolean.valueOf(shouldSync.toString());
            }
        }
        return shouldSyncPhoto;
    }

    private void runSubTask(AbstractSyncTask tk, int progressStep) {
        // The step is set before the null check, so a missing sub-task still advances progress;
        // result is copied from the sub-task so the gates in doWork see its failure.
        setStep(progressStep);
        if (null != tk) {
            tk.execute();
            result = tk.getResult();
        }
    }

    protected abstract void reportProgress2(float progress);

    private void runContactSync() {
        syncContactsAndGroups();
    }

    private void syncContactsAndGroups() {
        // The cache is saved last so that the versions, the memberships and the checksums written
        // by the earlier calls are all persisted together.
        syncLocalContacts();
        syncGroupMembership();
        saveChecksums();
        ContactCache.saveAll(context);
    }

    protected abstract void syncGroupMembership();

    /**
     * Refreshes the cached versions of the local raw contacts that have a source id
     * and drops the cached entries of contacts that no longer have one.
     */
    private void syncLocalContacts() {
        // Versions are rebuilt from scratch, while sids are removed only for contacts found
        // without one.
        ContactCache.clearVersions(getUsername());

        Map<Integer, String> contactMap = ContactCache.getSidMap(getUsername()).forwardMap();
        // A copy, so removing visited ids does not change the cached map. Example: the cache holds
        // ids 5 and 8, only 5 is visited with a source id, so the sid of 8 is removed from the
        // cache.
        Set<Integer> tempCIds = new HashSet<Integer>(contactMap.keySet());

        contactStore.visitRecordsQuery(new ContactRecordVisitor() {
            @Override
            public boolean visit(RawContact contact, int index, int count) {
                if (!TextUtils.isEmpty(contact.sourceId)) {
                    ContactCache.setVersion(contact.id, contact.flag, getUsername());
                    tempCIds.remove(contact.id);
                }
                return true;
            }
        }, null, null);

        for (Integer cid : tempCIds) {
            ContactCache.removeCachedSid(cid.intValue(), getUsername());
        }
    }

    /**
     * Calculates the local checksums and stores them in the cache.
     */
    protected void saveChecksums() {
        // merge is called with false here, unlike the mergeAll used for the upload request.
        TaskContactAdapter.SyncResult result = new ContactChecksumCalculator(this).merge(false);
        Map<Integer, PhotoChecksum> checksumMap = result.checksumMap;
        ContactCache.setChecksumMap(context, getUsername(), checksumMap);
    }

    /**
     * Compares the local checksums with the cloud and runs the sync.
     * 
     * @throws SyncException
     * @throws IOException
     */
    private void compareAndSyncChecksums() throws SyncException, IOException {
        SyncResponse response;
        // compare
        SyncDiffResponse diff = null;
        // With contact sync disabled, no compare is done and runSync receives a null diff.
        boolean contactSync = isContactSyncEnabled();
        if (contactSync) {
            diff = requestChecksum();
            if (diff == null) {
                Log.e("ContactTask", "contact compare error: invalid response");
                // A null diff means the request failed to parse; it is mapped to -2, the same code
                // used for any server error other than 2.
                result = -2;
                return;
            }
            if (diff.getResult() != 0) {
                Log.e("ContactTask", "contact compare error:" + diff.getError());
                // Server result 2 becomes 699 and any other non-zero result becomes -2; the same
                // mapping is applied to the sync response below.
                if (diff.getResult() == 2) {
                    result = 699;
                } else {
                    result = -2;
                }
                return;
            }
            cloudMergeCount = diff.getMergeCount();
        }
        // sync
        response = runSync(diff);

        // A null response leaves result unchanged and skips parseResult.
        if (response != null) {
            if (response.getResult() != 0) {
                Log.e("ContactTask", "contact sync error:" + response.getError());
                if (response.getResult() == 2) {
                    result = 699;
                } else {
                    result = -2;
                }
            } else {
                parseResult(response);
            }
        }
    }

    protected abstract SyncResponse runSync(SyncDiffResponse diffBean) throws SyncException, IOException;

    protected abstract void parseResult(SyncResponse response) throws SyncException;

    protected abstract int getSyncRequestStep();

    protected abstract int getChecksumRequestStep();

    protected SyncDiffResponse requestChecksum() throws SyncException, IOException {
        SyncDiffResponse bean = null;
        String buzzURL = "v4/checksum.action?ys=true";
        LenovoId session = LcpCore.getInstance().getLenovoId();
        HttpRequest2 bizURIRoller = new HttpRequest2(ServerAddresses.getPimAddresses(), buzzURL, session,
                "contact.cloud.example");
        setStep(getChecksumRequestStep());
        SyncRequest mGroupSyncRequest = buildRequest();
        // Checked after the local checksums are built, which can take long, so a cancel stops the
        // task before anything is posted.
        if (isCancelled()) {
            throw new CancelException();
        }
        setStep(getSyncRequestStep());
        String json = postData(bizURIRoller, mGroupSyncRequest.toBytes(), true);
        try {
            // A parse failure returns null, which compareAndSyncChecksums maps to -2.
            bean = new SyncDiffResponse(json);// process json response
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    private SyncRequest buildRequest() throws CancelException {
        TaskContactAdapter.SyncResult result = checksumCalculator.mergeAll();
        // Records how many contacts were merged locally, counted as 0 when the calculator returns
        // no codes.
        localMergeCount = result.checksumCodes == null ? 0 : result.checksumCodes.size();
        return buildUploadRequest(result.checksumMap);
    }

    private SyncRequest buildUploadRequest(Map<Integer, PhotoChecksum> checksumObjList) {
        String deviceId = AppIdentity.getHostName();
        SyncRequest item = SyncRequest.createMerge(deviceId);
        ArrayList<PhotoChecksum> vol = new ArrayList<PhotoChecksum>(checksumObjList.values());
        for (PhotoChecksum vv : vol) {
            // Every checksum entry is sent, but only entries with a non-empty source id are
            // mapped; a source id seen twice keeps the last raw contact id.
            item.addContact(vv.rawContactId, vv.sourceId, vv.algorithm, vv.checksum);
            if (!TextUtils.isEmpty(vv.sourceId)) {
                serverIdToCid.put(vv.sourceId, vv.rawContactId);
            }
        }
        return item;
    }

    private boolean running = true;

    /**
     * Adds 0.05 each second on a background thread, so there are about 20 reports over about 20
     * seconds. It stops when stopFakeProgress is called, when isCancelled returns true, or once the
     * value passes 1.0.
     */
    protected void startFakeProgress() {
        // Reset so the loop can run again after stopFakeProgress.
        running = true;
        TaskExecutor.execute(new Runnable() {
            public void run() {
                float curProgress = 0.00f;
                while (running) {
                    // On cancel the thread returns without a final report.
                    if (isCancelled()) {
                        return;
                    }
                    curProgress += 0.05f;
                    if (curProgress > 1.00f) {
                        break;
                    }
                    reportProgress2(curProgress);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    protected void stopFakeProgress() {
        running = false;
    }

    protected abstract int getGroupProgressStep();

    protected abstract int getChecksumProgressStep();

    @Override
    protected void setStep(int step) {
        // Reports 1.0 to close the previous phase before the step changes, and reports it again
        // when the end step Integer.MAX_VALUE is set.
        reportProgress2(1.0f);
        this.step = step;
        if (step == Integer.MAX_VALUE) {
            reportProgress2(1.0f);
        }
    }

    /**
     * Same batch rule as the group task: results on success, null on an empty list or any
     * exception, and the list cleared either way so it can be reused.
     */
    protected ContentProviderResult[] applyOperations(List<ContentProviderOperation> opts) {
        if (opts != null && opts.size() > 0) {
            try {
                ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                        (ArrayList<ContentProviderOperation>) opts);
                opts.clear();
                return results;
            } catch (Exception e) {
                LogUtil2.logError(e);
                opts.clear();
            }
        }
        return null;
    }

    /**
     * Fetches the contact version from the cloud.
     * 
     * @return the version, or -1 on failure
     */
    protected Long getCloudVersion() {
        // Stays -1 when the request or parsing throws; a reply without a version field gives 0,
        // since optLong defaults to 0.
        long date = -1l;
        HttpRequest2 bizURIRoller = null;
        try {
            String buzzURL = "v4/version.action";
            LenovoId session = LcpCore.getInstance().getLenovoId();
            bizURIRoller = new HttpRequest2(ServerAddresses.getPimAddresses(), buzzURL, session,
                    "contact.cloud.example");
            String respString = fetchString(bizURIRoller, false);
            JSONObject jsonObject = new JSONObject(respString);
            date = jsonObject.optLong("version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Fetches the number of contacts stored in the cloud.
     * 
     * @return the count, or an empty string on failure
     */
    protected String getCloudCount() {
        HttpRequest2 bizURIRoller = null;
        try {
            String buzzURL = "v4/count.action";
            LenovoId session = LcpCore.getInstance().getLenovoId();
            bizURIRoller = new HttpRequest2(ServerAddresses.getPimAddresses(), buzzURL, session,
                    "contact.cloud.example");
            String respString = fetchString(bizURIRoller, false);
            JSONObject jsonObject = new JSONObject(respString);
            // A missing result field reads as 0 and counts as success; a missing count then gives
            // an empty string, the same value returned on failure.
            int resultCode = jsonObject.optInt("result");
            if (resultCode == 0) {
                return jsonObject.optString("count");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    protected HttpRequest2 buildRoller(String buzzURL) {
        // The query is appended here, so buzzURL must carry no query string of its own.
        String fullURL = buzzURL + "?ys=true";
        LenovoId session = LcpCore.getInstance().getLenovoId();
        HttpRequest2 bizURIRoller = new HttpRequest2(ServerAddresses.getPimAddresses(), fullURL, session, "contact.cloud.example");
        return bizURIRoller;
    }

    @Override
    public Bundle buildProgressBundle() {
        Bundle res = super.buildProgressBundle();
        // The bundle carries the final result code, the three counters and the local and cloud
        // merge counts under fixed keys, on top of the base class entries.
        res.putInt("result", result);
        res.putInt("countOfAdd", countOfAdd);
        res.putInt("countOfUpdate", countOfUpdate);
        res.putInt("countOfDel", countOfDel);
        res.putInt("result_local_merge", localMergeCount);
        res.putInt("result_cloud_merge", cloudMergeCount);
        return res;
    }
}
