/*
 * Works out which contacts changed on the device since the last sync by scanning contact records
 * and comparing them with the current user's cached source ids, versions and checksums.
 * getLocalChanges hands out the cached LocalChange and reruns queryLocalChanges while that result
 * is missing or marked dirty. markDirty, called without the lock, forces the next call to rescan.
 * A scan sorts each contact into added, unchanged (localIds), updated or deleted, first by version
 * and then, on a version mismatch, by checksums recomputed with ContactChecksumCalculator.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.change.local;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.TaskContactAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change2.LocalChangeProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <Code>LocalChangeDetector</Code> detect unsynced local changes, which,
 * changes checksum different from that in cache
 */
public final class LocalChangeDetector implements LocalChangeProvider {

	private static LocalChangeDetector instance;

	private LocalChangeDetector() {
	}

	/**
	 * Creation is guarded by the class lock, so concurrent first calls share one detector.
	 */
	public static LocalChangeDetector getInstance() {
		synchronized (LocalChangeDetector.class) {
			if (instance == null) {
				instance = new LocalChangeDetector();
			}
			return instance;
		}
	}
	
	/**
	 * Volatile because markDirty writes it without holding the instance lock taken by
	 * getLocalChanges and queryLocalChanges.
	 */
	volatile boolean dirty = true;
	private LocalChange lastChange;

	public void markDirty() {
		LogUtil2.logMessage("resetLastestLocalChange time:" + System.currentTimeMillis());
		dirty = true;
	}

	@Override
    public synchronized LocalChange getLocalChanges(SyncTask parentTask) {
		LogUtil2.logMessage("get time:" + System.currentTimeMillis()
				+ ", lastestLocalChange:" + lastChange + ", isChangeDirty"
				+ dirty);
		if(lastChange == null || dirty){
			queryLocalChanges(parentTask);
			// queryLocalChanges clears dirty when it starts, so a markDirty that lands during the
			// scan leaves dirty true and the loop scans again; an exception from the scan
			// propagates out of getLocalChanges.
			while(lastChange == null || dirty){
				queryLocalChanges(parentTask);
			}
			return lastChange;
		}else{
			return lastChange;
		}
	}

	public synchronized LocalChange queryLocalChanges(SyncTask parentTask) {
		long start = System.currentTimeMillis();
		LogUtil2.logMessage("query time:" + System.currentTimeMillis()
				+ ", lastestLocalChange:" + lastChange + ", isChangeDirty"
				+ dirty);
		// Dropping the old result first keeps a failed scan from leaving it cached, and resetting
		// dirty here lets later markDirty calls be noticed.
		lastChange = null;
		dirty = false;

		final LocalChange change = new LocalChange();
		try {
			final String currentUser = AppIdentity.getHostId();
			ContactDataOperator dao = ContactDaoFactory.createDao();
			
			final Map<Integer, String> clonedSaveCid2SidMap = ContactCache.getSidMap(currentUser).forwardMap();
			final List<Integer> tmpDiffList = new ArrayList<Integer>();
			dao.visitRecordsQuery(new ContactDataOperator.ContactRecordVisitor() {
				@Override
				public boolean visit(RawContact contact, int cur, int total) {
					// A record without a source id has never been synced, so it counts as added
					// and is not checked against the cache.
					if (TextUtils.isEmpty(contact.sourceId)) { // inserted
						if (contact.deleted == 0) {
							change.addedRawIds.add(contact.id);
						}
						return true;
					}

					// check updated
					Integer savedVersion = ContactCache.getVersion(contact.id, currentUser);
					// Each visited synced contact is removed here; whatever remains after the
					// visit belongs to cached contacts no longer found, which become deletions
					// below.
					clonedSaveCid2SidMap.remove(contact.id);
					// A missing or zero saved version skips the comparison and counts the contact
					// as unchanged; a differing flag only makes it a candidate, settled by
					// checksum.
					if (savedVersion != null && savedVersion != 0 && contact.flag != savedVersion) {
						if (contact.deleted == 0) {
							tmpDiffList.add(contact.id);
						} else {
							change.deletedIds.add(Long.valueOf(contact.sourceId));
						}
					} else {
						change.localIds.add(Long.valueOf(contact.sourceId));
					}

					return true;
				}
			}, "deleted = 0", null);

			// check updated by calculating checksum 
			if (tmpDiffList.size() > 0) {
				StringBuilder idBuilder = new StringBuilder();
				for (Integer cid : tmpDiffList) {
					idBuilder.append(cid).append(",");
				}
				// Drops the trailing comma, so ids 5 and 9 become the list 5,9.
				idBuilder.deleteCharAt(idBuilder.length() - 1);
				
				ContactChecksumCalculator checksumBuilder = new ContactChecksumCalculator(parentTask);
				TaskContactAdapter.SyncResult result = checksumBuilder.mergeByDataCids(idBuilder.toString());

				Map<Integer, PhotoChecksum> nowChecksumMap = result.checksumMap;
				Set<Map.Entry<Integer, PhotoChecksum>> nowChecksumEntrySet = nowChecksumMap.entrySet();

				Map<Integer, PhotoChecksum> savedChecksumMap = ContactCache.getChecksumMap(currentUser);
				for (Map.Entry<Integer, PhotoChecksum> entry : nowChecksumEntrySet) {
					Integer cid = entry.getKey();
					PhotoChecksum checksum = entry.getValue();
					String sid = checksum.sourceId;
					// A contact with no saved checksum counts as unchanged, as does one whose new
					// checksum equals the saved one.
					if (savedChecksumMap.get(cid) == null || checksum.equals(savedChecksumMap.get(cid))) {
						change.localIds.add(Long.valueOf(sid)); // not changed, add to synced IDs 
					} else {
						change.updatedIds.add(Long.valueOf(sid)); 
					}
				}
			}
			
			// now, rest sourceId in clonedSaveCid2SidMap are those deleted contacts
			Collection<String> sidCollections = clonedSaveCid2SidMap.values();
			for (String sid : sidCollections) {
				change.deletedIds.add(Long.valueOf(sid));
			}
		} catch (Exception e) {
			// Any exception, such as a non-numeric source id in Long.valueOf, ends the scan; the
			// partial result is not cached, the change set stays dirty and the exception is rethrown.
			LogUtil2.logError(e);
			dirty = true;
			throw new RuntimeException(e);
		} finally {
			LogUtil2.logTagged("DEBUG_TAG", "queryLocalChangeByVersion :"
					+ (System.currentTimeMillis() - start) + ",change:" + change);
		}
		LogUtil2.logMessage("queryLocalChangeByVersion time:" + System.currentTimeMillis()
				+ ", lastestLocalChange:" + lastChange + ", isChangeDirty"
				+ dirty);
		// Reached only after a scan with no exception, so only complete results are cached.
		lastChange = change;
		
		return change;
	}
}
