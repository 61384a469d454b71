/*
 * Builds and hands out one shared LcpHttpClient. The first getHttpClient call composes a user
 * agent from device, package, version and network-type details joined by "|". It then creates the
 * client with the caller's agent, or the composed one when the argument is null, and installs a
 * retry handler. Later calls return that same client and ignore their argument. The handler
 * refuses retries past the retry count and for ConnectException and RequestAbortedException. It
 * allows them for missing responses, unknown hosts and socket errors, and leaves other
 * IOExceptions to the default handler.
 */
package com.lenovo.leos.cloud.lcp.http;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.http.exception.RequestAbortedException;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public final class HttpClientFactory {
    private static String defaultUserAgent = "LCP-SDK HttpClient Model";

    private static LcpHttpClient client = null;

    private HttpClientFactory() {
    }

    public static HttpClient getHttpClient(String userAgent) {
        synchronized (HttpClientFactory.class) {
            // Check and creation share one lock, so concurrent first calls make one client, and
            // the userAgent of whichever call enters first is the one kept.
            if ((client == null)) {
                StringBuilder sb = new StringBuilder();
                sb.append(LogUtil2.DeviceInfo.describeDevice()).append("|")
                        .append("appPkgName:")
                        .append(LogUtil2.DeviceInfo.getPackageName2())
                        .append("|").append("appVerName:")
                        .append(LogUtil2.DeviceInfo.getVersionName())
                        .append("|").append("netType:")
                        .append(NetworkTypes.getNetworkType());

                // The network-type code from NetworkTypes is captured once here and is not updated
                // when the network later changes.
                defaultUserAgent = sb.toString();
                initClient(userAgent);
            }
        }
        return client;
    }

    private static void initClient(String userAgent) {
        String originUserAgent = userAgent == null ? defaultUserAgent
                : userAgent;
        Log.d("UserAgent", originUserAgent);
        client = LcpHttpClient.create(originUserAgent);
        HttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler() {

            @Override
            public boolean retryRequest(IOException e, int executionCount,
                    HttpContext context) {
                Log.d("HttpClientFactory", "HttpClient retryRequest, as exception: ",
                        e);
                if (e == null) {
                    throw new IllegalArgumentException(
                            "Exception parameter may not be null");
                }
                if (context == null) {
                    throw new IllegalArgumentException(
                            "HTTP context may not be null");
                }
                // With the no-argument base constructor the retry count is 3, so executionCount 4
                // returns false. ConnectException is a SocketException, so it must be tested here,
                // before the list below, or failed connections would be retried.
                if ((executionCount > getRetryCount())
                        || (e instanceof ConnectException)
                        || (e instanceof RequestAbortedException)) {
                    return false;
                }
                if ((e instanceof NoHttpResponseException)
                        || (e instanceof UnknownHostException)
                        || (e instanceof SocketException)) {
                    return true;
                }
                // Any other IOException gets the base class rules.
                return super.retryRequest(e, executionCount, context);
            }
        };
        client.setHttpRequestRetryHandler(retryHandler);
    }

}
