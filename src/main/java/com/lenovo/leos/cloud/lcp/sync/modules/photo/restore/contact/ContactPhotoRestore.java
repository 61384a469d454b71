/*
 * Pushes local contact photo changes to the cloud and then writes cloud photos into the local
 * contacts database, both driven by a checksum result computed before this step runs. doWork runs
 * the upload phase (buildTrackType, step 2) and then the download phase (collectCloudDiff, step
 * 3); an exception in the first skips the second. The upload phase first sends (sid, psid) pairs
 * for photos the server already holds, then turns the remaining changed contacts into adler keys
 * and queues one upload per key in PhotoUploadManager. The download phase builds a psid to
 * contact-sid map and asks the server where those photos are. It then downloads them through
 * PhotoDownloadManager, whose visitor applies photo operations in batches kept under a byte
 * budget, and finally caches checksums of the written photos. The phases share the
 * PhotoCidLengthCache maps, contactPhotoSids, cidsBuilder and the progress counters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.os.TransactionTooLargeException;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.Checksum;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.PairListRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.PsidListRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncCheckResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.PhotoDownloadManager;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.PhotoDownloader;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.PhotoDownloader.PhotoItem;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.PhotoUploadManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task.portrait.sync.restore.PhotoDiffSyncStep;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator.ContactEntryVisitor;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.AdlerChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactBatchOps;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoRestore extends PhotoDiffSyncStep {
    /**
     * Prefs key for the byte budget of one batch of photo operations; a
     * TransactionTooLargeException in the download visitor stores half the current budget here.
     */
    private static String TRANSACTION_SIZE_KEY = "DB_BINDER_TRANSACTION_SIZE";
    /**
     * Photos expected in the upload phase, the cloud-diff ids plus the cloud-add ids; it is the
     * divisor for upload progress.
     */
    protected int totalPhotos = 0;
    /**
     * Divisor for download progress: the server-add entries plus the server-diff csids.
     */
    protected int restorePhotoCount = 0;
    /**
     * Maps each server photo id (psid) to the set of contact sids that receive that photo, so one
     * photo can go to several contacts; addPhotoMapping fills it and the download phase reads it.
     */
    protected Map<String, Set<String>> contactPhotoSids = new HashMap<String, Set<String>>();
    protected SyncCheckResult portraitChecksumResponse;
    /**
     * Supplies the cid, sid and adler lookup maps used by both phases; the download phase also
     * writes into its sidToName and cidToName maps.
     */
    private PhotoCidLengthCache photoCidCache;
    /**
     * Count of photo writes done by the download visitor; it is the numerator of download
     * progress.
     */
    private int downloadedCount = 0;
    /**
     * Comma-prefixed list of raw contact ids that got a photo, for example ",12,40";
     * saveContactPortraitAdler turns it into an SQL IN list.
     */
    private StringBuilder cidsBuilder = new StringBuilder();
    /**
     * Budget in bytes for one applied batch: 500 * 1024 = 512000 by default, or the smaller value
     * stored after a failed transaction.
     */
    private long maxTransactionSize = Prefs.getLong(TRANSACTION_SIZE_KEY, 500 * 1024);
    private PhotoUploadManager photoWriter = new PhotoUploadManager();
    private PhotoDownloadManager photoDownloader = new PhotoDownloadManager();

    public ContactPhotoRestore(ProgressListener2 stepListener, PhotoCidLengthCache photoCidLengthCache,
            SyncCheckResult portraitChecksumResponse) {
        super(stepListener, null, null);
        this.photoCidCache = photoCidLengthCache;
        this.portraitChecksumResponse = portraitChecksumResponse;
    }

    @Override
    protected void doWork() throws SyncException, SyncException2, IOException {
        this.buildTrackType();
        this.collectCloudDiff();
    }

    @Override
    protected void buildTrackType() throws SyncException, IOException {
        // totalPhotos is computed first because the next two steps remove matched ids from the
        // cDiff and cAdd lists they obtain from the checksum result.
        setStep(2);
        computeTotalPhotos();

        sendFastBackup();

        uploadChangedPhotos();
    }

    protected void computeTotalPhotos() {
        totalPhotos = portraitChecksumResponse.getCDiffIds().size() + portraitChecksumResponse.getCAddIds().size();
    }

    /**
     * Collects (client sid, server psid) pairs from the exist and cExist arrays, lets subclasses
     * see the request and posts it; the ids matched here are removed from the diff and add lists.
     */
    private void sendFastBackup() throws IOException, SyncException {
        PairListRequest fastBackupRequest = new PairListRequest();
        List<String> cDiff = portraitChecksumResponse.getCDiffIds();

        addExistingSids(cDiff, fastBackupRequest);
        addFastBackupCids(fastBackupRequest);
        onFastBackupPrepared(fastBackupRequest); // callback
        sendFastBackupRequest(fastBackupRequest);
    }

    /**
     * For each cExist entry whose cid is in cAdd, pairs the contact's cached sid with the entry's
     * psid. Example: cAdd ["7"] and entry {cid:"7", psid:"p9"} with cached sid "s3" give the pair
     * (s3, p9) and leave cAdd empty. The cid is removed even when no sid is cached, and nothing is
     * done when cAdd is empty.
     */
    private void addFastBackupCids(PairListRequest fastBackupRequest) {
        JSONArray cExist = portraitChecksumResponse.getCExistArray();
        List<String> cAdd = portraitChecksumResponse.getCAddIds();

        if (cAdd == null || cAdd.size() == 0) {
            return;
        }
        for (int i = 0; i < cExist.length(); i++) {
            JSONObject item = cExist.optJSONObject(i);
            String cid = item.optString("cid");
            String psid = item.optString("psid");

            if (cAdd.contains(cid)) {
                // Integer.valueOf throws NumberFormatException if the cid string is not numeric.
                String csid = ContactCache.getCachedSid(Integer.valueOf(cid), getUsername());
                if (!TextUtils.isEmpty(csid)) {
                    fastBackupRequest.addPair(csid, psid);
                } else {
                    Log.d("DEBUG_TAG", "cid:" + cid + ",can't find sid");
                }
                // The argument is a String, so remove(Object) drops the equal element rather than
                // removing by index.
                cAdd.remove(cid);
            }

        }
        return;
    }

    /**
     * Works like addFastBackupCids but matches on the client sid (csid) of each exist entry; each
     * matched sid is paired with its psid and removed from sids. It does nothing when sids is null
     * or empty.
     */
    protected void addExistingSids(List<String> sids, PairListRequest fastBackupRequest) {
        JSONArray exist = portraitChecksumResponse.getExistArray();
        if (sids == null || sids.size() == 0) {
            return;
        }
        for (int i = 0; i < exist.length(); i++) {
            JSONObject item = exist.optJSONObject(i);
            String csid = item.optString("csid");
            String psid = item.optString("psid");

            if (sids.contains(csid)) {
                fastBackupRequest.addPair(csid, psid);
                sids.remove(csid);
            }

        }
        return;
    }

    /**
     * Subclass hook, called after the pairs are added and before the request is sent; the default
     * is empty.
     */
    protected void onFastBackupPrepared(PairListRequest fastBackupRequest) {

    }

    /**
     * Skips the network call when there are no pairs. A nonzero "result" in the JSON reply becomes
     * a SyncException carrying the reply, and a reply that does not parse is wrapped the same way.
     */
    private void sendFastBackupRequest(PairListRequest fastBackupRequest) throws IOException, SyncException {
        if (fastBackupRequest.getPairCount() == 0) {
            return;
        }
        String buzzURI = "v5/fast/photoback.action";
        HttpRequest2 uriRoller = ContactUtils.createRequest(buzzURI);
        String resp = postData(uriRoller, fastBackupRequest.toBytes(), true);
        try {
            JSONObject json = new JSONObject(resp);
            int result = json.optInt("result");
            if (result != 0) {
                throw new SyncException(resp);
            }
        } catch (JSONException e) {
            throw new SyncException(e);
        }
    }

    /**
     * cAdd ids are merged into cDiff as sids, subclasses see the merged list, and the sids become
     * a set of adler keys, so contacts sharing one photo key cause a single upload.
     */
    private void uploadChangedPhotos() throws IOException, SyncException {
        List<String> cDiffList = portraitChecksumResponse.getCDiffIds();
        List<String> cAddList = portraitChecksumResponse.getCAddIds();
        addCidsToDiff(cDiffList, cAddList);
        onDiffSidsReady(cDiffList);
        Set<String> len2Upload = collectAdlerForSids(cDiffList);

        uploadPhotosByAdler(len2Upload);

    }

    /**
     * Each adler key uploads one part for all the cids that share it, and progress moves on per
     * key even when the key has no cids. Example: with 3 keys and totalPhotos 4, progress goes
     * 0.25, 0.5, 0.75. The result of photoWriter.execute becomes the step result only after every
     * part is queued.
     */
    private void uploadPhotosByAdler(Set<String> len2Upload) throws SyncException {
        if (len2Upload == null || len2Upload.size() == 0) {
            return;
        }
        int cur = 0;
        Iterator<String> iter = len2Upload.iterator();
        while (iter.hasNext()) {
            String clientAdler = iter.next();
            Set<Integer> cids = photoCidCache.getSidToCids().get(clientAdler);
            if (cids != null) {
                uploadPhotoForCids(cids, cur);
            }
            cur++;
            updateProgress((1.0f * cur / totalPhotos));
        }
        this.result = photoWriter.execute();
    }

    /**
     * Joins the cached sids of the cids into one comma list, for example cids {3, 8} with sids "a"
     * and "b" give "a,b". The first cid that has a sid supplies the contact record and the server
     * adler name. If no cid has a sid, nothing is uploaded and cloudDiffCount stays the same.
     */
    private void uploadPhotoForCids(Set<Integer> cids, int cur) throws SyncException {
        int count = 0;
        String serverAdler = null;
        StringBuilder contactSids = new StringBuilder();
        RawContact rc = null;
        for (Integer cid : cids) {
            String sid = ContactCache.getCachedSid(Integer.valueOf(cid), getUsername());
            if (TextUtils.isEmpty(sid)) {
                continue;
            }
            if (count != 0) {
                contactSids.append(",");
            }
            contactSids.append(sid);
            count++;
            if (rc == null) {
                rc = database.getContact(cid);
                serverAdler = photoCidCache.getCidToName().get(cid);
            }
        }

        if (rc != null) {
            writePhotoStream(contactSids.toString(), serverAdler, Integer.valueOf(rc.status), cur);
            cloudDiffCount++;
        }
    }

    /**
     * Each sid is mapped to a cid through ContactCache and then to a client adler through
     * getCidToSid; a sid without a cid or an adler is dropped.
     */
    private Set<String> collectAdlerForSids(List<String> cDiffList) {
        Set<String> len2Upload = new HashSet<String>();
        for (int i = 0; i < cDiffList.size(); i++) {
            String sid = cDiffList.get(i);
            Integer cid = ContactCache.getCidBySid(sid, getUsername());
            if (cid == null) {
                continue;
            }
            String cAdler = photoCidCache.getCidToSid().get(cid);
            if (cAdler != null) {
                len2Upload.add(cAdler);
            }
        }
        return len2Upload;
    }

    /**
     * cAdd holds cids while cDiff holds sids, so each cid is converted through ContactCache, and
     * cids with no cached sid are left out.
     */
    private void addCidsToDiff(List<String> cDiffList, List<String> cAddList) {
        // 合并，本地新加载的照片，添加到diff列表中
        for (String cid : cAddList) {
            String sid = ContactCache.getCachedSid(Integer.valueOf(cid), getUsername());
            if (!TextUtils.isEmpty(sid)) {
                cDiffList.add(sid);
            }
        }
    }

    protected void onDiffSidsReady(List<String> cDiffList) {

    }

    /**
     * Opens the photo for the given id through ContactPhotoLoader; if no stream is returned, no
     * upload part is queued.
     */
    private void writePhotoStream(String contactSid, String adler, Integer dataCid, int cur) throws SyncException {
        InputStream is = ContactPhotoLoader.openPhotoStream(context, dataCid.longValue());
        if (is != null) {
            photoWriter.uploadPart(contactSid, adler, is, cur);
        }
    }

    @Override
    protected void collectCloudDiff() throws IOException, SyncException2, SyncException {
        setStep(3);
        computeRestorePhotoCount();
        JSONArray saddJsonArray = portraitChecksumResponse.getSAddArray();
        addPhotoMapping(saddJsonArray);

        JSONArray sdiffJsonArray = portraitChecksumResponse.getSDiffArray();
        addPhotoMapping(sdiffJsonArray);
        onPhotoMappingReady();

        downloadAndSavePhotos();

        saveContactPortraitAdler();
    }

    protected void onPhotoMappingReady() {

    }

    protected void computeRestorePhotoCount() {
        restorePhotoCount = portraitChecksumResponse.getSAddArray().length()
                + portraitChecksumResponse.getSDiffCsids().size();

    }

    /**
     * Reads back the photo rows (photo mimetype, data15 not null) of every contact in cidsBuilder
     * and caches, for each one, its server adler name with the Adler-32 of the stored bytes.
     * deleteCharAt(0) strips the leading comma in place, so ",12,40" becomes "12,40". Nothing is
     * queried when no photo was written.
     */
    private void saveContactPortraitAdler() {
        long start = System.currentTimeMillis();

        if (cidsBuilder.length() > 0) {
            cidsBuilder.deleteCharAt(0);
            String where = "raw_contact_id in (" + cidsBuilder.toString()
                    + ") and mimetype = ? and data15 is not null ";
            String[] whereArg = { CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
            database.visitContactsQuery(new ContactEntryVisitor() {

                @Override
                public boolean visit(ContactData data, int cur, int total) {
                    String serverAdler = photoCidCache.getCidToName().get(data.rawContactId);
                    long computeAdler32 = Checksum.bytesAdler32(data.dataBlob);
                    AdlerChecksum cportrait = AdlerChecksum.create(data.rawContactId, serverAdler,
                            String.valueOf(computeAdler32));
                    ContactCache.putContactPortrait(context, cportrait, getUsername());

                    // Returning false ends the query walk once the step is cancelled.
                    return !isCancelled();
                }
            }, where, whereArg, null);
        }

        Log.d("DEBUG_TAG", "saveRestoreContactPortrait adler32 ####:" + (System.currentTimeMillis() - start));
    }

    private void downloadAndSavePhotos() throws CancelException, IOException, SyncException2, SyncException {
        // Nothing is requested when no server photo maps to a local contact with a positive cid.
        if (contactPhotoSids == null || contactPhotoSids.size() == 0) {
            return;
        }

        photoDownloader.setPhotoVisitor(new PhotoDownloader.PhotoVisitor() {

            @Override
            public void onPhotoBytes(String contactSid, byte[] photoBytes, PhotoDownloader photoDownloader) {
                int photoLength = photoBytes.length;
                // A photo larger than the whole budget is skipped, because it cannot fit in any
                // batch.
                if (photoLength > maxTransactionSize) {
                    return;
                }

                Set<String> csids = contactPhotoSids.get(contactSid);

                if (csids == null) {
                    return;
                }
                // Every contact sharing the photo gets its own operations, so a photo shared by
                // three contacts adds its length to the counter three times.
                for (String sid : csids) {
                    try {
                        Integer cid = ContactCache.getCidBySid(sid, getUsername());
                        if (cid == null || cid == 0) {
                            continue;
                        }
                        ArrayList<ContentProviderOperation> ops = photoDownloader.getOperations();
                        long opsTransactionCounter = photoDownloader.getTransactionCounter();

                        // Pending operations are applied before the next photo would reach the
                        // budget. Example: with a budget of 512000, a counter of 400000 and a
                        // photo of 150000, the sum 550000 is at least 512000, so the batch is
                        // applied and the counter ends at 150000.
                        if (opsTransactionCounter + photoLength >= maxTransactionSize) {
                            synchronized (ContactPhotoRestore.this.photoDownloader) {
                                ContactBatchOps.applyBatch2(context, ops);
                                opsTransactionCounter = 0;
                            }

                        }
                        appendPhotoOps(ops, cid, photoBytes, photoCidCache.getSidToName().get(contactSid));

                        opsTransactionCounter += photoLength;
                        photoDownloader.setTransactionCounter(opsTransactionCounter);
                        downloadedCount += 1;
                        updateProgress((1.0f * downloadedCount / restorePhotoCount));
                    } catch (SyncException2 e) {
                        LogUtil2.logError(e);
                        if (e.getCause() instanceof TransactionTooLargeException) {
                            // The halved budget is only read when a new instance initialises
                            // maxTransactionSize from Prefs.
                            Prefs.putLong(TRANSACTION_SIZE_KEY, maxTransactionSize / 2);
                        }
                        result = 2;
                    }
                }
            }
        });
        // Must run before addItems: parsing fills sidToName, which the visitor reads for each
        // downloaded photo.
        List<PhotoItem> mimeItemList = parseMimeItems();
        photoDownloader.addItems(mimeItemList);
        photoDownloader.execute();
    }

    /**
     * Asks the server for the photos' locations. nfs entries give a path and objectKey entries
     * give a key, and each entry records its sid and adler in sidToName.
     */
    private List<PhotoItem> parseMimeItems() throws IOException, SyncException {
        ChecksumResponse photoBatchRestoreResponse = requestPhotoRevert();
        JSONArray nfsArray = photoBatchRestoreResponse.getNfsPt();
        JSONArray pilotArray = photoBatchRestoreResponse.getObjectKey();

        List<PhotoItem> mimeItemList = new ArrayList<PhotoItem>();
        int i;
        for (i = 0; i < nfsArray.length(); i++) {
            JSONObject nfsItem = nfsArray.optJSONObject(i);
            String sid = nfsItem.optString("sid");
            String path = nfsItem.optString("path");
            String adler = nfsItem.optString("adler");
            photoCidCache.getSidToName().put(sid, adler);
            mimeItemList.add(new PhotoItem(sid, path, null));
        }

        for (i = 0; i < pilotArray.length(); i++) {
            JSONObject pilotItem = pilotArray.optJSONObject(i);
            String sid = pilotItem.optString("sid");
            String objectKey = pilotItem.optString("key");
            String adler = pilotItem.optString("adler");
            photoCidCache.getSidToName().put(sid, adler);
            mimeItemList.add(new PhotoItem(sid, null, objectKey));
        }
        return mimeItemList;
    }

    /**
     * Puts every psid from contactPhotoSids into one request, reporting progress over the psid
     * count and checking cancellation before each one is added.
     */
    private ChecksumResponse requestPhotoRevert() throws IOException, SyncException {
        PsidListRequest request = new PsidListRequest();
        int count = 0;
        for (String psid : contactPhotoSids.keySet()) {
            updateProgress(1.0f * (++count) / contactPhotoSids.size());
            checkCancelled();
            request.addPsid(psid);
        }
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPimAddresses(),
                "v5/batch/photorevert.action", lenovoId,
                "addressbook.sync.example");
        String responseStr = postData(roller, request.toBytes(), false);
        ChecksumResponse photoBatchRestoreResponse = new ChecksumResponse(responseStr);
        return photoBatchRestoreResponse;
    }

    /**
     * Records psid to csid for each entry whose csid resolves to a positive local cid; a repeated
     * csid adds nothing because the value is a set.
     */
    private void addPhotoMapping(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            String psid = item.optString("psid");
            String csid = item.optString("csid");
            Integer cid = ContactCache.getCidBySid(csid, getUsername());

            if (cid == null || cid <= 0) {
                continue;
            }

            Set<String> csidsSet = contactPhotoSids.get(psid);
            if (csidsSet == null) {
                csidsSet = new HashSet<String>();
                contactPhotoSids.put(psid, csidsSet);
            }
            csidsSet.add(csid);

        }
    }

    /**
     * Synchronized on this instance. It looks up the contact's existing photo row id in
     * cidToCount, then records the server adler in cidToName and appends the cid to cidsBuilder
     * for the checksum pass.
     */
    private synchronized void appendPhotoOps(List<ContentProviderOperation> ops, Integer cid, byte[] photoBytes,
            String serverAdler) throws SyncException2 {
        Integer fieldId = photoCidCache.getCidToCount().get(cid);
        addPhotoOperations(ops, photoBytes, fieldId, cid);
        photoCidCache.getCidToName().put(cid, serverAdler);
        cidsBuilder.append(",").append(cid);
    }

    /**
     * With no existing row, only the insert is added and counted as a local add. With an existing
     * row, the operation from markDeletedOperation for the old row comes before the insert, and
     * the write is counted as a local diff.
     */
    private List<ContentProviderOperation> addPhotoOperations(List<ContentProviderOperation> ops, byte[] photoBytes,
            Integer fieldId, Integer cid) {
        ContactData photo = new ContactData();
        photo.mimeType = CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
        photo.rawContactId = cid;
        photo.dataBlob = photoBytes;
        if (fieldId == null) {
            localAddCount += 1;
            database.applyBatchForContact(ops, photo, cid);
        } else {
            localDiffCount += 1;
            ops.add(database.markDeletedOperation(fieldId));
            database.applyBatchForContact(ops, photo, cid);
        }

        return ops;
    }

    @Override
    public Bundle buildProgressBundle() {
        Bundle bundle = super.buildProgressBundle();
        bundle.putInt("PHOTO_LOCAL_ADD", localAddCount);
        bundle.putInt("PHOTO_LOCAL_DIFF", localDiffCount);
        bundle.putInt("PHOTO_CLOUD_ADD", cloudAddCount);
        bundle.putInt("PHOTO_CLOUD_DIFF", cloudDiffCount);
        return bundle;
    }
}
