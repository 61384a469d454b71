/*
 * Shared support for SMS backup tasks: step and progress reporting, building the upload request
 * and batched uploading. Each step owns a fixed band of a 0 to 100 scale, shifted by progressBase,
 * and setStep closes the old band before opening the new one. Uploads go through sendRequestBody,
 * which posts the queued messages, adds the server's counts to successCount and failureCount,
 * records the server time and always clears the request afterwards.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.task.backup;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.task.SmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.CountResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SmsUploadRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;

import java.io.IOException;

/**
 * Sms备份任务的公共支持
 */
public abstract  class SmsTaskAdapter extends SmsChecksumTask {

    /**
     * Added to each step's band in updateProgress for steps 101 to 106.
     */
    protected int progressBase=0;
    /**在 {@link #doWork()} 方法开始执行时记当开始时间，用于记算耗时*/
    protected long startTimeMillis;
    /**用于记录耗时*/
    protected long elapsedMillis;

    public SmsTaskAdapter(SyncDataType taskId) {
        super(taskId);
    }

    @Override
    protected void setStep(int progressStep) {
        Log.d("SmsTaskAdapter.java", "change progress status : " + progressStep);
        // A lower step is only logged; it is still applied.
        if (progressStep < this.step) {
            Log.w(
                    "SmsTaskAdapter.java", "The current progressStep( " + progressStep
                    + ") should bigger than this.progerssStep( " + this.step + ")");
        }

        // Reports the old step at 100% and the new one at 0%, so the bar moves to the start of the
        // new band even if no further progress arrives.
        updateProgress(1f);
        this.step = progressStep;
        updateProgress(0f);
    }

    /**
     * 显示阶段进度，并报告暂停<br>
     * (注意)仅在 Backup {@link #doWork}中需要用到
     *
     * @param progressType {@link #step}
     * @throws CancelException 取消异常
     */
    protected void reportStep(int progressType) throws CancelException {
        try {
            setStep(progressType);
            // The 800 ms pause keeps each stage visible. An interrupt is logged and swallowed,
            // which also skips the cancel check.
            Thread.sleep(800);

            checkCancelled();
        } catch (InterruptedException e) {
            Log.d("SmsTaskAdapter", e.getMessage());
        }
    }

    /**在备份时创建http请求的body.*/
    protected SmsUploadRequest createRequestBody(){
        String userId = LsfWrapper.getUserId();
        String pid="-1";

        SmsUploadRequest requestBody = new SmsUploadRequest(userId, pid);
        return requestBody;
    }

    /**
     * 进度显示阶段汇报
     *
     * @throws CancelException
     */
    protected void runProgressSteps() throws CancelException {
        reportStep(103);
        checkCancelled();
        reportStep(104);
        checkCancelled();
        // Stage 105 is entered without a pause; its band covers the actual upload.
        setStep(105);
    }

    /**
     * 根据当前阶段将阶段内进度折算为总进度
     *
     * @param stepProgress 阶段内进度(0~1)
     */
    protected void updateProgress(float stepProgress) {
        // Example with progressBase 0: step 105 at 0.5 reports 44 + (int) 27.5 = 71. The int cast
        // truncates, so steps 102 to 104 stay at their start until the fraction reaches 1, and
        // steps without a case report nothing.
        switch (step) {
            case 1:
                reportProgress(0f);
                break;
            case 100:
                reportProgress(1f);
                break;
            case 101:
                reportProgress((float) (progressBase + 1 + (int) (40f * stepProgress)));
                break;
            case 102:
                reportProgress((float) (progressBase + 41 + (int) (1f * stepProgress)));
                break;
            case 103:
                reportProgress((float) (progressBase + 42 + (int) (1f * stepProgress)));
                break;
            case 104:
                reportProgress((float) (progressBase + 43 + (int) (1f * stepProgress)));
                break;
            case 105:
                reportProgress((float) (progressBase + 44 + (int) (55f * stepProgress)));
                break;
            case 106:
                reportProgress((float) (progressBase + 95 + (int) (4f * stepProgress)));
                break;
            case Integer.MAX_VALUE:
                reportProgress(100f);
                break;
            default:
                break;
        }
    }

    /**
     * 此方供 UI 显示备份进度用
     */
    @Override
    public Bundle buildProgressBundle() {
        Bundle params = super.buildProgressBundle();
        // countOfUpdate carries failureCount, which sendRequestBody fills with the server's update
        // count.
        params.putInt("countOfAdd", successCount);
        params.putInt("countOfUpdate", failureCount);
        return params;
    }

    /**
     * 上传数据到云sm数据
     *
     * @param requestBody
     * @return
     * @throws IOException
     */
    protected boolean sendRequestBody(SmsUploadRequest requestBody) throws IOException {
        boolean success = true;

        try {
            // An empty request is not posted and counts as success.
            if (requestBody.getData().length() == 0) {
                Log.d("SmsTaskAdapter", "requestBody里面没有data数据，直接返回true");
                return success;
            }

            long startTime = System.currentTimeMillis();
            CountResponse backupResponse = postBackupRequest(requestBody);

            Log.d("SmsTaskAdapter","想要上传："+requestBody.getData().length()+
                    "个,实际备份了："+backupResponse.getAddNum()+"个，"+requestBody);
            LogUtil2.logDebug("SmsTaskAdapter", "singleBackup cost:" + (System.currentTimeMillis() - startTime));

            int code = backupResponse.getResult();
            // A non-zero code returns false without touching the counters; the finally block still
            // clears the request.
            if (code != 0) {
                return false;
            }

            successCount += backupResponse.getAddNum();
            failureCount += backupResponse.getUpdateNum();

            Prefs.putLong("SMS_BACKUP_SERVER_TIME" , backupResponse.getUpdateTime());

            // Sent messages are saved for incremental backup only when the server accounts for
            // every one as added or updated, e.g. 998 added plus 2 updated for 1000 sent.
            if (backupResponse.getAddNum() + backupResponse.getUpdateNum() == requestBody.getSmsList().size()) {
                IncrementalBackupManage.getInstance().saveSmsList(requestBody.getSmsList());
            }
        } finally {
            // Clearing here, even after a failure or exception, lets callers keep filling the same
            // request object.
            requestBody.clearData();
        }

        return success;
    }

    private CountResponse postBackupRequest(SmsUploadRequest requestBody) throws IOException {
        String bckupUrl = "pcs/v3/backup" + "?ys=true";
        UriRoller roller = SmsUtils.createRoller(bckupUrl);
        String respStr = postData(roller, requestBody.toBytes(), true);
        return new CountResponse(respStr);
    }


    /**
     * 如果超过限定数量, 就直接上传接口上报去.
     *
     * @param requestBody
     * @return
     * @throws IOException
     */
    protected boolean backupIfNeeded(SmsUploadRequest requestBody) throws IOException {
        // Below 1000 entries nothing is sent and the caller carries on; at 1000 or more, the
        // upload's result decides.
        if (requestBody.getData().length() < 1000) {
            return true;
        }
        return sendRequestBody(requestBody);
    }

	@Override
	protected String getDefaultTrackType() {
		return "V1_SMS_BACKUP_DEFAULT_FINISH";
	}

}
