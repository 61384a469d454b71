/*
 * Wraps another UriRoller and appends a fixed sub-path to every URI that roller yields. Rerouting
 * sets the request URI and records it in CurrentUriHolder. It copies the Host header only when the
 * root roller is an Endpoint that found a host.
 */
package com.lenovo.leos.cloud.lcp.http;

import com.lenovo.leos.cloud.lcp.util.StringUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public class HostedRequestUri implements UriRoller {
    private UriRoller rootRoller;
    private String subUri;

    public HostedRequestUri(UriRoller rootRoller, String subUri) {
        assert (rootRoller != null);
        assert (subUri != null);

        this.rootRoller = rootRoller;
        this.subUri = subUri;
    }

    @Override
    public void rerouteRequest(HttpRequestBase e, Exception httpReq) {
        if (e != null) {
            URI roller = rollUri(httpReq);
            e.setURI(roller);
            if ((this.rootRoller instanceof Endpoint)) {
                Endpoint host = (Endpoint) this.rootRoller;
                if (StringUtils.isNotEmpty(host.getHost())) {
                    e.setHeader("Host", host.getHost());
                }
            }
            CurrentUriHolder.setCurrentUri(roller);
        }
    }

    @Override
    public URI rollUri(Exception e) {
        // The sub-path is joined as plain text. A root ending in /api with subUri /sync gives a
        // URI ending /api/sync, and a null root gives null.
        URI rootUri = this.rootRoller.rollUri(e);

        if (rootUri == null) {
            return null;
        }
        return URI.create(rootUri.toString() + this.subUri);
    }

    /**
     * Does nothing, and failures are not passed on to the root roller.
     */
    @Override
    public void recordFailure(Exception e) {
    }
}
