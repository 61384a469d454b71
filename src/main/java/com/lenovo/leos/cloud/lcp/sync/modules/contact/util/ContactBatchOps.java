/*
 * Runs a list of content provider operations as one batch against the contacts provider, and
 * stores the last synced server version in preferences. Any exception from the batch is logged and
 * rethrown as SyncException2.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public final class ContactBatchOps {
    public static ContentProviderResult[] applyBatch2(Context context, List<ContentProviderOperation> ops) throws SyncException2 {
        ContentProviderResult[] result = null;
        try {
            // The batch gets a copy of ops. The finally block clears the caller's list whether the
            // batch succeeds or throws, so the same list can be refilled for the next batch.
            result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    new ArrayList<ContentProviderOperation>(ops));
        } catch (RemoteException e) {
            LogUtil2.logError(e);
            throw new SyncException2(e);
        } catch (OperationApplicationException e) {
            LogUtil2.logError(e);
            throw new SyncException2(e);
        } catch (Exception e) {
            LogUtil2.logError(e);
            throw new SyncException2(e);
        } finally {
            ops.clear();
        }
        return result;
    }

    public static void setLastSyncVersion(Context context, long version) {
        // The setter and getter share one preference key; the context argument is not used.
        Prefs.putLong("CONTACT_LAST_SYNC_SERVER_VERSION2", version);
    }

    public static long getLastSyncVersion() {
        // Returns 0 when no version has been stored yet.
        return Prefs.getLong("CONTACT_LAST_SYNC_SERVER_VERSION2", 0L);
    }
}
