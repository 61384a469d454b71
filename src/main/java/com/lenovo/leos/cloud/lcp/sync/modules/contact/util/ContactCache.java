/*
 * Singleton in-memory snapshot of the device's raw contacts, their image and group data rows, and
 * the group records. refresh builds it and clear drops it, and a contact count of -1 marks it as
 * not loaded. refresh walks every contact through a DAO visitor and sorts each data row into the
 * image or group list, then walks the groups. clear sets the volatile aborted flag before taking
 * the lock. A refresh running on another thread then stops at its next visit callback and leaves
 * the cache unloaded.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.annotation.SuppressLint;

import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.GroupDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.GroupDataProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ContactCache {
    private static ContactCache instance = new ContactCache();

    /**
     * Stays -1 until both walks in refresh finish without an abort; only then does it hold the
     * contact total.
     */
    private int contactCount = -1;
    private List<ContactData> imageRows;
    private List<ContactData> groupRows;
    private Map<Integer, RawContact> rawContacts;
    private Map<Integer, SyncRecord> groups;

    /**
     * Volatile because clear sets it without the lock while refresh, which holds the lock, polls
     * it in every visitor callback.
     */
    private volatile boolean aborted = false;

    private ContactCache() {
    }

    public static ContactCache getInstance() {
        return instance;
    }

    public int getContactCount() {
        return contactCount;
    }

    public Map<Integer, RawContact> getRawContacts() {
        return rawContacts;
    }

    public Map<Integer, SyncRecord> getGroups() {
        return groups;
    }

    public List<ContactData> getGroupRows() {
        return groupRows;
    }

    public List<ContactData> getImageRows() {
        return imageRows;
    }

    public boolean isLoaded() {
        return contactCount != -1;
    }

    public void clear() {
        // Set before synchronized so it can reach a refresh that still holds the lock; the reset
        // below then waits for that refresh to return.
        aborted = true;
        synchronized (this) {
            contactCount = -1;
            if (imageRows != null) {
                imageRows.clear();
            }
            if (groupRows != null) {
                groupRows.clear();
            }
            if (rawContacts != null) {
                rawContacts.clear();
            }
        }
    }

    public synchronized void refresh() {
        long start = System.currentTimeMillis();
        LogUtil2.logTagged("DEBUG_TAG", "###########refreshLocalContact cache invoke");
        // Does nothing when already loaded, so a reload needs clear first.
        if (!isLoaded()) {
            aborted = false;
            contactCount = -1;
            // Each load makes new collections, so references handed out by earlier getters are not
            // refilled by this load.
            imageRows = new ArrayList<ContactData>();
            groupRows = new ArrayList<ContactData>();
            rawContacts = new HashMap<Integer, RawContact>();
            ContactDataOperator contactDao = ContactDaoFactory.createDao();
            contactDao.visitRecordLists(new ContactDataOperator.ContactRecordListVisitor() {
                @Override
                public boolean visit(RawContact contact, List<ContactData> dataList, int curContactIndex, int contactCount) {
                    contact.dataRows = new ArrayList<ContactData>(dataList);
                    rawContacts.put(contact.id, contact);
                    for (ContactData data : contact.dataRows) {
                        ContactField field = ContactField.fromData(data);
                        // A data row that ContactField.fromData cannot turn into a field goes into
                        // neither list.
                        if (field != null) {
                            if ("IMAGE".equals(field.mimeType)) {
                                imageRows.add(data);
                            } else if ("GROUP".equals(field.mimeType)) {
                                ContactCache.this.groupRows.add(data);
                            }
                        }
                    }
                    // stop reading once more than 3000 contacts have been loaded
                    return !aborted && rawContacts.size() < 3001;
                }
            });
            // If aborted or over the limit, the contacts are dropped and groups are not read, so
            // contactCount stays -1. For example, the 3001st contact makes the visitor return
            // false, and the size check here then fails.
            if (!aborted && rawContacts.size() < 3001) {
                groups = new HashMap<Integer, SyncRecord>();
                GroupDataOperator groupDao = new GroupDataProvider(AppIdentity.getHostId());
                groupDao.visitGroups(new GroupDataOperator.GroupVisitor() {
                    @Override
                    public boolean visit(SyncRecord group, int curGroupIndex, int groupCount) {
                        groups.put(group.id, group);
                        // Returning false after an abort ends the group walk early.
                        return !aborted;
                    }
                });

                // An abort during the group walk leaves contactCount at -1 even though the maps
                // hold partial data.
                if (!aborted) {
                    contactCount = rawContacts.size();
                    LogUtil2.logTagged("DEBUG_TAG", "###########refreshLocalContact cost:" + (System.currentTimeMillis() - start));
                }
            } else
                rawContacts.clear();
        }
    }

    /**
     * Runnable that just calls refresh. Because refresh is synchronized, running it on another
     * thread blocks a concurrent refresh and clear's reset until it finishes.
     */
    Runnable refreshTask = new Runnable() {
        public void run() {
            refresh();
        }
    };
}
