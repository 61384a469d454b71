/*
 * Builds an HTTP client on the Apache DefaultHttpClient with fixed connection settings and two
 * request hooks. One hook refuses to send from a thread whose thread-local flag is set; the other
 * logs each outgoing request as a curl command when a log configuration is present and loggable.
 * create is the only way to get an instance, and it wires a thread-safe connection manager for
 * http on port 80 and https on port 443. close shuts the connection manager down once; an instance
 * collected without close logs the stack trace of where it was created.
 */
package com.lenovo.leos.cloud.lcp.http;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

public final class LcpHttpClient extends DefaultHttpClient implements Closeable {
    /**
     * Per-thread switch read by forbidInterceptor; only true blocks, while null or false let the
     * request through.
     */
    private static final ThreadLocal<Boolean> forbidFlag = new ThreadLocal<Boolean>();

    /**
     * Shared by every instance; its IllegalStateException stops execution before the request is
     * sent.
     */
    private static final HttpRequestInterceptor forbidInterceptor = new HttpRequestInterceptor() {
        public void process(HttpRequest request, HttpContext context) {
            if (forbidFlag.get() != null && forbidFlag.get()) {
                throw new IllegalStateException("This thread forbids HTTP requests");
            }
        }
    };

    /**
     * Volatile, so a configuration set on one thread is seen by RequestLogger on the request
     * threads; null turns logging off.
     */
    private volatile LogConfig logConfig;

    public static LcpHttpClient create(String userAgent) {
        HttpParams params = new BasicHttpParams();

        // Timeouts are in milliseconds: 20 s to connect and 60 s for each socket read.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        
        HttpClientParams.setRedirecting(params, true);

        // enable circular redirects.
        params.setBooleanParameter("http.protocol.allow-circular-redirects", true);
        
        HttpProtocolParams.setUserAgent(params, userAgent);

        // Allows up to 10 pooled connections for every route.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
            public int getMaxForRoute(HttpRoute route) {
                return 10;
            }
        });

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SslSocketFactories.getSocketFactory(), 443));
        // A thread-safe manager lets one client serve concurrent requests from several threads.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new LcpHttpClient(manager, params);
    }

    /**
     * Created with the client so its stack trace records where the instance was made. close sets
     * it to null, and finalize logs it if it is still set.
     */
    private IllegalStateException leakTrace = new IllegalStateException("AndroidHttpClient created and never closed");

    private LcpHttpClient(ClientConnectionManager ccm, HttpParams params) {
    	super(ccm, params);
    }

    /**
     * The two interceptors are appended to the default chain, so they run on every request after
     * the standard ones.
     */
    @Override
    protected BasicHttpProcessor createHttpProcessor() {
        // Add interceptors that reject requests from forbidden threads and log requests.
        BasicHttpProcessor processor = super.createHttpProcessor();
        processor.addRequestInterceptor(forbidInterceptor);
        processor.addRequestInterceptor(new RequestLogger());
        return processor;
    }

    /**
     * Each execution gets a fresh context holding the client's auth-scheme registry, cookie-spec
     * registry and credentials provider.
     */
    protected HttpContext createHttpContext() {
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, getAuthSchemes());
        context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, getCookieSpecs());
        context.setAttribute(ClientContext.CREDS_PROVIDER, getCredentialsProvider());
        return context;
    }
    
    /**
     * Reads logConfig once into a local, so the null check and the logging use the same
     * configuration even if it changes concurrently. It passes false, so auth and cookie headers
     * are left out of the logged command.
     */
    private class RequestLogger implements HttpRequestInterceptor {
		public void process(HttpRequest request, HttpContext context) throws HttpException,  IOException {
			final LogConfig configuration = logConfig;
            if (configuration != null && configuration.isLoggable() && request instanceof HttpUriRequest) {
                // Log the current request as a curl command.
                configuration.log(toCurl((HttpUriRequest) request, false));
            }
		}
    }

	/**
	 * Generates a cURL command equivalent to the given request.
	 */
    private static String toCurl(HttpUriRequest request, boolean logAuthToken) throws IOException {
        StringBuilder builder = new StringBuilder();

        builder.append("curl ");

        for (Header header: request.getAllHeaders()) {
        	// Header names are compared case-sensitively here, so only exactly "Authorization" and
        	// "Cookie" are skipped when logAuthToken is false.
        	if (!logAuthToken
          && (header.getName().equals("Authorization") || 
          header.getName().equals("Cookie"))) {
        		continue;
          }
            builder.append("--header \"");
            builder.append(header.toString().trim());
            builder.append("\" ");
        }

        URI uri = requestUri(request);

        builder.append("\"");
        builder.append(uri);
        builder.append("\"");

        builder.append(bodyOf(request));

        return builder.toString();
    }
    
    /**
     * Generates a cURL body data equivalent to the given request.
     */ 
    private static String bodyOf(HttpUriRequest request) throws IOException {
        String data ="";
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
            HttpEntity entity = entityRequest.getEntity();
            // Only repeatable entities are dumped, because writing a one-shot entity here would
            // use up content that still has to be sent.
            if (entity != null && entity.isRepeatable()) {
                // An unknown length (-1) also passes this check. ISO-8859-1 maps each byte to one
                // character, so any body decodes without error. For example, a 200-byte body is
                // inlined, while a 4096-byte one is replaced by a placeholder.
                if (entity.getContentLength() < 1024) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    entity.writeTo(stream);
                    String entityString = stream.toString(Xml.Encoding.ISO_8859_1.name());
                    data = " --data-ascii \"" + entityString + "\"";
                } else {
                    data = " [TOO MUCH DATA TO INCLUDE]";
                }
            }
        }
        return data;
    }

    /**
     * For a RequestWrapper, which the client builds around the caller's request, the original
     * request's URI is used rather than the wrapper's, which the client may have rewritten.
     */
    private static URI requestUri(HttpUriRequest request) {
        URI uri = request.getURI();
        if (request instanceof RequestWrapper) {
            HttpRequest original = ((RequestWrapper) request).getOriginal();
            if (original instanceof HttpUriRequest) {
                uri = ((HttpUriRequest) original).getURI();
            }
        }
        return uri;
    }
    
    /**
     * leakTrace doubles as the open flag, so a second close does nothing and finalize stays quiet
     * after close.
     */
    public void close() {
        if (leakTrace != null) {
            getConnectionManager().shutdown();
            leakTrace = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (leakTrace != null) {
            Log.e("LCPHttpClient", "Leak found", leakTrace);
        }
        super.finalize();
    }

    /**
     * Pairs a log tag with an android.util.Log priority; isLoggable defers to the platform's
     * per-tag level check.
     */
    private static final class LogConfig{
    	private String tag;
    	private int level;
    	
    	/**
         * @return boolean for whether this instance is loggable with the
         *         current configuration.
         */
        private boolean isLoggable() {
            return Log.isLoggable(tag, level);
        }

        private void log(String message) {
            Log.println(level, tag, message);
        }
    }

}
