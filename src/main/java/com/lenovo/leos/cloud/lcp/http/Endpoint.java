/*
 * A rolling URI roller that also keeps one host name taken from its URIs. On reroute it points the
 * request at the URI from rollUri, sets the Host header to that name when one was found, and
 * records the URI in CurrentUriHolder.
 */
package com.lenovo.leos.cloud.lcp.http;

import com.lenovo.leos.cloud.lcp.util.StringUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public class Endpoint extends UriRoller.RollingUriRoller {
    private String host = null;

    public Endpoint(String... uris) {
        super(uris);
        resolveHost();
    }

    private void resolveHost() {
        if ((this.uris == null) || (this.uris.length == 0))
            return;
        // Each non-blank host overwrites the previous one. With URIs on hosts a then b, the stored
        // host is b; with no usable host it stays null and no Host header is set.
        for (URI uri : this.uris) {
            String host = uri.getHost();
            if (!StringUtils.isBlank(host)) {
                this.host = host;
            }
        }
    }

    public String getHost() {
        return this.host;
    }

    @Override
    public synchronized void rerouteRequest(HttpRequestBase e, Exception httpReq) {
        if (e != null) {
            URI targetUri = rollUri(httpReq);
            e.setURI(targetUri);
            if (StringUtils.isNotEmpty(this.host)) {
                e.setHeader("Host", this.host);
            }
            CurrentUriHolder.setCurrentUri(targetUri);
        }
    }
}
