/*
 * Describes a segmented download from a plain URL for the transfer executor. Each segment request
 * gets a RangeInterceptor with an inclusive byte range sent in the custom range header. Every
 * segment is fetched from the same URI, which keeps the URL's path and query but takes its host
 * from the configured server addresses. Response data is not handled here, since write does
 * nothing.
 */
package com.lenovo.leos.cloud.lcp.auth;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.http.Endpoint;
import com.lenovo.leos.cloud.lcp.http.HostedRequestUri;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine.RequestInterceptor;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.http.UriRoller.RollingUriRoller;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskAssistant;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class UrlDownloadSource implements TaskAssistant  {
    protected String url;
    public UrlDownloadSource(String url) {
        this.url = url;
    }
    @Override
    public RequestInterceptor createRequest(long offset, long segmentLength) {
        // The end is inclusive: offset 0 with length 8192 gives 0-8191; false selects the custom
        // header.
        return new RangeInterceptor(offset, offset + segmentLength - 1, false);
    }
    
    @Override
    public UriRoller getUriRoller() {
        UriRoller roller;
        try {
            URL u = new URL(url);
            String subffix = u.getPath();
            String query = u.getQuery();
            if (!TextUtils.isEmpty(query)) {
                subffix += "?" + query;
            }
            roller= new HostedRequestUri(new Endpoint(
                    ServerAddresses.getDisk3Addresses()), subffix); 
        } catch (MalformedURLException e) {
            // 地址格式有问题的话，用开发者原始地址下载
            LogUtil2.logError(e);
            roller = new RollingUriRoller(url);
        }
        return roller;
    }

    @Override
    public void write(Object response) throws IOException {
        
    }

    /**
     * Sets the range on every attempt; the standard form is bytes=start-end, the custom header
     * takes plain start-end.
     */
    public static class RangeInterceptor implements RequestInterceptor {
        
        private long rangeStart;
        private long rangeEnd;
        private boolean useStandardRange;

        public RangeInterceptor(long rangeStart, long rangeEnd, boolean useStandardRange) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.useStandardRange = useStandardRange;
        }
        @Override
        public boolean shouldRetry(HttpRequestBase httpRequest,
                Exception retryReasonException) {
            String rangeParam = rangeStart + "-" + rangeEnd;
            if(useStandardRange)
            {
                httpRequest.setHeader("Range", "bytes="+rangeParam);
            }
            else
            {
                httpRequest.setHeader("X-Lenovows-Range", rangeParam);
            }
            // Always false, whatever exception led to this attempt, so the request always goes
            // ahead.
            return false;
        }

        @Override
        public void onResponse(HttpRequestBase httpRequest, HttpResponse httpResponse) {
        }
        
    }

}
