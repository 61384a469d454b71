package com.lenovo.leos.cloud.lcp.http;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The socket factory LcpHttpClient registers for https.
 */
final class SslSocketFactories {

    private SslSocketFactories() {
    }

    static SSLSocketFactory getSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }
}
