/*
 * Uploads contact photo parts through a pool of PhotoStreamUploaderV2 tasks that post to the
 * stream photo backup endpoint. Each part goes to the uploader picked by the caller's counter
 * modulo the pool size. When one uploader holds 30 parts, execute starts every finished uploader
 * that has parts, each on its own thread, and blocks while polling every 2 s. Each worker run
 * records a tracking event with its error code.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoUploadManager {
    private int errorCode = 0;
    private List<PhotoStreamUploaderV2> uploaders;

    public PhotoUploadManager(int poolSize) {
        uploaders = new ArrayList<>(poolSize);
        for(int i = 0; i < poolSize; i ++) {
            uploaders.add(new PhotoStreamUploaderV2("v5/stream/photobackup.action"));
        }
    }

    public PhotoUploadManager() {
        this(3);
    }

    /**
     * The flush happens on the caller's thread and blocks until all started uploaders finish.
     */
    public void uploadPart(String contactSid, String adler, InputStream is, int cur) {
        PhotoStreamUploaderV2 freeUploader = pickUploader(cur);
        freeUploader.addPartWithAdler(contactSid, adler, is);
        if(freeUploader.getPartCount() >= 30) {
             execute();
        }
    }

    private PhotoStreamUploaderV2 pickUploader(int cur) {
        // For example, cur 4 with a pool of 3 picks uploader 1.
        int index = cur % uploaders.size();
        return uploaders.get(index);
    }

    private void startUploader(final PhotoStreamUploaderV2 freeUploader) {
        freeUploader.markUnfinished();
        new Thread(new Runnable() {

            public void run() {
                try {
                    // The shared errorCode is reset when each worker starts, so a later success
                    // can replace an earlier failure.
                    errorCode = 0;
                    freeUploader.execute();

                } catch (Exception e1) {
                    LogUtil2.logError(e1);
                    errorCode = ErrorCodeMapper.getErrorCode(e1);
                } finally {
                    // The event is tracked in finally, so it is recorded for both success and
                    // failure.
                    LcpCore.getInstance().getTrackService().track("V1_CONTACT_BACKUP_PHOTO_FINISH",
                            errorCode, 0, 0);
                }
            }
        }).start();
    }

    private void waitForUploads() {
        while(true) {
            boolean isFinish = true;
            for(PhotoStreamUploaderV2 uploader: uploaders) {
                if(!uploader.isFinished()) {
                    isFinish = false;
                }
            }
            if(isFinish) {
                return;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    public int execute() {
        for(PhotoStreamUploaderV2 uploader: uploaders) {
            // Only idle uploaders holding parts are started, so an uploader that is still running
            // is not started a second time.
            if(uploader.isFinished() && uploader.getPartCount() > 0) {
                startUploader(uploader);
            }
        }
        waitForUploads();
        return errorCode;
    }
}
