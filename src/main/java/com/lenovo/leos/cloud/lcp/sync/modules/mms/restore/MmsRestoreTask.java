/*
 * Restores MMS messages from the server onto the device. execute2 loads the local messages,
 * requires batch delete on API 19 and above, runs a checksum and passes the response to
 * applyChecksum. applyChecksum first calls dao.toggleLocked for each fetched entity that matches a
 * diff, then builds one restore request per matching server add, downloads each message with
 * MmsRevertRequest and writes it through the dao. The stages share fields: backupEntities,
 * entities, result, successCount, failureCount and the current step. notifyProgress maps that step
 * and a 0..1 fraction onto one overall percentage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.restore;

import android.os.Build;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.ZipUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum.MmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.backup.MmsTaskAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreTask extends MmsTaskAdapter {

    /**
     * MmsFileUtil gets the context here, before restoreEntity and MmsRevertRequest call its temp
     * file and cache helpers.
     */
    public MmsRestoreTask() {
        super(SyncDataType.SyncDataKind.MMS);
        MmsFileUtil.setContext(ContextUtil.getContext());
    }

    @Override
    public void execute2() throws CancelException, IOException {
        // elapsedTime, set in the finally block, holds the end timestamp, not a duration.
        startTime = System.currentTimeMillis();
        if (problemResolver != null) {
            buildTrackType();
        }

        // This snapshot of local messages is what dao.isDuplicate compares against, so messages
        // already on the device are skipped.
        backupEntities = dao.getMmsList(context);

        try {
            setStep(1);
            // batch delete must be available before restoring on API 19+
            if (Build.VERSION.SDK_INT >= 19) {
                if (!SmsUtils.verifyBatchDelete()) {
                    // Returning here still runs the finally block, so progress still ends at 100
                    // even though no checksum was made.
                    result = 10;
                    return;
                }
            }
            notifyProgress(1.0F);
            ChecksumResponse checksum = performChecksum(false);
            // performChecksum reports failure through result, so the changes are only applied when
            // it left result at 0.
            if (result == 0) {
                applyChecksum(checksum);
            }
        } finally {
            if (checksumBlocks != null) {
                checksumBlocks.clear();
            }
            // notify a complete
            setProgressStatus(Integer.MAX_VALUE);
            notifyProgress(1.0F);
            elapsedTime = System.currentTimeMillis();
        }
    }

    /**
     * The download is unzipped into a sibling directory named after the temp file path plus "1",
     * and that directory is handed to the dao. A duplicate is skipped without touching
     * successCount. An IOException removes the partly written message and propagates, ending the
     * restore. A JSONException removes the message, is logged, and lets the loop go on. The cache
     * directory is deleted on every path.
     */
    private void restoreEntity(RequestMmsEntity entity) throws IOException {
        try {
            if (!dao.isDuplicate(context, entity, backupEntities)) {
                String zipDir = entity.getTmpFilepath() + "1";
                ZipUtil zipManager = new ZipUtil();
                zipManager.unzip(entity.getTmpFilepath(), zipDir);
                dao.restoreMms(context, entity, new File(zipDir));
                successCount++;
            }
        } catch (IOException ioe) {
            dao.deleteMms(context, entity);
            throw ioe;
        } catch (JSONException jsonEx) {
            dao.deleteMms(context, entity);
            LogUtil2.logError(jsonEx);
        } finally {
            MmsFileUtil.deleteMmsCacheDir();
        }
    }

    /**
     * If no diff matches the entity on address, date and type, nothing is changed.
     */
    private void applyUpdate(RequestMmsEntity entity, ChecksumResponse checksum) throws JSONException {
        JSONObject needUpdateObject = findUpdateObject(entity, checksum);
        if (needUpdateObject != null) {
            long date = needUpdateObject.getLong("date");
            int type = needUpdateObject.getInt("type");
            String address = needUpdateObject.getString("address");
            dao.toggleLocked(context, date, type, address);
        }
    }

    /**
     * The request body is posted to the revert endpoint, and the returned entity, carrying the
     * path of its downloaded zip, is restored at once.
     */
    private void revertAndRestore(MmsRestoreRequest request) throws IOException {
        MmsRevertRequest revert = new MmsRevertRequest(request.getBody(), getRequestSender());
        RequestMmsEntity entity = revert.execute();
        restoreEntity(entity);
    }

    /**
     * If the checksum shows neither diffs nor server adds, result is set to 0 and nothing else
     * runs. Otherwise two timed pauses come first, then the diffs, then the adds.
     */
    private void applyChecksum(ChecksumResponse checksum) throws CancelException, IOException {
        if (!checksum.hasServerAdds() && !checksum.hasDiffs()) {
            result = 0;
        } else {
            mockEncrypt();
            mockGzip();

            if (checksum.hasDiffs()) {
                setStep(107);
                // The divisor is the number of diffs, but the loop runs once per fetched entity
                // and counts in failureCount, so this fraction can pass 1.
                float size = (float) checksum.getDiffs().length();
                // The server list is fetched at most once and cached in entities, which
                // buildRequests reuses.
                if (entities == null) {
                    entities = fetchEntities();
                }
                for (RequestMmsEntity entity : entities) {
                    try {
                        notifyProgress(failureCount / size);
                        applyUpdate(entity, checksum);
                        failureCount++;
                        if (isCancelled()) {
                            throw new CancelException();
                        }
                    } catch (JSONException e) {
                        LogUtil2.logError(e);
                        // A malformed diff entry aborts the whole restore instead of skipping one
                        // message.
                        throw new IllegalStateException("Unexcepted JSONException occured", e);
                    }
                }
            }
            if (checksum.hasServerAdds()) {
                // buildRequests reports progress before setStep(105), so its fractions land in
                // step 107 (30 to 50) when diffs were applied, or stay fixed at 29 under step 104.
                List<MmsRestoreRequest> requestBodies = buildRequests(checksum);
                setStep(105);
                float size = (float) requestBodies.size();
                for (MmsRestoreRequest requestBody : requestBodies) {
                    checkCancelled();
                    // successCount only grows for restored non-duplicates: after 2 of 4 requests
                    // it gives 0.5, which step 105 reports as 74.
                    notifyProgress(successCount / size);
                    revertAndRestore(requestBody);
                }
            }

        }
    }

    /**
     * This is a linear scan of the server adds, matched on address, date and type. A match is
     * returned only when the entity is not already on the device, else null. JSON errors become an
     * IllegalStateException.
     */
    private JSONObject findRequestObject(RequestMmsEntity entity, ChecksumResponse checksum) {
        JSONArray preRequeset = checksum.getServerAdds();
        for (int i = 0; i < preRequeset.length(); i++) {
            try {
                JSONObject jsonObject = preRequeset.getJSONObject(i);
                if (entity.getAddress().equals(jsonObject.getString("address"))
                        && entity.getDate() == jsonObject.getLong("date")
                        && entity.getType() == jsonObject.getInt("type")) {
                    if (!dao.isDuplicate(context, entity, backupEntities)) {
                        return jsonObject;
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        return null;
    }

    /**
     * This is the same match as findRequestObject, but with no duplicate check, and JSONException
     * goes to the caller.
     */
    private JSONObject findUpdateObject(RequestMmsEntity entity, ChecksumResponse checksum) throws JSONException {
        JSONArray preRequeset = checksum.getDiffs();
        for (int i = 0; i < preRequeset.length(); i++) {
            JSONObject jsonObject = preRequeset.getJSONObject(i);
            if (entity.getAddress().equals(jsonObject.getString("address"))
                    && entity.getDate() == jsonObject.getLong("date")
                    && entity.getType() == jsonObject.getInt("type")) {
                return jsonObject;
            }
        }
        return null;
    }

    /**
     * This only reports step 103 (28 percent) and pauses 800 ms. If the sleep is interrupted, the
     * warning is logged and checkCancelled is skipped.
     */
    private void mockEncrypt() throws CancelException {
        try {
            setStep(103);
            notifyProgress(1.0F);
            Thread.sleep(800);
            checkCancelled();
        } catch (InterruptedException e) {
            Log.w("MmsRestoreTask", "mockEncrpyt InterruptedException", e);
        }
    }

    /**
     * Like mockEncrypt, but it reports step 104 (29 percent).
     */
    private void mockGzip() throws CancelException {
        try {
            setStep(104);
            notifyProgress(1.0F);
            Thread.sleep(800);
            checkCancelled();
        } catch (InterruptedException e) {
            Log.w("MmsRestoreTask", "mockGzip InterruptedException", e);
        }
    }

    /**
     * Each entity that matches a non-duplicate server add gets its own single-message request, all
     * sharing the user id and the pid "-1". Progress runs as index over the entity count: the 3rd
     * of 4 entities reports 0.75, matched or not.
     */
    private List<MmsRestoreRequest> buildRequests(ChecksumResponse checksum) throws CancelException, IOException {
        if (entities == null) {
            entities = fetchEntities();
        }
        int index = 1;
        float size = (float) entities.size();
        String deviceId = LsfWrapper.getUserId();
        String pid = "-1";
        List<MmsRestoreRequest> requests = new ArrayList<MmsRestoreRequest>();
        for (RequestMmsEntity entity : entities) {
            JSONObject needRestoreObject = findRequestObject(entity, checksum);
            if (needRestoreObject != null) {
                MmsRestoreRequest request = new MmsRestoreRequest(deviceId, pid);

                try {
                    request.addMessage(needRestoreObject);
                } catch (JSONException e) {
                    throw new IllegalStateException("Unexcepted JSONException occured", e);
                }
                requests.add(request);
                if (isCancelled()) {
                    throw new CancelException();
                }
            }
            notifyProgress(index++ / size);
        }
        if (isCancelled()) {
            throw new CancelException();
        }
        return requests;
    }

    /**
     * The "phonelist" endpoint returns the server's message list, which parseEntities turns into
     * entities.
     */
    private List<RequestMmsEntity> fetchEntities() throws IOException {
        String downloadUrl = "phonelist";
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        HttpRequest2 roller = new HttpRequest2(ServerAddresses.getMmsAddresses(), downloadUrl, lenovoId, "contacts.sync.example");
        String resultString = fetchString(roller, false);
        return parseEntities(resultString);
    }

    /**
     * On a JSON error the entities parsed so far, possibly none, are returned and the error is
     * only logged.
     */
    private List<RequestMmsEntity> parseEntities(String resultString) {
        List<RequestMmsEntity> results = new ArrayList<RequestMmsEntity>();
        try {
            JSONObject msgObject = new JSONObject(resultString);
            JSONArray jsonArray = msgObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                RequestMmsEntity result = new RequestMmsEntity();
                result.fillFromSyncJson(jsonArray.getJSONObject(i));
                results.add(result);
            }
        } catch (JSONException e) {
            Log.w("MmsRestoreTask", "wapperResult unexcepted JSONException", e);
        }
        return results;
    }

    @Override
    protected void notifyProgress(float progress) {
        switch (getStep()) {
            case 1:
                reportProgress(0);
                break;
            case 101:
                reportProgress((int) (20 * progress));
                break;
            case 102:
                reportProgress((int) (7 * progress) + 20);
                break;
            case 103:
                reportProgress(28);
                break;
            case 104:
                reportProgress(29);
                break;
            case 105:
                reportProgress((int) (48 * progress) + 50);
                break;
            case 107:
                reportProgress((int) (20 * progress) + 30);
                break;
            case Integer.MAX_VALUE:
                reportProgress(100);
                break;
            default:
                Log.e("MmsRestoreTask", "MmsRestoreTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
                break;
        }
    }

}
