package com.lenovo.leos.cloud.lcp.task;

import com.lenovo.leos.cloud.lcp.auth.Config;

public final class ServerConfigLoader {

    private ServerConfigLoader() {
    }

    /**
     * Reloads the object storage addresses into the default config.
     */
    public static void refreshConfig() {
        Config.DEFAULT.reload();
    }
}
