package com.lenovo.leos.cloud.lcp.auth;

import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.http.HostedRequestUri;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;

import android.net.Uri;

import org.json.JSONObject;

/**
 * A session with the object storage service, opened with a realm's service ticket. Its id goes
 * into the X-Lenovows-Authorization header.
 */
public class Session {
    private final Config config;
    private final String realmId;
    private final String lpsust;
    private String sessionId;

    Session(Config config, String realmId, String lpsust) {
        this.config = config;
        this.realmId = realmId;
        this.lpsust = lpsust;
    }

    public synchronized String getSessionId() throws ServerException {
        return sessionId != null ? sessionId : fetchSessionId(false);
    }

    /**
     * Asks the service for a session id when there is none yet or when refresh is set.
     */
    public synchronized String fetchSessionId(boolean refresh) throws ServerException {
        if (sessionId == null || refresh) {
            try {
                String body = "realm_id=" + Uri.encode(realmId) + "&lpsust=" + Uri.encode(lpsust);
                String response = new HttpRequestMachine().postText(
                        new HostedRequestUri(config.getIocosUri(), "/v2/session/login"), body);
                sessionId = new JSONObject(response).getString("session_id");
            } catch (Exception e) {
                throw new ServerException(e);
            }
        }
        return sessionId;
    }
}
