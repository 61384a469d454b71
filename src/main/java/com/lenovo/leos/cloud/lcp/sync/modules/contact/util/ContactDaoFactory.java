/*
 * Chooses the contact data source the sync reads from: RawContactDaoImpl when the config enables
 * SIM card contact backup, otherwise PhoneContactProvider, with a new instance on each call.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import com.lenovo.leos.cloud.lcp.app.SyncConfig;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.PhoneContactProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.RawContactDaoImpl;

public class ContactDaoFactory {

    public static ContactDataOperator createDao() {
        return SyncConfig.getInstance().isBackupSimCardContact() ? new RawContactDaoImpl() : new PhoneContactProvider();
    }
}
