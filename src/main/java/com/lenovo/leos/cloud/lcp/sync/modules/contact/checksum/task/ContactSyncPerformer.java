/*
 * Runs the transfer half of a checksum-based two-way contact sync, using the comparison that a
 * ContactChecksumPerformer has already produced. doWork uploads local additions, changes and
 * deletions through backupContacts, checks for cancellation, then fetches and applies server
 * additions, changes and deletions through revertContacts. Each phase fills a request, posts part
 * of it early whenever it reaches 1001 entries, and hands each response to parseResult or
 * applyServerChanges. Those methods queue ContentProviderOperations and commit them in chunks,
 * keeping the cached sid-to-cid mapping in step with the server. Progress runs through steps 2, 3
 * and 4, mapped onto 0–10, 10–30 and 30–100, and display names being handled are queued under
 * nameLock and ride along with progress reports.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.ContactSyncReader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.ContactSyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactIdsRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactBatchOps;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncPerformer extends AbstractSyncTask {
    /**
     * Tallies of what each side changed; buildProgressBundle copies all eight into every progress
     * bundle under the CONTACT_LOCAL_* and CONTACT_CLOUD_* keys.
     */
    protected int localDeleteCount;
    private int localAddCount;
    private int localDiffCount;
    private int localMergeCount;

    private int cloudAddCount;
    private int cloudDiffCount;
    private int cloudDeleteCount;
    private int cloudMergeCount;

    /**
     * The server's checksum comparison, which says what to send (the C* lists) and what to fetch
     * or delete locally (the S* lists); delta is the request that produced it, and applyRecord
     * checks its delete list.
     */
    protected ContactChecksumResult snapshot;
    protected SyncChecksumRequest delta;
    protected ContactChecksumPerformer syncContext;
    /**
     * Filled from syncContext at the start of each applyServerChanges call; when it is null,
     * server records without a cached cid are always added as new contacts.
     */
    private ContactChecksumCalculator calculator;
    private ProgressListener2 progressListener7;

    /**
     * Reads and writes device contacts for both phases; every queued operation it builds is
     * committed through executeOps.
     */
    protected ContactDataOperator contactReader = ContactDaoFactory.createDao();

    /**
     * Guards pendingContactNames, which the sync thread fills and the progress-ticker thread can
     * drain through updateProgress and reportProgress.
     */
    private Lock nameLock = new ReentrantLock();
    private List<CharSequence> pendingContactNames = new ArrayList<>();
    /**
     * Set only for the length of reportFinalProgress, so that a name queue shorter than 20 is
     * still sent with the final progress report.
     */
    private boolean flushingNames = false;

    /**
     * Copies the comparison response and request out of the checksum performer and keeps the
     * performer itself, so the checksum calculator can be fetched later when server records are
     * applied.
     */
    public ContactSyncPerformer(ProgressListener2 progressListener,
                                ContactChecksumPerformer checksumPerformer) {
        this.progressListener7 = progressListener;
        this.snapshot = checksumPerformer.getChecksumResponse();
        this.delta = checksumPerformer.getChecksumRequest();
        // The merge tally for the local side starts at the performer's contact count and is not
        // changed anywhere else in this class.
        localMergeCount = checksumPerformer.getContactCount();
        syncContext = checksumPerformer;
    }

    @Override
    protected void doWork() throws SyncException, SyncException2, IOException {
        // Backup runs first so the sid mappings cached from its response are in place before the
        // revert phase looks contacts up by sid.
        backupContacts();
        checkCancelled();
        revertContacts();
    }

    protected void backupContacts() throws SyncException, SyncException2, IOException {
        // setStep also reports the previous step as complete, so progress reaches 0 and then
        // climbs within 0–10 while the request is being built.
        this.setStep(2);
        // check the backup type to get the upload contacts
        // and set the track count
        final long startbuild = System.currentTimeMillis();
        // Denominator for the delete and add paths below, which raise completedBackupSteps by one
        // per item.
        totalBackupSteps = buildTrackType();
        final String deviceId = AppIdentity.getHostName();
        final ContactSyncRequest requestBody = new ContactSyncRequest(deviceId);

        //首次备份标识位
        if (snapshot.getSyncType() == 1) {
            LogUtil2.logMessage("backupRequest type is first backup");
            addAllContacts(requestBody);
        } else { // partial update
            addSids(requestBody, snapshot.getCDelSids());
            uploadAddedCids(requestBody, snapshot.getCAddCids());
            addSidsWithContacts(requestBody, snapshot.getCDiffSids());
        }
        // Runs with flushingNames set, so any display names still queued go out with this report.
        reportFinalProgress(); // report full progress of the current step

        // send backup request
        if (!requestBody.hasContacts()) {
            // Nothing is left to send, either because nothing changed or because partial posts in
            // flushBackupIfFull already sent everything and cleared the request.
            result = 0;
        } else {
            long endbuild = System.currentTimeMillis();
            Log.d("DEBUG_TAG", "ContactBackupRequest:" + (endbuild - startbuild));
            // postBackup moves to step 3 and starts the ticker if an earlier partial post has not
            // already done so.
            ContactSyncReader backupResponse = postBackup(requestBody);
            long endResp = System.currentTimeMillis();
            Log.d("DEBUG_TAG", "doBackupNetRequest:" + (endResp - endbuild));
            parseResult(backupResponse);
            Log.d("DEBUG_TAG", "onSaveBackupedContact:" + (System.currentTimeMillis() - endResp));
        }
    }

    /**
     * Sums the three upload lists; for example 4 adds, 2 changes and 3 deletions give 9, so every
     * handled item is worth about 1.1 points of the 0–10 range.
     */
    protected int buildTrackType() {
        //备份的总数 = 需要备份的增量contact + 差异contact + 已经删除的contact
        return snapshot.getCAddCids().size()
                + snapshot.getCDiffSids().size() + snapshot.getCDelSids().size();
    }

    /*
    upload all contacts,new backup use
     */
    private void addAllContacts(final ContactSyncRequest request){
        // Progress here comes from the visitor's own position rather than completedBackupSteps,
        // because the sums in buildTrackType do not cover a full upload; returning false from
        // addContactAndCheck marks cancellation or a failed partial post.
        contactReader.visitRecordLists(new ContactDataOperator.ContactRecordListVisitor(){
            @Override
            public boolean visit(RawContact contact,
                                 List<ContactData> datas, int cur, int total) {
                updateProgress(cur / (1.0f*total));
                return addContactAndCheck(request, contact, datas);
            }
        });
    }

    /*
    upload deleted contact sids here.
     */
    protected void addSids(final ContactSyncRequest requestBody, final List<Long> sids) {
        if (sids == null || sids.size()  == 0) {
            return;
        }
        // Each deletion counts as one step; with 9 total steps, the third deletion gives 3/9 ≈
        // 0.33, which step 2 reports as 3.
        int total = sids.size();
        for (int i = 0; i < total; i++) {
            completedBackupSteps++;
            this.updateProgress(1.0f * completedBackupSteps / totalBackupSteps);
            final long sid = sids.get(i);
            requestBody.deleteContact(sid);
        }
    }

    /*
    upload updated contacts, update cloud and local here
     */
    protected void addSidsWithContacts(final ContactSyncRequest requestBody, final List<Long> sids) throws CancelException {
        if (sids == null || sids.size()  == 0) {
            return;
        }
        // A non-empty in-memory cache is read directly; otherwise the changed contacts are loaded
        // from the provider by their cids.
        Map<Integer,RawContact> visilableRawcontacts = ContactCache.getInstance().getRawContacts();//内存查找快还是sql查找快？
        if (visilableRawcontacts != null && visilableRawcontacts.size() > 0) {
            addRawContactsBySid(requestBody, sids);
        } else {
            addContactsByCids(requestBody, sids);
        }
    }

    /**
     * Maps each sid to its cid through the sid cache and takes the contact from the in-memory
     * cache; sids with no cached contact are skipped, and this path does not touch
     * completedBackupSteps.
     */
    private void addRawContactsBySid(final ContactSyncRequest requestBody, final List<Long> sids) {
        Map<Integer,RawContact> visilableRawcontacts = ContactCache.getInstance().getRawContacts();
        for(Long sid: sids) {
            int cid = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCidBySid(String.valueOf(sid),getUsername());
            RawContact rawcontact = visilableRawcontacts.get(cid);
            if (rawcontact != null) {
                addContactToRequest(requestBody, rawcontact ,rawcontact.dataRows);
            }
        }
    }

    /**
     * Only sids that map to a positive cid are kept; for example cids 5 and 9 produce "5,9" once
     * the trailing comma is removed.
     */
    private void addContactsByCids(final ContactSyncRequest requestBody, final List<Long> sids) {
        final StringBuilder cidsBuilder = new StringBuilder();
        for (Long sid : sids) {
            int cid = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCidBySid(String.valueOf(sid), getUsername());
            if (cid > 0) {
                cidsBuilder.append(cid).append(",");
            }
        }

        // When no sid maps to a local contact, no scan is run and nothing is added to the request.
        if (cidsBuilder.length() == 0) {
            return;
        }
        cidsBuilder.deleteCharAt(cidsBuilder.length() - 1);
        contactReader.scanRecordLists(new ContactDataOperator.ContactRecordListVisitor() {
             @Override
             public boolean visit(RawContact contact, List<ContactData> datas, int cur, int total) {
                 completedBackupSteps++;
                 updateProgress(1.0f * completedBackupSteps / totalBackupSteps);
                 addContactToRequest(requestBody, contact ,datas);
                 // Returning false once cancelled ends the visit; changed contacts are added with
                 // updateContact and do not trigger the 1001-entry partial post.
                 return isCancelled() ? false : true;
             }
        }, cidsBuilder.toString());
    }

    /**
     * Builds the field list for a changed contact. IMAGE and GROUP fields are left out, NAME
     * values are queued for progress reports, and groupIds is passed on empty along with the
     * contact's sourceId.
     */
    private void addContactToRequest(ContactSyncRequest requestBody ,RawContact contact ,List<ContactData> datas){
        List<ContactField> fields = new ArrayList<>();
        List<Long> groupIds = new ArrayList<>();
        for (ContactData data : datas) {
            ContactField field = ContactField.fromData(data);
            if (field != null) {
                if (!"IMAGE".equals(field.type) &&
                        !"GROUP".equals(field.type)) {
                    fields.add(field);
                }
                if ("NAME".equals(field.type)) {
                    addContactName(data.value);
                }

            } else {
                Log.d("ContactBackupTask", "Unknown client field:" + data);
            }
        }
        requestBody.updateContact(contact.id, contact.starred != 0,
                fields, groupIds, contact.sourceId);
    }

    protected void uploadAddedCids(final ContactSyncRequest request, final List<Integer> addCids) throws CancelException {
        if (addCids == null || addCids.size() == 0) {
            return;
        }

        // Chooses the same in-memory or provider path as addSidsWithContacts, but the input here
        // is already cids, so no sid lookup is needed.
        Map<Integer, RawContact> visilableRawcontacts = ContactCache.getInstance().getRawContacts();//内存查找快还是sql查找快？
        if (visilableRawcontacts != null && visilableRawcontacts.size() > 0) {
            addRawContacts(request, addCids);
        } else {
            addContactsByIds(request, addCids);
        }

        // If isCancelled() is true after adding, CancelException is raised instead of continuing.
        if (isCancelled()) {
            throw new CancelException();
        }
    }

    /**
     * Cids missing from the in-memory cache are skipped; the return value of addContactAndCheck is
     * ignored, so this loop keeps going even after cancellation, and the check in uploadAddedCids
     * then throws.
     */
    private void addRawContacts(final ContactSyncRequest request, final List<Integer> addCids) {
        Map<Integer, RawContact> visilableRawcontacts = ContactCache.getInstance().getRawContacts();
        for (Integer cid : addCids) {
            RawContact rawcontact = visilableRawcontacts.get(cid);
            if (rawcontact != null) {
                addContactAndCheck(request, rawcontact ,rawcontact.dataRows);
            }
        }
    }

    /**
     * The caller has already returned on an empty list, so the builder always ends with a comma
     * for deleteCharAt to remove; for example cids 3 and 7 give "3,7".
     */
    private void addContactsByIds(final ContactSyncRequest request, final List<Integer> addCids) {
        final StringBuilder idsBuilder = new StringBuilder();
        for (Integer cid: addCids){
            idsBuilder.append(cid).append(",");
        }
        idsBuilder.deleteCharAt(idsBuilder.length() - 1);
        contactReader.scanRecordLists(new ContactDataOperator.ContactRecordListVisitor() {
            @Override
            public boolean visit(RawContact contact, List<ContactData> datas, int cur, int total) {
                completedBackupSteps++;
                updateProgress(1.0f * completedBackupSteps / totalBackupSteps);

                // A false result here ends the scan, which happens on cancellation or when a
                // partial post fails.
                return addContactAndCheck(request, contact, datas);
            }
        }, idsBuilder.toString());
    }

    /**
     * Exceptions while building a contact are printed and skipped, so one bad contact does not end
     * the scan. Returns false when isCancelled() is true or a partial post failed, true otherwise.
     */
    private boolean addContactAndCheck(ContactSyncRequest request ,RawContact contact ,List<ContactData> datas){
        try {

            // Builds the same filtered field list as addContactToRequest, but adds the contact as
            // new, with no sourceId.
            List<ContactField> fields = new ArrayList<>();
            List<Long> groupIds = new ArrayList<Long>();
            for (ContactData data : datas) {
                ContactField field = ContactField.fromData(data);
                if (field != null) {
                    if (!"IMAGE".equals(field.type) &&
                            !"GROUP".equals(field.type)) {
                        fields.add(field);
                    }
                    if ("NAME".equals(field.type)) {
                        addContactName(data.value);
                    }

                } else {
                    Log.d("ContactBackupTask", "Unknown client field:" + data);
                }
            }
            request.addContact(contact.id, contact.starred != 0,
                    fields, groupIds);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (isCancelled()) {
            return false;
        }
        // Every added contact may trigger a partial post; a false result means result has already
        // been set to a failure code.
        if (!this.flushBackupIfFull(request)) {
            return false;
        }
        return true;
    }

    // send partial data only when full
    private boolean flushBackupIfFull(final ContactSyncRequest requestBody) {
        try {
            final int len = requestBody.getContactCount();
            // The request is cleared after each post, so a post happens whenever the count reaches
            // exactly 1001: the 1001st contact sends a batch, and the next batch starts again from
            // 1.
            if (len > 0 && len % 1001 == 0) {
                ContactSyncReader backupResponse = postBackup(requestBody);
                parseResult(backupResponse);
                requestBody.clearContacts();
            }
        } catch (CancelException e) {
            e.printStackTrace();
            // Result 1 marks cancellation and 699 any other failure, which lets the caller tell a
            // stop from an error once the scan ends.
            result = 1;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            if (isCancelled()) {
                result = 1;
            } else {
                result = 699;
            }
            return false;
        }
        return true;
    }

    private ContactSyncReader postBackup(final ContactSyncRequest requestBody) throws SyncException, IOException {
        // update progress(from 10% to 30%) while connecting backup
        if(this.step <3 ) {
            this.setStep(3);
            startProgressTicker();
        }

        checkCancelled();
        long start = System.currentTimeMillis();
        HttpRequest2 roller = buildRequestRoller("v5/contactbackup.action");
        String json = postData(roller, requestBody.toBytes(), true);
        Log.d("DEBUG_TAG", "doBackupNetRequest:" + (System.currentTimeMillis() - start));
        // The ticker is stopped only after a successful post; if postData throws, running stays
        // true until the ticker runs out or isCancelled() is true.
        stopProgressTicker();
        try {
            ContactSyncReader response = new ContactSyncReader(json);
            // Any non-zero result code becomes a SyncException carrying the raw JSON, and a parse
            // error is wrapped the same way, so callers never get a failed response object.
            if (response.getResult() != 0) {
                throw new SyncException(json);
            }
            return response;

        } catch (JSONException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Shared by the backup paths: totalBackupSteps is set by buildTrackType and
     * completedBackupSteps rises by one per deletion or scanned contact.
     */
    int totalBackupSteps = 0;
    int completedBackupSteps = 0;

    /**
     * Written by the sync thread and read by the ticker thread; clearing it makes the ticker loop
     * exit at its next check.
     */
    private boolean running =true;
    /**
     * Advances progress while the backup post blocks: 0.05 every 100 ms. In step 3 this climbs
     * from 10 toward 30 over about two seconds, stopping early once running is cleared or
     * isCancelled() is true.
     */
    Runnable progressTicker = new Runnable() {
        float stepSize = 0.05f;
        @Override
        public void run() {
            float curProgress= 0f;
            while (running && !isCancelled()) {
                curProgress +=stepSize;
                // Twenty increments of 0.05 reach 1.0, and the twenty-first goes past 1, which
                // ends the loop; in step 3 this reports 11, 12 … 30.
                if(curProgress>1){
                    break; 
                }
                updateProgress(curProgress);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    protected void startProgressTicker(){

        running = true;
        // A fresh single-thread executor runs each ticker; shutdown right after execute still lets
        // the submitted ticker finish, and then the thread ends.
        ExecutorService exec = Executors.newFixedThreadPool(1);
        exec.execute(progressTicker);
        exec.shutdown();
    }

    protected void stopProgressTicker(){
        running = false;
    }
    /**
     * processedCount is shared across the revert phase: deleteLocalContacts and applyServerChanges
     * both add to it, against the total from countRevertItems.
     */
    int totalRevertSteps =  0;
    int processedCount = 0;


    /**
     * Runs during step 3, so the fixed marks 0.6 and 0.8 report 22 and 26.
     */
    protected void parseResult(SyncResponse backupResponse) throws SyncException, SyncException2 {
        LogUtil2.logInfo("CommonSyncResponse:" + backupResponse);
        final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        updateProgress(0.60f);

        backupResponse.accept(new JsonResult.ResultCallback() {
            @Override
            public boolean onResult(Bundle bundle) {
                // Server deletions are matched exactly against "delete", while "add" and "update"
                // ignore case.
                if ("delete".equals(bundle.getString("op"))) {
                    cloudDeleteCount++;
                    Integer cid = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCidBySid(String.valueOf(bundle.getLong("sid")), getUsername());
                    // A sid with no positive cached cid has no local contact, so only the tally
                    // changes.
                    if (cid != null && cid > 0) {
                        LogUtil2.logDebug("deleteContact", "ContactSyncPerformer onSaveBackupedContact delete contactid:" + cid);
                        ContactUtils.appendContactOps(contactReader, ops, cid);
                        com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.removeCachedSid(cid, getUsername());
                    }
                } else if ("add".equalsIgnoreCase(bundle.getString("op"))) {
                    cloudAddCount++;
                    // Records the cid-to-sid pair from the response, so later lookups by sid,
                    // including the revert phase, find this contact.
                    cacheRecordSid(bundle);
                } else if ("update".equalsIgnoreCase(bundle.getString("op"))) {
                    cloudDiffCount++;
                    cacheRecordSid(bundle);
                }
                // More than 100 queued operations are committed early; if that commit fails,
                // result becomes 201 and returning false stops the callback.
                if (ops.size() > 100) {
                    try {
                        executeOps(ops);
                    } catch (SyncException2 e) {
                        result = 201;
                        return false;
                    }
                }

                return isCancelled() ? false : true;
            }

            private void cacheRecordSid(Bundle bundle) {
                com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.cacheSid(bundle.getInt("cid"),
                        String.valueOf(bundle.getLong("sid")), getUsername());
            }
        });

        updateProgress(0.8f);
        // When isCancelled() is true, the queued operations are not committed.
        if (isCancelled())
            throw new CancelException();

        // Final commit of whatever is left; executeOps does nothing when the list is empty.
        executeOps(ops);
    }


    protected void revertContacts() throws SyncException, IOException, SyncException2 {
        // Reports step 3 as complete (30) before revert progress starts.
        this.setStep(4);
        // check revert changes and apply changes
        final String deviceId = AppIdentity.getHostName();
        final ContactIdsRequest requestBody = new ContactIdsRequest(deviceId);

        totalRevertSteps = countRevertItems();
        // Server deletions are applied first so that deletedCids is filled before applyRecord
        // chooses which local contacts to match.
        deleteLocalContacts(snapshot.getSDelSids());

        addRevertSids(requestBody, snapshot.getSDiffSids());

        // Added sids go through the variant that checks for cancellation before each id; changed
        // sids do not.
        addRevertSidsWithPoll(requestBody, snapshot.getSAddSids());
        if (!requestBody.hasContacts()) {
            result = 0;
        } else {
            final ContactRestoreResponse response = sendRevertRequest(requestBody);
            applyServerChanges(response);
            // Flushes any queued display names with a final report; this happens only when a
            // revert request was sent.
            reportFinalProgress();
        }
    }

    private void reportFinalProgress() {
        // With flushingNames set, reportProgress and buildProgressBundle attach any non-empty name
        // queue instead of waiting for 20 names.
        flushingNames = true;
        updateProgress(1f);
        flushingNames = false;
    }

    protected int countRevertItems() {
        // Counts deletions together with fetched records, so both share one 0–1 range; for example
        // 2 deletions, 3 changes and 5 additions give 10, and each handled item adds 7 points in
        // step 4.
        return snapshot.getSDiffSids().size() + snapshot.getSDelSids().size() + snapshot.getSAddSids().size();
    }

    protected void addRevertSids(ContactIdsRequest requestBody, List<Long> sids) throws SyncException {

        if (sids == null || sids.size() == 0) {
            return;
        }

        for (Long sid : sids) {
            //get cloud changed sid , request for download the changed data
            requestBody.addContactId(String.valueOf(sid));
            // Sends and applies the ids gathered so far each time 1001 of them are waiting.
            flushRevertBatch(requestBody);
        }
    }

    /**
     * Deletes the local contacts whose sids the server reports as deleted. Sids without a positive
     * cached cid are skipped and do not advance progress.
     */
    protected void deleteLocalContacts(List<Long> sids) throws SyncException2 {
        if (sids == null || sids.size() == 0) {
            return;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Integer cid;
        for (Long sid : sids) {
            cid = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCidBySid(String.valueOf(sid), getUsername());
            if (cid != null && cid > 0) {
                processedCount++;
                // With 10 revert items, the second local deletion gives 0.2, reported as 30 + 14 =
                // 44.
                updateProgress(1.0f * processedCount / totalRevertSteps);

                localDeleteCount++;
                LogUtil2.logDebug("deleteContact", "ContactSyncPerformer buildSDelete delete contactid:" + cid);
                ContactUtils.appendContactOps(contactReader, ops, cid);
                com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.removeCachedSid(cid, getUsername());
                // Kept so applyRecord does not match a server record to a contact that this run
                // has just queued for deletion.
                deletedCids.add(cid);
            }
            // Commits in chunks once more than 100 operations are queued, as parseResult does.
            if (ops.size() > 100) {
                executeOps(ops);
            }
        }

        // COMMIT
        executeOps(ops);
    }

    /**
     * Contact ids queued for deletion in this run, read by applyRecord when it matches server
     * records by checksum.
     */
    protected List<Integer> deletedCids = new ArrayList<Integer>();
    /**
     * Pairs of operation index and sid for contacts queued for insertion, which applyBatch turns
     * into provider ids once the batch is committed.
     */
    private List<Long[]> pendingOpPositions = new ArrayList<Long[]>();

    protected void addRevertSidsWithPoll(ContactIdsRequest requestBody, List<Long> sids) throws SyncException {
        if (sids == null || sids.size() == 0) {
            return;
        }

        for (Long sid : sids) {
            // Throws as soon as cancellation is seen, so a long add list stops before any further
            // ids are queued.
            checkCancelled();
            requestBody.addContactId(String.valueOf(sid));
            flushRevertBatch(requestBody);
        }
    }


    // send the revert request and apply its changes once the batch is full
    private boolean flushRevertBatch(final ContactIdsRequest requestBody) throws SyncException {
        try {
            final int len = requestBody.getContactCount();
            // Same 1001 threshold as flushBackupIfFull, and the request is cleared after each
            // send, so each fetched batch holds 1001 ids.
            if (len > 0 && len % 1001 == 0 ) {
                ContactRestoreResponse response = sendRevertRequest(requestBody);
                applyServerChanges(response);
                requestBody.clearContacts();

            }
        } catch (CancelException e) {
            e.printStackTrace();
            result = 1;
            return false;
        } catch (SyncException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            if (isCancelled()) {
                result = 1;
            } else {
                result = 699;
            }
            return false;
        }

        return true;
    }

    private ContactRestoreResponse sendRevertRequest(ContactIdsRequest requestBody) throws SyncException, IOException {
        // Checked before any network work, so a cancelled sync sends no revert request.
        if (isCancelled()) {
            throw new CancelException();
        }

        HttpRequest2 roller = buildRequestRoller("v5/contactrevert.action");
        String json = postData(roller, requestBody.toBytes(), true);
        try {
            final ContactRestoreResponse response = new ContactRestoreResponse(json);
            if (response.getResult() != 0) {
                throw new SyncException(json);
            }
            return response;
        } catch (JSONException e) {
            // A response that cannot be parsed also becomes a SyncException with the raw JSON as
            // its message.
            throw new SyncException(json);
        }
    }


    /**
     * Runs two passes over the response: the first queues display names for progress reports, the
     * second applies each record. Operations are committed in chunks above 100, and once more at
     * the end unless isCancelled() is true.
     */
    protected void applyServerChanges(SyncResponse syncResponse) throws SyncException, SyncException2 {

        // The calculator is fetched again on every call, so each batch uses the performer's
        // current calculator.
        calculator = syncContext.getCalculator();
        final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        // The name pass runs before any record is applied, so names reach progress reports while
        // operations are still being queued.
        collectNameFields(syncResponse);  // collect contact names for the progress reports

        syncResponse.accept(new JsonResult.ResultCallback() {
            @Override
            public boolean onResult(final Bundle bundle) {
                final ContactDetail detail = (ContactDetail) bundle.get("ct");
                // Records whose accountType is "delete" queue nothing here; server deletions were
                // already handled by deleteLocalContacts.
                applyRecord(ops, detail);

                processedCount++;
                // Continues from the count left by deleteLocalContacts, so progress in step 4
                // rises steadily across both.
                updateProgress(processedCount / (totalRevertSteps * 1.0f));
                if (ops.size() > 100) {
                    try {
                        applyBatch(ops);
                    } catch (SyncException2 e) {
                        result = 201;
                        return false;
                    }
                }

                return isCancelled() ? false : true;
            }
        });

        if (isCancelled()) {
            throw new CancelException();
        }

        // Commits the remaining operations and then resolves the new ids of added contacts through
        // pendingOpPositions.
        applyBatch(ops);

    }

    /**
     * Walks every record and queues the formatted structured name of each one that is not a
     * deletion. Progress is reported with the unchanged processedCount only to let queued names go
     * out; it does not move the bar.
     */
    private void collectNameFields(SyncResponse syncResponse) {
        syncResponse.accept(new JsonResult.ResultCallback() {
            @Override
            public boolean onResult(final Bundle bundle) {
                ContactDetail detail = (ContactDetail) bundle.get("ct");
                if (!"delete".equalsIgnoreCase(detail.accountType)) {
                    List<ContactField> fields = detail.fields;

                    for (int i = 0; i < fields.size(); i++) {
                        ContactField contactField = fields.get(i);
                        // Each field goes to a data row and back to a field; only a StructuredName
                        // row carries a JSONObject value that formatDisplayName can read.
                        ContactData data = contactField.toData();
                        if (data != null) {
                            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(data.mimeType)) {
                                JSONObject json = null;
                                ContactField field = ContactField.fromData(data);
                                if (field != null) {
                                    json = (JSONObject) field.value;
                                }
                                if (json != null) {
                                    addContactName(ContactUtils.formatDisplayName(json));
                                }
                            }
                        }
                    }
                    updateProgress(processedCount / (totalRevertSteps * 1.0f));
                }
                return isCancelled() ? false : true;
            }
        });
    }

    /**
     * The lock is reentrant, so a thread already holding it inside reportProgress can also call
     * buildProgressBundle, which takes the same lock.
     */
    private void addContactName(String contactName) {
        nameLock.lock();
        try {
            pendingContactNames.add(contactName);
        } finally {
            nameLock.unlock();
        }
    }

    private void applyRecord(final List<ContentProviderOperation> ops, final ContactDetail detail) {
        // The server record's accountName holds its sid; Long.valueOf below throws
        // NumberFormatException if it is not numeric.
        String sid = detail.accountName;//cloud accountName
        if (!"delete".equalsIgnoreCase(detail.accountType)) {

            // A sid that the checksum request listed as deleted loses its cached mapping first, so
            // the lookup below misses it and the record goes through checksum matching or is added
            // as new.
            if (delta.getDeletes().contains(Long.valueOf(sid))) {//幽灵数据
                com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.removeSidEntry(sid, getUsername());
            }

            Integer cid = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCidBySid(sid, getUsername());//本地获取到的cloud sid和客户端是一一对应的关系
            if (cid != null && cid > 0) {
                localDiffCount++;
                updateExistingContact(ops, detail, cid);
            } else {
                Integer clientId = null;
                // A record with no cached mapping is matched against local contacts by the
                // checksum key of its fields; a match that is positive and not deleted in this run
                // is updated rather than duplicated.
                if (calculator != null) {      // look the contact up by its checksum key
                    final String coreKey = calculator.buildChecksumKey(detail.fields);
                    clientId = calculator.findContactIdByCore(coreKey);
                }
                if (clientId != null && clientId > 0 && !deletedCids.contains(clientId)) {  //contact not in this cloud but in client

                    localDiffCount++;
                    updateExistingContact(ops, detail, clientId);
                } else {
                    // Anything left unmatched becomes a new local contact.
                    localAddCount++;
                    restoreAddContact(ops, detail, sid);
                }
            }
        }
    }

    private void restoreAddContact(final List<ContentProviderOperation> ops, final ContactDetail detail, final String sid) {

        // The value from countWhere for this sid is used as a contact id; when it is positive,
        // that contact's operations are queued and its cached sid removed before the new contact
        // is inserted.
        int cid = contactReader.countWhere(detail.accountName);
        if (cid > 0) {
            LogUtil2.logDebug("deleteContact", "ContactSyncPerformer restoreAddContact delete contactid:" + cid);
            ContactUtils.appendContactOps(contactReader, ops, cid);
            com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.removeCachedSid(cid, getUsername());
        }
        // Remembers where this contact's operations start in ops, together with its sid, so
        // applyBatch can pair the created row with the sid. The sid must parse as a long,
        // otherwise NumberFormatException is thrown.
        Long[] idx2sid = {(long) ops.size(), Long.parseLong(sid)};
        // ops.size() taken before the insert operations are added is the index of the first
        // operation that restoreAddContact's insert adds, whose result applyBatch reads for the
        // new row id.
        pendingOpPositions.add(idx2sid);
        // The visitor accepts every data entry, so all of the record's fields are written.
        contactReader.addRawContactOpsWithVisitor(ops, detail, new ContactDataOperator.ContactEntryVisitor() {
            @Override
            public boolean visit(ContactData data, int cur, int total) {
                return true;
            }
        });
    }

    /**
     * Rewrites an existing local contact from a server record: the raw-contact row gets starred
     * from detail.version and the sid as sourceId, with dirty and deleted cleared. Operations for
     * the data rows are then queued.
     */
    private void updateExistingContact(final List<ContentProviderOperation> ops, final ContactDetail detail, Integer cid) {
        detail.rawContactId = cid;

        RawContact rawcontact = new RawContact();
        rawcontact.id = detail.rawContactId;
        rawcontact.starred = detail.version;
        rawcontact.sourceId = detail.accountName;
        rawcontact.dirty = 0;
        rawcontact.deleted = 0;

        // Only the STARRED, DELETED and DIRTY columns are named in this update, even though the
        // RawContact also carries the sid.
        ops.add(contactReader.updateOperation(rawcontact, RawContacts.STARRED, RawContacts.DELETED, RawContacts.DIRTY));

        contactReader.removeContact(rawcontact);
        // Called between the row update and the data operations, with the contact's id; what it
        // does with ops is decided by contactReader.
        contactReader.applyBatchStrict(ops,detail.rawContactId);
        contactReader.updateDataOpsWithVisitor(ops, detail, new ContactDataOperator.ContactEntryVisitor() {
            @Override
            public boolean visit(ContactData data, int cur, int total) {
                return true;
            }
        });
    }

    /**
     * Commits the queued operations, then resolves each pending insertion. The result at its
     * recorded index has a URI like …/raw_contacts/42, and path segment 1 (42) is the new id,
     * which is paired with the sid in a RawContact.
     */
    private void applyBatch(List<ContentProviderOperation> ops) throws SyncException2 {
        ContentProviderResult[] results = executeOps(ops);

        try {
            if (results != null) {
                for (Long[] idx2sid : pendingOpPositions) {
                    Long opPosition = idx2sid[0];
                    Long gsid = idx2sid[1];
                    if (opPosition != null && gsid != null) {
                        // For example the entry [0, 5001] with results[0].uri ending in
                        // raw_contacts/42 gives a RawContact with id 42 and sid "5001".
                        Integer gcid = Integer.valueOf(results[opPosition.intValue()].uri.getPathSegments().get(1));
                        RawContact rawcontact = new RawContact(gcid, String.valueOf(gsid));
                        contactReader.removeContact(rawcontact);
                    }
                }
            }
        } catch (Exception e) {
            // A failure while resolving ids is printed and ignored; the committed operations stay
            // in place.
            e.printStackTrace();
        } finally {
            // Cleared even when results is null or resolution failed, so stale indexes do not
            // carry into the next batch.
            pendingOpPositions.clear();
        }
    }

    // Build default HttpRequestRoller on given URL.
    // subclasses can override this method to provide it's own initialization.
    protected HttpRequest2 buildRequestRoller(final String buzzURL) {
        // Every request adds the same query flag to the action path and is sent with the current
        // account id to the configured contact server addresses.
        final String requestUrl = buzzURL + "?ys=true";
        final LenovoId accountId = LcpCore.getInstance().getLenovoId();
        final HttpRequest2 roller = new HttpRequest2(
                ServerAddresses.getPimAddresses(),
                requestUrl,
                accountId,
                "contact.cloud.example");
        return roller;
    }

    protected ContentProviderResult[] executeOps(final List<ContentProviderOperation> ops) throws SyncException2 {
        // An empty list returns null without calling the batch helper; applyBatch checks for that
        // null.
        if (ops.size() == 0) {
            return null;
        }
        return ContactBatchOps.applyBatch2(context, ops);
    }

    @Override
    public Bundle buildProgressBundle() {
        Bundle bundle = super.buildProgressBundle();

        bundle.putInt("CONTACT_CLOUD_ADD", cloudAddCount);
        bundle.putInt("CONTACT_CLOUD_DIFF", cloudDiffCount);
        bundle.putInt("CONTACT_CLOUD_DELETE", cloudDeleteCount);
        bundle.putInt("CONTACT_CLOUD_MERGE", cloudMergeCount);

        bundle.putInt("CONTACT_LOCAL_ADD", localAddCount);
        bundle.putInt("CONTACT_LOCAL_DIFF", localDiffCount);
        bundle.putInt("CONTACT_LOCAL_DELETE", localDeleteCount);
        bundle.putInt("CONTACT_LOCAL_MERGE", localMergeCount);

        nameLock.lock();
        try {
            // Names are handed over and the queue cleared only when exactly 20 are waiting or the
            // final flush is running; otherwise they stay queued for a later report.
            if (pendingContactNames.size() == 20 || (pendingContactNames.size() > 0 && flushingNames)) {
                bundle.putCharSequenceArrayList("CONTACT_NAME_LIST", new ArrayList<CharSequence>(pendingContactNames));
                pendingContactNames.clear();
            }
        } finally {
            nameLock.unlock();
        }

        return bundle;
    }

    // maps the progress of the current step onto the overall 0..100 range
    public void updateProgress(float subStepProgress) {
        // Maps the fraction within the current step onto the overall range; for example 0.5 in
        // step 4 gives 30 + 35 = 65. Steps without a case report nothing.
        switch (getStep()) {
            case 1:
                reportProgress(0);
                break;
            case 2:
                reportProgress((int) (10 * subStepProgress));
                break;
            case 3:
                reportProgress((int) (20 * subStepProgress) + 10);
                break;
            case 4:
                reportProgress((int) (70 * subStepProgress) + 30);
                break;
            case Integer.MAX_VALUE:
                reportProgress(100);
                break;
        }
    }


    //forward real progress
    @Override
    protected void reportProgress(final float progress) {
        // without a listener the base class reports the progress,
        // otherwise pending contact names are sent along with it
        if (progressListener7 == null) {
            // Without a listener, names are left to the base class's reporting path, which may
            // call buildProgressBundle.
            super.reportProgress(progress);
        } else {
            nameLock.lock();
            Bundle bundle = null;
            try {
                // When names are due, the full bundle is built and flagged with
                // CONTACT_FORCE_NOTIFY; otherwise the listener gets a null bundle.
                if (pendingContactNames.size() == 20 || (pendingContactNames.size() > 0 && flushingNames)) {
                    bundle = buildProgressBundle();
                    bundle.putBoolean("CONTACT_FORCE_NOTIFY", true);
                }
                // The float progress is truncated to an int out of 100.
                progressListener7.onProgress((int) progress, 100, bundle);
            } finally {
                nameLock.unlock();
            }
        }
    }

    @Override
    protected void setStep(final int progressStep) {
        // Ensure progress to be 100% when stepping
        if (progressStep > this.step) {
            // Reports the step being left as complete before switching, for example 10 when moving
            // from step 2 to step 3.
            updateProgress(1f);
            this.step = progressStep;
            // Moving to the terminal step Integer.MAX_VALUE reports 100 once more under the new
            // step.
            if (this.step == Integer.MAX_VALUE)
                updateProgress(1f);
        }
    }
}
