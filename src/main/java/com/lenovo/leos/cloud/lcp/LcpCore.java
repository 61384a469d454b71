/*
 * Holds one process-wide set of shared services: the account service, the tracker and the ID
 * service. getInstance builds the instance lazily. It starts with a LenovoId.Impl, the context
 * from ContextUtil and a NullAccountService, which stays in place until setPsService replaces it.
 * The tracker is null until setTrackService sets it.
 */
package com.lenovo.leos.cloud.lcp;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.NullAccountService;
import com.lenovo.leos.cloud.lcp.tracking.Tracker;
import com.lenovo.leos.cloud.lcp.a.d.account.AccountService;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;

public final class LcpCore {
    private LenovoId lenovoId;
    private AccountService psService;
    private Context context;
    private boolean initialized;

    private Tracker trackService;

    public AccountService getPsService() {
        return psService;
    }
    
    public void setPsService(AccountService lenovoPsService) {
        this.psService = lenovoPsService;
    }
    
    public Tracker getTrackService() {
        return trackService;
    }

    public void setTrackService(Tracker trackService) {
        this.trackService = trackService;
    }

    public LenovoId getLenovoId() {
        return lenovoId;
    }

    private LcpCore() {
        this.initialized = false;
        this.lenovoId = new LenovoId.Impl();    
        this.context = ContextUtil.getContext();
        assert context != null;
        this.initialized = true;
        this.psService = new NullAccountService();
    }

    private static LcpCore instance = null;

    public static LcpCore getInstance() {
        // The outer check skips the lock once a built instance exists. The same test is repeated
        // inside the lock so that two threads that both saw no instance create only one. An
        // instance whose initialized flag is false is replaced.
        if(instance == null || !instance.initialized) {
            synchronized (LcpCore.class) {
                if(instance == null || !instance.initialized) {
                    instance = new LcpCore();
                }
            }
        }
        return instance;
    }
}
