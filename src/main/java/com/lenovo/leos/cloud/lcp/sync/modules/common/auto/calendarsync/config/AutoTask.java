/*
 * Base for auto-sync config tasks; isEnabled reports false unless a subclass overrides it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto.calendarsync.config;

import org.json.JSONObject;

public abstract class AutoTask {
    public boolean isEnabled() {
        return false;
    }

    public abstract void applyConfig(JSONObject localConfig);

}
