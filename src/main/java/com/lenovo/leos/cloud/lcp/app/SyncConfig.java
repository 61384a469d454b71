/*
 * Keeps process-wide sync settings in a string-keyed map behind a lazily created singleton. Values
 * are stored under the name of their ConfigKey constant. Boolean reads default to false for
 * missing or non-Boolean entries.
 */
package com.lenovo.leos.cloud.lcp.app;

import java.util.HashMap;
import java.util.Map;

public class SyncConfig {
    private static SyncConfig instance;
    Map<String, Object> values = new HashMap<String, Object>();

    /**
     * initDefaults can be overridden and runs here, before any subclass field initializers.
     */
    protected SyncConfig() {
        initDefaults();
    }

    protected void initDefaults() {
        // Defaults: SIM card contacts are backed up, the backup type is the first SyncType
        // constant, and calendar sync is off.
        setBackupSimCardContact(true);
        setBackupSyncType(SyncType.LeSync);
        setCalendarSupportSync(false);
    }

    /**
     * The instance is created under the class lock, so concurrent first calls still share one
     * instance.
     */
    public static SyncConfig getInstance() {

        synchronized (SyncConfig.class) {

            if (null == SyncConfig.instance) {
                SyncConfig.instance = new SyncConfig();
            }
        }
        return instance;
    }

    enum ConfigKey {
        BackupSimCardContact,
        BackupSyncTypeSdcard,
        CalendarSupportSync
    }

    void setBoolean(ConfigKey opname, boolean val) {
        this.put(opname, val);
    }

    /**
     * Returns false when the key was never set or holds a non-Boolean value, such as the SyncType
     * stored by setBackupSyncType.
     */
    boolean getBoolean(ConfigKey opname) {
        Object obj = this.get(opname);
        boolean val = false;
        if (null != obj && obj instanceof Boolean) {
            val = (Boolean) obj;
        }
        return val;
    }

    /**
     * A null key is ignored. A null value is stored, and getBoolean later reads it as false.
     */
    void put(ConfigKey opname, Object val) {
        if (null != opname) {
            String name = opname.toString();
            values.put(name, val);
        }
    }

    Object get(ConfigKey opname) {
        Object o = null;
        if (null != opname) {
            String name = opname.toString();
            if (values.containsKey(name))
                o = values.get(name);
        }
        return o;
    }


    public void setBackupSimCardContact(boolean val) {
        setBoolean(ConfigKey.BackupSimCardContact, val);
    }


    public void setCalendarSupportSync(boolean val) {
        setBoolean(ConfigKey.CalendarSupportSync, val);
    }


    public boolean isBackupSimCardContact() {
        return getBoolean(ConfigKey.BackupSimCardContact);
    }

    public enum SyncType {
        LeSync,
        ChinaMobile,
        ChinaTelecom
    }

    public void setBackupSyncType(SyncType val) {
        put(ConfigKey.BackupSyncTypeSdcard, val);
    }
}
