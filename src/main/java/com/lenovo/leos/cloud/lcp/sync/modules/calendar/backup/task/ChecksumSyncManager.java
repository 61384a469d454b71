/*
 * Builds the checksum request for calendar backup. It loads every reminder and birthday from their
 * stores and removes duplicate records. Each remaining item that already has a sync id goes into
 * the request, and the rest are parked in BirthdayCache under their local ids. Deduplication
 * deletes the surplus copies from the stores, so buildRequest changes local data before anything
 * is sent. The total and progress fields are shared by the two add methods, so one listener sees a
 * single continuous count across both lists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayCache;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.BirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ContentBirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Birthday;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.CalendarEvent;

public class ChecksumSyncManager {

    private ReminderDao reminderStore = new ReminderProviderDao();
    private BirthdayDao birthdayStore = new ContentBirthdayDao();
    /**
     * total and progress form one counter across both add methods: with 2 reminders and 3
     * birthdays, total is 5 and onProgress receives 0 through 4.
     */
    private int total ;
    private int progress;
    public ChecksumRequest buildRequest(ProgressListener2 stepProgressListener) throws JSONException {
        ChecksumRequest checkSumRequest = new ChecksumRequest();
        // Creates the "data" array up front, so the request carries it even when both lists are
        // empty.
        checkSumRequest.getDataArray();
        List<CalendarEvent> leReminders = reminderStore.getAll();
        List<Birthday> birthDays  = birthdayStore.findAll();
        //去重备份
        List<Birthday> cleanBirthDays = dedupeBirthdays(birthDays);
        List<CalendarEvent> cleanLeReminders = dedupeReminders(leReminders);
        // Counted after deduplication, so removed duplicates do not inflate the total. progress is
        // reset so a reused manager starts at 0, and reminders are added before birthdays.
        total = cleanLeReminders.size()+cleanBirthDays.size();
        progress=0;
        addReminderItems(stepProgressListener, checkSumRequest, cleanLeReminders);
        addBirthdayItems(stepProgressListener, checkSumRequest, cleanBirthDays);
        return checkSumRequest;
    }

    private void addBirthdayItems(ProgressListener2 stepProgressListener, ChecksumRequest checkSumRequest,
                                  List<Birthday> birthDays) throws JSONException {
        if (birthDays != null && birthDays.size() > 0) {
            for (Birthday birthDay : birthDays) {
                // Progress advances before the deleted-flag check, so skipped birthdays still
                // count toward total.
                stepProgressListener.onProgress(progress++, total, null);
                if (birthDay.getIsDeleted() > 0) {
                    continue;
                }
                Long sid = birthDay.getSyncId();
                // A sync id of 0 is handled like a missing one. Such a birthday is not sent but
                // cached under a CidKey built from its local id and tag 2; birthdays with an id
                // send their network modify time.
                if (sid != null && sid != 0L) {
                    checkSumRequest.addItem(sid, birthDay.getNetLastModifyTime());
                } else {
                    BirthdayCache.CidKey cidType = new BirthdayCache.CidKey(birthDay.getLocalId(), 2);
                    BirthdayCache.putObject(cidType, birthDay);
                }
            }
        } else {
            checkSumRequest.getDataArray();
        }
    }

    private void addReminderItems(ProgressListener2 stepProgressListener, ChecksumRequest checkSumRequest,
                                  List<CalendarEvent> leReminders) throws JSONException {
        if (leReminders != null && leReminders.size() > 0) {
            for (CalendarEvent leReminder : leReminders) {
                stepProgressListener.onProgress(progress++, total, null);
                Long sid = leReminder.getSyncId();
                // Same split as for birthdays, but reminders use tag 1 in their CidKey, send
                // getLastModifyTime and have no deleted-flag check.
                if (sid != null && sid != 0L) {
                    checkSumRequest.addItem(sid, leReminder.getLastModifyTime());
                } else {
                    BirthdayCache.CidKey cidType = new BirthdayCache.CidKey(leReminder.getLocalId(), 1);
                    BirthdayCache.putObject(cidType, leReminder);
                }
            }
        } else {
            checkSumRequest.getDataArray();
        }
    }

    /**
     * The checksum is toSignedString, so records with identical signed strings are duplicates.
     * Survivors are recorded in BirthdayCache.serverIds as checksum to local id, and the rest are
     * deleted through birthdayStore.
     */
    private List<Birthday> dedupeBirthdays(List<Birthday> data) {
        List<Birthday> cleanData = new Deduplicator<Birthday>(new Deduplicator.Callback<Birthday>() {

            @Override
            public String getChecksum(Birthday birthday) {
                return birthday.toSignedString();
            }

            @Override
            public long getSid(Birthday birthday) {
                return birthday.getSyncId();
            }

            @Override
            public void deleteItems(List delData) {
                birthdayStore.deleteAll(delData);
            }

            @Override
            public void cacheItem(String crc, Birthday birthday) {
                BirthdayCache.serverIds.put(crc, birthday.getLocalId());
            }
        }).deduplicate(data);
        return cleanData;
    }

    /**
     * Same scheme as dedupeBirthdays, but survivors go into BirthdayCache.localIds and the rest
     * are deleted through reminderStore.
     */
    private List<CalendarEvent> dedupeReminders(List<CalendarEvent> data) {
        List<CalendarEvent> cleanData = new Deduplicator<CalendarEvent>(new Deduplicator.Callback<CalendarEvent>() {

            @Override
            public String getChecksum(CalendarEvent calendarEvent) {
                return calendarEvent.toSignedString();
            }

            @Override
            public long getSid(CalendarEvent calendarEvent) {
                return calendarEvent.getSyncId();
            }

            @Override
            public void deleteItems(List delData) {
                reminderStore.deleteAll(delData);
            }

            @Override
            public void cacheItem(String crc, CalendarEvent calendarEvent) {
                BirthdayCache.localIds.put(crc, calendarEvent.getLocalId());
            }
        }).deduplicate(data);
        return cleanData;
    }


    // Groups items by checksum and keeps one per group, preferring an item that already has a server id;
    // the other duplicates are handed to the callback for deletion.
    static class Deduplicator<T> {

        interface Callback<T> {
            String getChecksum(T data);

            long getSid(T data);

            void cacheItem(String crc, T item);

            void deleteItems(List<T> items);
        }

        private Callback<T> callback;

        public Deduplicator(Callback<T> callback) {
            this.callback = callback;
        }

        /**
         * Returns an empty list when callback or input is null. Items whose checksum is null join
         * no group, so they are neither returned nor deleted. The result follows HashMap iteration
         * order, not input order, and deleteItems runs once, after every group is resolved, and
         * only if something is queued.
         */
        public List<T> deduplicate(List<T> sourceData) {
            List<T> cleanData;
            if (callback == null || sourceData == null) {
                cleanData = new ArrayList<>();
                return cleanData;
            }
            Map<String, List<T>> checksum2Group = new HashMap<>();
            for (T item : sourceData) {
                String itemChk = callback.getChecksum(item);
                if (itemChk != null) {
                    List<T> group = checksum2Group.get(itemChk);
                    if (group == null) {
                        group = new ArrayList<>();
                        checksum2Group.put(itemChk, group);
                    }
                    group.add(item);
                }
            }

            cleanData = new ArrayList<>();
            List<T> willDeleteCids = new ArrayList<>();
            Set<Map.Entry<String, List<T>>> entris = checksum2Group.entrySet();
            for (Map.Entry<String, List<T>> entry : entris) {
                List<T> group = entry.getValue();
                // A singleton group is kept as is and still passed to cacheItem, so every survivor
                // is cached.
                if (group.size() == 1) {
                    cleanData.add(group.get(0));
                    callback.cacheItem(entry.getKey(),group.get(0));
                }else {
                    List<T> tmp = new ArrayList<>(group);
                    T keeped=null;
                    // Example: group [A sid 0, B sid 5, C sid 7] keeps B, the first item with a
                    // positive sid, and queues A and C; if no item has a positive sid, the first
                    // item is kept.
                    for(T groupItem:group){
                        if(callback.getSid(groupItem)>0){
                            keeped = groupItem;
                            break;
                        }
                    }
                    if(keeped==null){
                        keeped= group.get(0);
                    }
                    // Removes the kept item from the copy, leaving the rest of the group for
                    // deletion while group itself stays unchanged.
                    tmp.remove(keeped);
                    willDeleteCids.addAll(tmp);
                    cleanData.add(keeped);
                    callback.cacheItem(entry.getKey(),keeped);
                }
            }

            if (!willDeleteCids.isEmpty()) {
                callback.deleteItems(willDeleteCids);
            }
            return cleanData;
        }
    }


}
