/*
 * Contract for supplying the local contact changes of a sync task; LocalChangeDetector implements
 * it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.change2;

import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.LocalChange;

public interface LocalChangeProvider {
	LocalChange getLocalChanges(SyncTask parentTask);
}
