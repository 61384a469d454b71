/*
 * Adds to the auth interceptor the headers one multipart part needs: content type, upload id, byte
 * range, part number and commit flag. They are set only after the base class has put on the
 * authorization header and returned false. The committing part also enables the callback and sends
 * a part count.
 */
package com.lenovo.leos.cloud.lcp.auth;

import android.text.TextUtils;
import android.util.Log;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 上传分片时动态设置的特异HTTP请求头的拦截器。
 */
class PartUploadInterceptor extends AuthInterceptor {
    private String contentType;
    private boolean commit = false;
    private String uploadId;
    private long partNumber;
    private long offset;
    private long rangeEnd;
    
    public PartUploadInterceptor(Session connector, long partNumber, long offset, long length) {
        super(connector);
        this.partNumber = partNumber;
        this.offset = offset;
        // The range end is inclusive: offset 1048576 with length 1048576 gives 1048576-2097151.
        this.rangeEnd = (offset + length - 1);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public void setCommit(boolean commit) {
        this.commit = commit;
    }
    
    public void setUploadId(String uploadId) {
        this.uploadId =uploadId;
    }
    
    @Override
    public boolean shouldRetry(HttpRequestBase request, Exception retryReasonException) {
        if( super.shouldRetry(request, retryReasonException)) {
            // When the base class returns true, no part headers are set.
            return true;
        }

        // An empty content type or upload id leaves that header off rather than sending it blank.
        if (!TextUtils.isEmpty(contentType)) {
            request.setHeader("Content-Type", contentType);
        }
        if (!TextUtils.isEmpty(uploadId)) {
            request.setHeader("X-Lenovows-UploadId", uploadId);
        }
        request.setHeader("X-Lenovows-Range", offset + "-" + rangeEnd);
        request.setHeader("X-Lenovows-Part-Number", String.valueOf(partNumber));
        request.setHeader("X-Lenovows-Commit", String.valueOf(commit));
        Log.d("header",request.getFirstHeader("X-Lenovows-Range")+";"
                +request.getFirstHeader("X-Lenovows-Part-Number")+";"
                +request.getFirstHeader("X-Lenovows-Commit"));
        if (commit) {
            request.setHeader("X-Lenovows-OSS-Callback-Enabled", "true");
            // On the committing part, its own part number is sent as the part count.
            request.setHeader("X-Lenovows-Part-Count",  String.valueOf(partNumber));
        }
        return false;
    }

}
