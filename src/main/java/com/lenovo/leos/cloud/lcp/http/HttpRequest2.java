/*
 * A rolling URI roller that builds full request URIs from a server base plus a business path and
 * attaches an auth ticket. rerouteRequest rolls to the next server, records the URI in
 * CurrentUriHolder, and then sets the auth headers. When the object was built with an ID service
 * and a realm, an UnauthorizedException passed in fetches a new ticket before the next URI is
 * chosen.
 */
package com.lenovo.leos.cloud.lcp.http;

import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.exception.UnauthorizedException;
import com.lenovo.leos.cloud.lcp.util.StringUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpRequest2 extends UriRoller.RollingUriRoller {
    private String bizUrl;
    private String lpsust;
    private LenovoId lenovoId;
    private String realmId;
    private boolean disabled = false;
    private boolean useHttps;

    public HttpRequest2(String[] serverUris, String bizUrl) {
        super(serverUris);
        this.bizUrl = bizUrl;
    }

    public HttpRequest2(String[] serverUris, String bizUrl, String lpsust) {
        this(serverUris, bizUrl);
        this.lpsust = lpsust;
    }

    public HttpRequest2(String[] serverUris, String bizUrl, LenovoId lenovoId,
            String realmId) {
        // The ticket is fetched here, once, so building the object already calls the ID service.
        this(serverUris, bizUrl, lenovoId.getServiceTicket(realmId));
        this.lenovoId = lenovoId;
        this.realmId = realmId;
    }

    @Override
    public synchronized void rerouteRequest(HttpRequestBase httpReq, Exception e) {
        if (httpReq != null) {
            URI newUri = rollUri(e);
            httpReq.setURI(newUri);
            CurrentUriHolder.setCurrentUri(newUri);
            // Headers are set after rollUri so that a ticket refreshed there is the one sent.
            setAuthHeaders(httpReq);
        }
    }

    @Override
    public URI rollUri(final Exception e) {
        if (lenovoId != null) {
            // Other exceptions keep the current ticket. Without an ID service, the ticket given at
            // construction is never replaced.
            if (e instanceof UnauthorizedException) {
                lpsust = lenovoId.getServiceTicket(realmId, true);
            }
        }
        URI server = super.rollUri(e);
        if (server == null) {
            return null;
        }

        String serverUri = server.toString();
        // The scheme is switched by text replacement on the whole URI string.
        if (useHttps) {
            serverUri = serverUri.replace("http:", "https:");
        }

        // bizUrl is appended as plain text, so it must supply any separator the server base lacks.
        String reroutedUri = serverUri + bizUrl;

        return URI.create(reroutedUri);
    }

    private void setAuthHeaders(HttpRequestBase req) {
        // With a null or empty ticket no headers are set, and any auth headers already on the
        // request stay as they were.
        if (StringUtils.isNotEmpty(lpsust)) {
            StringBuilder auth = new StringBuilder();
            auth.append("LenovoAuth LPSUST=" + "\"" + lpsust + "\"");
            req.setHeader("Authorization", auth.toString());
            req.setHeader("X-Lenovows-Authorization", auth.toString());
        }
    }
}
