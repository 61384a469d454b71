/*
 * Runs HTTP GET, POST and PUT calls through an attempt loop that takes its target from a UriRoller
 * and its client from HttpClientFactory, and returns text, bytes or the raw HttpResponse. The
 * public post, put and get methods build a request with no URI and hand it to executeWithRetry.
 * For each attempt, that method reroutes the request, asks allowRequest whether to stop, executes
 * it, applies server ban/approve hints, notifies the interceptor and maps non-2xx statuses to
 * exceptions. Three static maps keyed by thread id are shared by every instance: a per-thread
 * lock, the request in flight, and an on/off switch. disableThread sets the switch and aborts that
 * thread's request, so later attempts on that thread fail with RequestAbortedException until
 * enableThread is called.
 */
package com.lenovo.leos.cloud.lcp.http;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.http.exception.ClientErrorException;
import com.lenovo.leos.cloud.lcp.http.exception.ForbiddenException;
import com.lenovo.leos.cloud.lcp.http.exception.HttpStatusException;
import com.lenovo.leos.cloud.lcp.http.exception.MethodNotAllowedException;
import com.lenovo.leos.cloud.lcp.http.exception.NotFoundException;
import com.lenovo.leos.cloud.lcp.http.exception.RequestAbortedException;
import com.lenovo.leos.cloud.lcp.http.exception.ServerErrorException;
import com.lenovo.leos.cloud.lcp.http.exception.UnauthorizedException;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpRequestMachine {
    /**
     * Per-thread locks, created lazily by getThreadLock. notifyResponse removes a thread's entry
     * after each response, so the next call creates a fresh lock. Removal happens under the class
     * monitor, the same monitor getThreadLock holds, so lookup-and-create never interleaves with
     * removal.
     */
    private static final Map<Long, Lock> lockMap = Collections.synchronizedMap(new HashMap<Long, Lock>());

    /**
     * The request each thread currently has in flight. allowRequest stores it before execution and
     * notifyResponse removes it, so disableThread can abort it from another thread.
     */
    private static final Map<Long, HttpRequestBase> requestMap = Collections.synchronizedMap(new HashMap<Long, HttpRequestBase>()); // 请求

    /**
     * Maps a thread id to "on" or "off". Only the exact value "off" makes checkThreadAllowed
     * reject the thread; a missing entry counts as allowed.
     */
    private static final Map<Long, String> threadSwitches = Collections.synchronizedMap(new HashMap<Long, String>());
    /**
     * Total attempts in executeWithRetry, not extra retries: with 2, a request is tried at most
     * twice.
     */
    private int maxRetries = 2;

    /**
     * Fallback charset for encoding request strings and decoding response bodies when no usable
     * charset parameter is found.
     */
    private String defaultCharset = "UTF-8";
    private RequestInterceptor interceptor;
    /**
     * Key passed to HttpClientFactory.getHttpClient on every attempt to select the client.
     */
    private String clientKey;

    /**
     * Hooks that executeWithRetry consults on each attempt. shouldRetry is asked before every
     * execution, with the previous attempt's exception or null; returning true makes the loop stop
     * without sending. onResponse sees every response under the thread's lock before the status
     * check, so it also receives error statuses.
     */
    public static interface RequestInterceptor{
        boolean shouldRetry(HttpRequestBase httpRequest, Exception lastFailedException);

        void onResponse(HttpRequestBase httpRequest, HttpResponse httpResponse);
    }

    /**
     * Sets the switch to "off" and aborts the in-flight request, both while holding the thread's
     * lock, the same lock allowRequest holds while checking the switch and registering a request.
     * The abort itself runs on a separate thread.
     */
    public static void disableThread(long threadId){
        Lock lock = getThreadLock(threadId);
        try {
            lock.lock();
            threadSwitches.put(threadId, "off");
            HttpRequestBase httpRequest = requestMap.get(threadId);
            abortRequests(httpRequest);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clears a block set by disableThread; requests already aborted stay aborted.
     */
    public static void enableThread(long threadId) {
        Lock lock = getThreadLock(threadId);
        try {
            lock.lock();
            threadSwitches.put(threadId, "on");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Synchronized on the class so two callers for the same thread id never create two different
     * locks; notifyResponse removes entries under the same monitor.
     */
    private static synchronized Lock getThreadLock(long threadId) {
        Lock lock = lockMap.get(threadId);
        if (lock == null) {
            lock = new ReentrantLock();
            lockMap.put(threadId, lock);
        }
        return lock;
    }

    /**
     * Calls abort on each non-null request from a newly started thread, so the caller returns at
     * once; a null or empty argument starts no thread. In executeWithRetry, an aborted request
     * ends with RequestAbortedException instead of being retried.
     */
    public static void abortRequests(final HttpRequestBase... requests) {
        if (requests != null && requests.length > 0) {
            Thread thread = new Thread() {
                public void run() {
                    for (HttpRequestBase request : requests) {
                        if (request != null) {
                            request.abort();
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * No content type is given, so parseCharset falls back and the string is posted in
     * defaultCharset; the body is decoded with the response's charset.
     */
    public String postText(UriRoller uriRoller, String postData) throws IOException {
        HttpResponse httpResponse = sendPostText(uriRoller, postData, null);
        return readText(httpResponse);
    }

    public String postBinaryText(UriRoller uriRoller, byte[] postData) throws IOException {
        HttpResponse httpResponse = sendPost(uriRoller, postData, null);
        return readText(httpResponse);
    }

    public String postEntityText(UriRoller uriRoller, HttpEntity postData) throws IOException {
        HttpResponse httpResponse = sendPostEntity(uriRoller, postData);
        return readText(httpResponse);
    }

    public String putEntityText(UriRoller uriRoller, HttpEntity putEntity) throws IOException {
        HttpResponse httpResponse = sendPut(uriRoller, putEntity);
        return readText(httpResponse);
    }

    /**
     * Same request path as postBinaryText, but the body is returned as bytes (gzip-decoded when
     * the response says so) with no charset decoding.
     */
    public byte[] postBinary(UriRoller uriRoller, byte[] postData) throws IOException {
        HttpResponse httpResponse = sendPost(uriRoller, postData, null);
        return readBytes(httpResponse);
    }

    public byte[] postEntityBinary(UriRoller uriRoller, HttpEntity postData) throws IOException {
        HttpResponse httpResponse = sendPostEntity(uriRoller, postData);
        return readBytes(httpResponse);
    }

    /**
     * Returns the raw response once its status is 2xx, leaving the caller to read or release its
     * entity. A null postData sends a POST with no body.
     */
    public HttpResponse sendPostText(UriRoller uriRoller, String postData, String contentType) throws IOException {
        HttpPost httpPost = buildStringPost(null, postData, null, contentType);
        return executeWithRetry(httpPost, uriRoller);
    }

    public HttpResponse sendPost(UriRoller uriRoller, byte[] postData, String contentType) throws IOException {
        HttpPost httpPost = buildBytePost(null, postData, null, contentType);
        return executeWithRetry(httpPost, uriRoller);
    }

    /**
     * Unlike the string and byte variants, the caller's entity is used as is, keeping its own
     * content type and encoding.
     */
    public HttpResponse sendPut(UriRoller uriRoller, HttpEntity putEntity) throws IOException {
        HttpPut httpPut = new HttpPut();
        httpPut.setEntity(putEntity);
        return executeWithRetry(httpPut, uriRoller);
    }

    public HttpResponse sendPostEntity(UriRoller uriRoller, HttpEntity postEntity) throws IOException {
        HttpPost httpPost = new HttpPost();
        httpPost.setEntity(postEntity);
        return executeWithRetry(httpPost, uriRoller);
    }

    /**
     * The charset comes from the "; charset=" parameter of contentType. For example, "text/plain;
     * charset=GBK" encodes the string as GBK, while a null or parameterless content type gives
     * defaultCharset.
     */
    private HttpPost buildStringPost(URI url, String requestData, String contentEncoding, String contentType) throws IOException {
        String charset = parseCharset(contentType);
        StringEntity entity = null;
        if (requestData != null) {
            entity = new StringEntity(requestData, charset);
        }
        return buildPost(url, entity, contentEncoding, contentType);
    }

    private HttpPost buildBytePost(URI url, byte[] requestData, String contentEncoding, String contentType) throws IOException {
        ByteArrayEntity entity = null;
        if (requestData != null) {
            entity = new ByteArrayEntity(requestData);
        }
        return buildPost(url, entity, contentEncoding, contentType);
    }

    /**
     * Encoding and type are only set when non-empty, so null or "" keeps the entity's own values;
     * a null entity gives a POST with no body. The callers pass a null url, and executeWithRetry
     * hands the request to the UriRoller before sending.
     */
    private HttpPost buildPost(URI url, AbstractHttpEntity entity, String contentEncoding, String contentType) {
        HttpPost post = new HttpPost(url);
        if (entity != null && !TextUtils.isEmpty(contentEncoding)) {
            entity.setContentEncoding(contentEncoding);
        }
        if (entity != null && !TextUtils.isEmpty(contentType)) {
            entity.setContentType(contentType);
        }
        if (entity != null){
            post.setEntity(entity);
        }
        return post;
    }

    public byte[] getBinary(UriRoller uriRoller) throws IOException {
        HttpResponse httpResponse = sendGet(uriRoller);
        return readBytes(httpResponse);
    }

    public String getText(UriRoller uriRoller) throws IOException {
        HttpResponse httpResponse = sendGet(uriRoller);
        return readText(httpResponse);
    }

    public HttpResponse sendGet(UriRoller uriRoller) throws IOException {
        HttpGet httpGet = buildGet(null);
        return executeWithRetry(httpGet, uriRoller);
    }

    /**
     * timeout is in milliseconds and applies both to connecting and to each socket read. It is set
     * on this request's own params rather than on the shared client.
     */
    public HttpResponse sendGetWithTimeout(UriRoller uriRoller, int timeout) throws IOException {
        HttpGet httpGet = buildGet(null);
        HttpParams httpParams = httpGet.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        return executeWithRetry(httpGet, uriRoller);
    }

    private HttpGet buildGet(URI url) {
        return new HttpGet(url);
    }

    private byte[] readBytes(HttpResponse httpResponse) throws IOException {
        InputStream inputStream = openContent(httpResponse);
        return IoUtil.readBytes(inputStream);
    }

    /**
     * Reads the whole body as a string in the charset named by the response's first Content-Type
     * header, else defaultCharset.
     */
    private String readText(HttpResponse httpResponse) throws IOException {
        InputStream inputStream = openContent(httpResponse);
        String charset = responseCharset(httpResponse);
        return IoUtil.readString2(inputStream, charset);
    }

    /**
     * On each pass, the UriRoller may reroute the request given the last failure, a client is
     * fetched, and allowRequest may ask to stop. A stop with no earlier failure ends in a
     * RequestAbortedException; a stop after a failure rethrows that failure. Only IOExceptions on
     * a request that was not aborted lead to another pass. Example with maxRetries 2: a timeout on
     * pass 0 is logged, then pass 1 gets a 200 and that response is returned.
     */
    private HttpResponse executeWithRetry(HttpRequestBase request, UriRoller uriRoller) throws IOException {
        IOException lastFailedException = null;
        for (int i = 0; i < maxRetries; i++) {
            try {
                // Called before every attempt, with null on the first. The request's URI should be
                // set by this point, because allowRequest reads its path.
                uriRoller.rerouteRequest(request, lastFailedException);
                HttpClient httpClient = HttpClientFactory.getHttpClient(clientKey);
                // Despite the name, true means stop: either the path is banned via UrlTracker or
                // the interceptor's shouldRetry returned true.
                boolean breakRequest = allowRequest(request, lastFailedException);
                if (!breakRequest) {
                    LogUtil2.logTagged("HttpRequestMachine", "doRequest times: " + i + " uri:" + request.getURI());
                    HttpResponse httpResponse = new HttpResponseWrapper(httpClient.execute(request), request);
                    // Ban hints are applied before the status check, so even an error response can
                    // ban or approve paths for later calls.
                    applyBanOptions(httpResponse);
                    notifyResponse(request, httpResponse);
                    // A non-2xx status throws from checkStatus inside this try. An
                    // UnauthorizedException is an IOException, so it is logged with auth details
                    // and the attempt is repeated.
                    return checkStatus(request, httpResponse);
                }
                // Reached only when allowRequest asked to stop; nothing was sent on this pass.
                break;
            } catch (RequestAbortedException hae) {
                lastFailedException = hae;
                break;
            } catch (IOException e) {
                lastFailedException = e;
                // An IOException on an aborted request is replaced by a RequestAbortedException
                // with a fixed message and ends the loop, so aborts are neither retried nor logged
                // as failures.
                if (!request.isAborted()) {
                    logIOException(e, request, i);
                } else {
                    lastFailedException = new RequestAbortedException("\u8bf7\u6c42\u88ab\u53d6\u6d88");
                    break;
                }
            } catch (RuntimeException re) {
                lastFailedException = new IOException(re.getMessage());
                break;
            }
        }
        // Null here means no attempt failed and the loop stopped before anything was sent; in that
        // case the UriRoller is not told of a failure.
        if (lastFailedException == null) {
            lastFailedException = new RequestAbortedException("\u8bf7\u6c42\u88ab\u4e2d\u6b62");
        } else {
            uriRoller.recordFailure(lastFailedException);
        }
        throw lastFailedException;
    }

    /**
     * Logs the thread, the attempt number and the URI. For a 401, it also logs app versions, login
     * status and username. Errors while gathering these extra details are caught, so the exception
     * itself is always logged.
     */
    private void logIOException(IOException e, HttpRequestBase request, int i) {
        long threadId = Thread.currentThread().getId();
        LogUtil2.logInfoWithTag("HttpRequestMachine", "ThreadId:" + threadId + ", IOException:" + i + ", uri:" + request.getURI());

        try {
            if (e instanceof UnauthorizedException) {
                StringBuilder authLogBuilder = new StringBuilder();
                authLogBuilder.append("ThreadId:").append(threadId);
                authLogBuilder.append("; LenovoId apk version:").append(ApkInfo.getVersionName());
                authLogBuilder.append("; Lesync apk version:").append(LogUtil2.DeviceInfo.getVersionName());
                // Tokens are only reported as present or absent
                authLogBuilder.append("; LenovoId TGT:").append(ApkInfo.getTgt() == null ? "null" : "***");
                authLogBuilder.append("; LenovoId status:").append(LsfWrapper.getLoginStatus());
                authLogBuilder.append("; LenovoId username:").append(LsfWrapper.getUsername());
                authLogBuilder.append("; LenovoId lpsust:").append(LsfWrapper.getContactServiceTicket() == null ? "null" : "***");
                authLogBuilder.append("; Http Auth Header:").append(ApkInfo.getAuthorization(request) == null ? "null" : "***");
                LogUtil2.logInfo(authLogBuilder.toString());
            }
        } catch (Exception loge) {
            LogUtil2.logWarning(loge);
        }
        LogUtil2.logWarning(e);
    }

    /**
     * Throws when this thread's switch is "off"; allowRequest calls it while holding the thread's
     * lock.
     */
    private void checkThreadAllowed() throws RequestAbortedException {
        long threadId = Thread.currentThread().getId();
        String turnOff = threadSwitches.get(threadId);
        if (turnOff != null && turnOff.equals("off")) {
            throw new RequestAbortedException("CurrentThead has been avoid to do httpRequest!");
        }
    }

    /**
     * Runs the interceptor under the thread's lock, then drops the thread's in-flight entry and
     * its lockMap entry even if onResponse throws. The lock object stays held until unlock, so
     * removing it from the map does not release it early.
     */
    private void notifyResponse(HttpRequestBase request, HttpResponse httpResponse) {
        final long threadId = Thread.currentThread().getId();
        final Lock lock = getThreadLock(threadId);
        try {
            lock.lock();
            if (interceptor != null) {
                interceptor.onResponse(request, httpResponse);
            }
        } finally {
            try {
                requestMap.remove(threadId);
                synchronized (HttpRequestMachine.class) {
                    lockMap.remove(threadId);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Splits every X-LeSync-Options header into ';'-separated tokens. A token containing "ban"
     * loses its first four characters and the rest is added to UrlTracker, so "ban:/v2/sync" adds
     * "/v2/sync". Otherwise, a token containing "approve" loses eight characters and the rest is
     * removed. allowRequest compares these entries with the request path.
     */
    private void applyBanOptions(HttpResponse httpResponse) {
        Header[] httpHeader = httpResponse.getHeaders("X-LeSync-Options");
        if (httpHeader != null && httpHeader.length > 0) {
            for (Header header : httpHeader) {
                String[] values = header.getValue().split(";");
                for (String value : values) {

                    if (value.contains("ban")) {
                        value = value.substring(4);
                        if (!TextUtils.isEmpty(value)) {
                            UrlTracker.addUrl(value);
                        }
                    } else if (value.contains("approve")) {
                        value = value.substring(8);
                        if (!TextUtils.isEmpty(value)) {
                            UrlTracker.removeUrl(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Under the thread's lock, it throws for a disabled thread and records the request for
     * disableThread. It then returns true (stop) if the URI path is in UrlTracker, or if an
     * interceptor exists and its shouldRetry returns true; false means send. With no interceptor,
     * it returns false unless the path is banned.
     */
    private boolean allowRequest(HttpRequestBase httpRequest, Exception retryReasonException) throws RequestAbortedException {
        long threadId = Thread.currentThread().getId();
        URI requestUri = httpRequest.getURI();
        Lock lock = getThreadLock(threadId);
        try {
            lock.lock();

            checkThreadAllowed();

            // Registered before sending so that disableThread can abort the request while it is in
            // progress.
            requestMap.put(threadId, httpRequest);

            if (UrlTracker.getUrls().contains(requestUri.getPath())) {
                return true;
            }
            if(interceptor == null){
                return false;
            }
            if(!interceptor.shouldRetry(httpRequest, retryReasonException)){
                return false;
            }

        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Only the first Content-Type header is used; a header without a charset parameter also ends
     * at defaultCharset through parseCharset.
     */
    private String responseCharset(HttpResponse response) {
        String charset;
        Header[] contentTypeHeaders = response.getHeaders(HTTP.CONTENT_TYPE);
        if (contentTypeHeaders != null && contentTypeHeaders.length > 0) {
            String contentType = contentTypeHeaders[0].getValue();
            charset = parseCharset(contentType);
        } else {
            charset = defaultCharset;
        }
        return charset;
    }

    /**
     * Matches the exact text "; charset=" with one space and takes everything after it.
     * "text/html; charset=UTF-8" gives "UTF-8", but "text/html;charset=UTF-8" finds nothing and
     * gives defaultCharset, as does an empty value after the prefix.
     */
    private String parseCharset(String contentType) {
        String charset;
        if (contentType != null) {
            final String charsetPrefix = "; charset=";
            int prefixIndex = contentType.indexOf(charsetPrefix);
            if (prefixIndex > 0) {
                charset = contentType.substring(prefixIndex + charsetPrefix.length());
                if (StringUtils.isNotEmpty((CharSequence) charset)) {
                    return charset;
                }
            }
        }
        charset = defaultCharset;
        return charset;
    }

    /**
     * Used by checkStatus to build error messages. It reads the body (gzip-decoded if needed) as a
     * string, logs it at debug level and always closes the stream; a null response yields the
     * empty string.
     */
    public static String readResponseText(HttpResponse response) throws IOException {
        String content = "";
        if (response != null) {
            InputStream in = null;
            try {
                in = openContent(response);
                if (in != null) {
                    content = IoUtil.readString2(in);
                    Log.d("HttpRequestMachine", content);
                }
            } finally {
                IoUtil.closeQuietly(in);
            }
        }
        return content;
    }

    /**
     * Returns the entity's stream, wrapped in gzip decoding when the response's Content-Encoding
     * is gzip.
     */
    private static InputStream openContent(HttpResponse response) throws IOException {
        return AndroidHttpClient.getUngzippedContent(response.getEntity());
    }

    /**
     * 2xx responses pass through; any other code throws with a message made of request and
     * response headers plus the body. 401, 403, 404 and 405 have their own types; other 4xx codes
     * give ClientErrorException, 5xx codes give ServerErrorException, and anything else gives
     * HttpStatusException. For example, 409 throws ClientErrorException with code 409, and 304
     * throws HttpStatusException.
     */
    private HttpResponse checkStatus(HttpRequestBase request, HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        if (statusCode >= 200 && statusCode <= 299) {
            return response;
        } else {
            String requestHeaders = dumpHeaders(request, response);
            String message = requestHeaders + readResponseText(response);
            LogUtil2.logError("Http failed, server error code:" + statusCode);
            switch (statusCode){
                case 401:
                    throw new UnauthorizedException(message);
                case 403:
                    throw new ForbiddenException(message);
                case 404:
                    throw new NotFoundException(message);
                case 405:
                    throw new MethodNotAllowedException(message);
                default:
                    if (statusCode >= 400 && statusCode < 500){
                        throw new ClientErrorException(message,statusCode);
                    } else if (statusCode >= 500 && statusCode < 600){
                        throw new ServerErrorException(message,statusCode);
                    } else {
                        throw new HttpStatusException(message,statusCode);
                    }
            }
        }
    }

    /**
     * Credential values are masked by formatHeaders, so this dump can go into exception messages.
     */
    private String dumpHeaders(HttpRequestBase request, HttpResponse response) {
        StringBuilder httpHeaderBuilder = new StringBuilder();
        Header[] reqHeaders = request.getAllHeaders();
        httpHeaderBuilder.append("request headers++++++").append(formatHeaders(reqHeaders));
        Header[] respHeaders = response.getAllHeaders();
        httpHeaderBuilder.append("======response headers++++++").append(formatHeaders(respHeaders));
        return httpHeaderBuilder.toString();
    }

    /**
     * Writes "name:value;" for each header, replacing the value with *** for Authorization,
     * Cookie, Set-Cookie and one more authorization header; names are compared case-insensitively.
     */
    private String formatHeaders(Header[] headers) {
        StringBuilder headBuilder = new StringBuilder();
        if(headers != null){
            for (Header header : headers) {
                String name = header.getName();
                boolean secret = "Authorization".equalsIgnoreCase(name) || "X-Lenovows-Authorization".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name);
                headBuilder.append(name).append(":").append(secret ? "***" : header.getValue()).append(";");
            }
        }
        return headBuilder.toString();
    }

    /**
     * Applies to every later request of this instance. Null stops onResponse calls and lets
     * allowRequest send unless the path is banned.
     */
    public void setInterceptor(RequestInterceptor requestIntercepter){
        this.interceptor = requestIntercepter;
    }
}
