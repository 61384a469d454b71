/*
 * Wraps a network call in a retry loop that waits for connectivity instead of failing.
 * startListening registers the observer with NetworkKeeper, whose notifications arrive in update.
 * When the strategy allows the current network, a pooled thread checks the server and wakes the
 * waiters; otherwise the listener receives onNetworkNotAllowed. runWithRetry retries recoverable
 * IOExceptions and waits in handleFailure between tries, and stopListening sets stopped and wakes
 * the waiters so the loop ends with a CancelException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkChecker;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkKeeper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkStrategyUtil;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class NetworkObserver implements Observer {

    public static interface ConnectionListener {
        void onNetworkLost();

        void onNetworkNotAllowed();
    }

    public static interface Retryable {
        Object call() throws IOException, CancelException, ServerException, SyncException,
                JSONException;
    }

    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Volatile because the retry loop reads it on one thread while stopListening sets it from
     * another.
     */
    private volatile boolean stopped = false;
    private boolean justWifi = true;
    private ConnectionListener listener;

    public NetworkObserver(ConnectionListener listener) {
        super();
        this.listener = listener;
    }

    public void startListening(boolean justWifi) {
        this.justWifi = justWifi;
        stopped = false;
        NetworkKeeper.getInstance().startListen(this);
    }

    public void stopListening() {
        stopped = true;
        NetworkKeeper.getInstance().stopListen(this);
        NetworkKeeper.getInstance().notifyWaiters();
    }

    public Object runWithRetry(Retryable executer) throws IOException, SyncException,
            JSONException {
        while (!stopped) {
            try {
                return executer.call();
            } catch (final IOException e) {
                // An IOException whose mapped code is recoverable goes to handleFailure, and then
                // the call runs again; any other IOException is rethrown.
                int errcode = ErrorCodeMapper.getErrorCode(e);
                if (ErrorCodeMapper.isRecoverableCode(errcode)) {
                    handleFailure();
                } else
                    throw e;
            }
        }
        throw new CancelException();
    }

    protected void handleFailure() {
        if (!stopped) {
            if (listener != null) {
                listener.onNetworkLost();
            }
            // Waits on NetworkKeeper; in this class, notifyWaiters is called from update and from
            // stopListening.
            NetworkKeeper.getInstance().waitForNetwork();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (NetworkStrategyUtil.isAllowedForStrategy(justWifi)) {
            // The reachability check runs on the cached pool so that the notifying thread isn't
            // held up by it.
            executor.execute(new Runnable() {

                public void run() {
                    if (NetworkChecker.isServerReachable())
                        NetworkKeeper.getInstance().notifyWaiters();
                }
            });
        } else {
            if (this.listener != null) {
                this.listener.onNetworkNotAllowed();
            }
        }
    }
}
