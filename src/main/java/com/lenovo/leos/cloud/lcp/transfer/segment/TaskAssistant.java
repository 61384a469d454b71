/*
 * Per-transfer helper: builds the request interceptor for a byte range given by offset and length,
 * supplies the URI source and accepts segments.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;

import java.io.IOException;

public interface TaskAssistant {
    void write(Object segment) throws IOException;
    HttpRequestMachine.RequestInterceptor createRequest(long offset,long length);
    UriRoller getUriRoller();
}
