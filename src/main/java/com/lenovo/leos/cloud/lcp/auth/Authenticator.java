package com.lenovo.leos.cloud.lcp.auth;

import com.lenovo.leos.cloud.lcp.api.exception.ServerException;

import java.io.IOException;

/**
 * Opens a session with the object storage service and hands back its operator.
 */
public class Authenticator {
    private Config config;

    public Authenticator(Config config) {
        this.config = config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public CosOperator login(String realmId, String lpsust) throws ServerException, IOException {
        Session session = new Session(config, realmId, lpsust);
        session.getSessionId();
        return new CosOperator(config, session);
    }
}
