/*
 * Keeps one shared login session for the pilot storage service and hands out bucket clients bound
 * to it. openBucket first runs preparePilot, which fetches a service ticket and rebuilds the
 * Authenticator and session only when none exist yet or the ticket differs from the one stored in
 * lastHost. Each call then gets a new CosClient attached to the shared pair. Both methods lock the
 * single instance, so the check and the rebuild never interleave.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.auth.Authenticator;
import com.lenovo.leos.cloud.lcp.auth.Config;
import com.lenovo.leos.cloud.lcp.auth.CosClient;
import com.lenovo.leos.cloud.lcp.auth.CosOperator;
import com.lenovo.leos.cloud.lcp.task.ServerConfigLoader;

import java.io.IOException;

public class PilotManager {

    private static PilotManager instance = new PilotManager();
    private Authenticator client;
    private CosOperator session;
    private String lastHost = null;

    public static PilotManager getInstance() {
        return instance;
    }

    private synchronized void preparePilot() throws IOException, ServerException {
        long startTime = System.currentTimeMillis();
        String host = "contact.cloud.service.example";
        String ticket = LsfWrapper.getServiceTicket(host);
        LogUtil2.logDebug("pilot", "pilot lenovoId.getSt cost time:" + (System.currentTimeMillis() - startTime));
        // This branch reloads the server config and logs in again. lastHost holds the previous
        // ticket, so a changed ticket forces a new session.
        if (client == null || session == null || !ticket.equals(lastHost)) {
            ServerConfigLoader.refreshConfig();
            LogUtil2.logDebug("pilot", "pilot loadPilotParameter cost time:" + (System.currentTimeMillis() - startTime));
            client = new Authenticator(Config.DEFAULT);
            session = client.login(host, ticket);
            session.setThreadCount(1);
            lastHost = ticket;
        }
        LogUtil2.logDebug("pilot", "pilot preparePilot total cost time:" + (System.currentTimeMillis() - startTime));
    }

    public synchronized CosClient openBucket(String bucketName) throws ServerException, IOException {
        preparePilot();
        CosClient bucket = CosClient.forBucket(bucketName);
        bucket.attachClient(client, session);
        return bucket;
    }
}
