/*
 * Supplies the per-part request details for one multipart upload to the transfer executor. For
 * each segment it maps the byte offset to a part number through the WriteOdometer and returns a
 * PartUploadInterceptor that adds the auth and range headers. The last segment is marked as the
 * commit. Every part posts to the same URI, built from the CosObject's location path and its
 * callback query.
 */
package com.lenovo.leos.cloud.lcp.auth;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.http.Endpoint;
import com.lenovo.leos.cloud.lcp.http.HostedRequestUri;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine.RequestInterceptor;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskAssistant;
import com.lenovo.leos.cloud.lcp.transfer.segment.WriteOdometer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 文件上传概要
 * 
 */
class CosUploadSource implements TaskAssistant {
    private final Session connector;
    private final CosObject cosObject;
    private final WriteOdometer odometer;
    /**
     * Set after construction and copied into each interceptor as that interceptor is created, so a
     * change reaches only parts created later.
     */
    private volatile String contentType;

    public CosUploadSource(Session connector, CosObject cosObject, WriteOdometer uploadOdometer) {
        this.cosObject = cosObject;
        this.connector = connector;
        this.odometer = uploadOdometer;
    }

    @Override
    public RequestInterceptor createRequest(long offset, long segmentLength) {
        int partNumber = odometer.partNumberOf(offset);
        // Only the last segment's interceptor gets commit true, which adds the callback and
        // part-count headers.
        boolean isLastSegment = odometer.isLastSegment(offset);
        PartUploadInterceptor intercepter = new PartUploadInterceptor(connector,
                partNumber, offset, segmentLength);
        intercepter.setContentType(contentType);
        intercepter.setCommit(isLastSegment);
        intercepter.setUploadId(cosObject.getUploadId());
        return intercepter;
    }

    @Override
    public UriRoller getUriRoller() {
        String subffix = "";
        String queryString = cosObject.getCallbackQuery();
        // The query is appended only when present, e.g. a callback query x=1 gives the suffix
        // ?x=1.
        if (!TextUtils.isEmpty(queryString)) {
            subffix += "?" + queryString;
        }
        UriRoller d1;
        String writeLocation = cosObject.getUrl();
        try {
            URL url = new URL(writeLocation);
            subffix = url.getPath() + subffix;
            d1 = new HostedRequestUri(new Endpoint(ServerAddresses.getDisk3Addresses()), subffix);
            return d1;
        } catch (MalformedURLException e) {
            // 地址格式有问题的话，用开发者原始地址进行上传
            LogUtil2.logError(e);
            // Here the suffix holds only the query part, appended to the full location.
            return new HostedRequestUri(
                    new UriRoller.RollingUriRoller(writeLocation), subffix);
        }
    }

    @Override
    public void write(Object response) throws IOException {
        try {
            // The response is only logged; nothing is parsed or stored.
            String responseText = String.valueOf(response);
            LogUtil2.logMessage(responseText);
        } catch (Exception e) {
            throw new IOException("Cos response is not JSON, check if network setting issue.");
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

}
