/*
 * Wraps a response body stream so that a read failure on an aborted request surfaces as
 * RequestAbortedException rather than the raw IOException. Every method except the three read
 * overloads passes straight through to the wrapped stream. When a read throws, the wrapper asks
 * the response for the request that produced it. If that request reports it was aborted, the
 * wrapper reads the request's connection adapter from a field by reflection, releases that
 * connection, and replaces the exception. Failures on requests that were not aborted are rethrown
 * unchanged.
 */
package com.lenovo.leos.cloud.lcp.http;

import java.io.IOException;
import java.io.InputStream;

import com.lenovo.leos.cloud.lcp.http.exception.RequestAbortedException;
import com.lenovo.leos.cloud.lcp.common.util.ReflectionUtils;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.conn.AbstractClientConnAdapter;

public class AbortAwareInputStream extends InputStream {

    private InputStream delegateStream = null;

    private HttpResponseWrapper response = null;

    /**
     * Name of the field read reflectively from the request; if the field does not exist, no
     * adapter is found and the release step is skipped.
     */
    private String releaseTriggerFieldName = "releaseTrigger";

    public AbortAwareInputStream(HttpResponseWrapper httpResponse, InputStream delegateInputStream) {
        if (delegateInputStream == null || httpResponse == null) {
            throw new IllegalArgumentException("Parameter LCPHttpResponse and  InputStream  can not be null");
        }
        delegateStream = delegateInputStream;
        response = httpResponse;
    }

    @Override
    public void mark(int readlimit) {
        delegateStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return delegateStream.markSupported();
    }

    @Override
    public int available() throws IOException {
        return delegateStream.available();
    }

    @Override
    public void close() throws IOException {
        delegateStream.close();
    }

    @Override
    public void reset() throws IOException {
        delegateStream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return delegateStream.skip(byteCount);
    }

    @Override
    public int read() throws IOException {
        try {
            return delegateStream.read();
        } catch (IOException ex) {
            throw toAbortException(response, ex);
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return delegateStream.read(buffer);
        } catch (IOException ex) {
            throw toAbortException(response, ex);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            return delegateStream.read(buffer, offset, length);
        } catch (IOException ex) {
            throw toAbortException(response, ex);
        }
    }

    /**
     * Returns the original exception when the request is null or not aborted, so only aborted
     * requests change the exception type.
     */
    private IOException toAbortException(HttpResponseWrapper response, IOException ex) {
        HttpRequestBase request = response.getRequest();
        IOException toReturn = ex;
        if (null != request && request.isAborted()) {
            AbstractClientConnAdapter releaseTrigger = findConnectionAdapter(request);
            // The adapter can be null when the field is missing or holds null; the abort exception
            // is still returned in that case.
            if (null != releaseTrigger)
                releaseTrigger.releaseConnection();
            toReturn = new RequestAbortedException();
        }
        return toReturn;
    }

    /**
     * NoSuchFieldException is swallowed and yields null, so a missing field never turns a read
     * failure into a different error.
     */
    private AbstractClientConnAdapter findConnectionAdapter(HttpRequestBase request) {
        AbstractClientConnAdapter adapter = null;
        try {
            adapter = (AbstractClientConnAdapter) ReflectionUtils.getFieldValue(request, releaseTriggerFieldName);
        } catch (NoSuchFieldException e) {
            // ignore
        }
        return adapter;
    }
}
