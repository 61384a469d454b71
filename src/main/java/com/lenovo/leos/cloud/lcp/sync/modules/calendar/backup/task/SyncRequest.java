/*
 * Assembles the sync upload body: a root JSON object with a "data" array of change rows and a
 * "get" array of server ids to fetch. addRow serializes a reminder, birthday or schedule into a
 * row tagged with its type, operation and ids. For birthdays it also records in pendingPhotos
 * which photos need uploading. Both arrays are created in the constructor and re-fetched from root
 * on each append, so everything written lands in the object that getJson returns.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Birthday;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.CalendarEvent;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequest extends JsonPayload {

    private JSONObject root;
    private JSONArray dataArray;
    private JSONArray getArray;

    /**
     * Birthdays whose photo needs sending, keyed by local id; a later row for the same id replaces
     * the earlier entry.
     */
    private Map<Long, Birthday> pendingPhotos = new HashMap<Long, Birthday>();
    private String userName;

    /**
     * Both arrays are created at once, so even an empty request serializes with "data" and "get".
     * A JSONException is logged rather than thrown, and userName is set only after both arrays
     * exist.
     */
    public SyncRequest(String userName) {
        root = new JSONObject();
        try {
            getDataArray();
            ensureGetArray();
            this.userName = userName;
        } catch (JSONException e) {
            LogUtil2.logWarning(e);
        }
    }

    /**
     * True only when both arrays are absent or empty.
     */
    public boolean hasNoChanges() {
        return (dataArray == null || dataArray.length() == 0) && (getArray == null || getArray.length() == 0);
    }

    /**
     * content must be of the class matching type (CalendarEvent, Birthday or Task), or the cast
     * fails; an unknown type or null content yields an empty row object with data_update_time 0.
     */
    public void addRow(String type, String op, Long sid, Long cid, Object content) throws JSONException {
        dataArray = getDataArray();
        JSONObject rowJson = new JSONObject();
        JSONObject itemJson = new JSONObject();
        long lastModifyTime = 0;
        if (content != null) {
            if ("reminder".equals(type)) {
                CalendarEvent leReminder = (CalendarEvent) content;
                itemJson = reminderToJson(leReminder);
                lastModifyTime = leReminder.getLastModifyTime();
            } else if ("birthday".equals(type)) {
                Birthday birthDay = (Birthday) content;
                itemJson = birthdayToJson(birthDay);
                lastModifyTime = birthDay.getNetLastModifyTime();
                // Only birthday rows can queue a photo upload.
                trackPhotoChange(op, birthDay);
            } else if ("schedule".equals(type)) {
                Task schedule = (Task) content;
                itemJson = scheduleToJson(schedule);
                lastModifyTime = schedule.getLastModified();
            }
        }
        rowJson.put("row", itemJson);
        rowJson.put("data_update_time", lastModifyTime);
        rowJson.put("type", type);
        rowJson.put("op", op);
        // sid is written only when non-null and non-zero, and cid whenever it is non-null; the row
        // is appended only if at least one of them was passed non-null.
        if (sid != null && sid != 0L) {
            rowJson.put("sid", sid);
        }
        if (cid != null) {
            rowJson.put("cid", cid);
        }
        if (sid != null || cid != null) {
            dataArray.put(rowJson);
        }
    }

    /**
     * Null and zero sids are ignored; a repeated sid is appended again, not filtered.
     */
    public void addGetSid(Long sid) throws JSONException {
        getArray = ensureGetArray();
        if (sid != null && sid != 0L) {
            getArray.put(sid);
        }
    }

    /**
     * Skips birthdays with no photo URI. A create ("c") always queues the photo. An update ("u")
     * queues it only when content CRC is enabled, metadata exists for this user and local id, and
     * the stored extra1 value (null read as "") differs from the current photo URI. In that case
     * the birthday is also marked locally synced. Any other op queues nothing. Example: if extra1
     * equals the current URI, the photo is taken as unchanged and not queued.
     */
    private void trackPhotoChange(String op, Birthday birthDay) {
        String photoUri = birthDay.getPhotoUri();
        if (TextUtils.isEmpty(photoUri)) {
            return;
        }
        // op is dereferenced here, so it must be non-null whenever the birthday has a photo.
        if (op.equals("c")) {
            pendingPhotos.put(birthDay.getLocalId(), birthDay);
        } else if (op.equals("u")) {
            if (SyncMetadata.contentCrcEnabled) {
                SyncMetadata metadata = BirthdayCacheManager.findCalendarMetadata(userName, birthDay.getLocalId());
                if (metadata != null) {
                    String uploadFlag = BirthdayUtils.nullToEmpty(metadata.getExtra1());
                    if (!photoUri.equals(uploadFlag)) {
                        pendingPhotos.put(birthDay.getLocalId(), birthDay);
                        BirthdayUtils.markLocalSynced(userName, birthDay);
                    }
                }
            }
        }
    }

    /**
     * Strings are passed to put unchanged, without nullToEmpty; net_last_modified_time repeats the
     * value addRow writes as data_update_time.
     */
    private JSONObject reminderToJson(CalendarEvent reminder) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_id", reminder.getLocalId());
        jsonObject.put("Title", reminder.getTitle());
        jsonObject.put("StartDate", reminder.getStartDate());
        jsonObject.put("DayOfMonth", reminder.getDayOfMonth());
        jsonObject.put("HasAlarm", reminder.getHasAlarm());
        jsonObject.put("Description", reminder.getDescription());
        jsonObject.put("OtherDescription", reminder.getOtherDescription());
        jsonObject.put("card_reminders", reminder.getCardReminders());
        jsonObject.put("alarm_time", reminder.getAlarmTime());
        jsonObject.put("alarm_type", reminder.getAlarmType());
        jsonObject.put("type", reminder.getType());
        jsonObject.put("SkipCount", reminder.getSkipCount());
        jsonObject.put("sms_id", reminder.getSmsId());
        jsonObject.put("flight_id", reminder.getFlightId());
        jsonObject.put("from_location", reminder.getFromLocation());
        jsonObject.put("to_location", reminder.getToLocation());
        jsonObject.put("state", reminder.getState());
        jsonObject.put("next_alarm_time", reminder.getNextAlarmTime());
        jsonObject.put("org", reminder.getOrg());
        jsonObject.put("net_last_modified_time", reminder.getLastModifyTime());
        return jsonObject;
    }

    /**
     * Name, note, photo URI and phone number go through nullToEmpty, so those keys always carry a
     * string even when the model holds null.
     */
    private JSONObject birthdayToJson(Birthday birthDay) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_id", birthDay.getLocalId());
        jsonObject.put("Name", nullToEmpty(birthDay.getName()));
        jsonObject.put("note", nullToEmpty(birthDay.getNote()));
        jsonObject.put("AlertTime", birthDay.getAlertTime());
        jsonObject.put("birthday_reminders", birthDay.getBirthdayReminders());
        jsonObject.put("IsLunar", birthDay.getIsLunar());
        jsonObject.put("ignoreYear", birthDay.getIgnoreYear());
        jsonObject.put("local_last_modified_time", birthDay.getLocalLastModifyTime());
        jsonObject.put("net_last_modified_time", birthDay.getNetLastModifyTime());
        jsonObject.put("HasAlarm", birthDay.getHasAlarm());
        jsonObject.put("sex", birthDay.getSex());
        jsonObject.put("photo_uri", nullToEmpty(birthDay.getPhotoUri()));
        jsonObject.put("next_alarm_time", birthDay.getNextAlarmTime());
        jsonObject.put("PhoneNum", nullToEmpty(birthDay.getPhoneNumber()));
        jsonObject.put("RawContactId", birthDay.getRawContactId());
        jsonObject.put("month", birthDay.getMonth());
        jsonObject.put("day", birthDay.getDay());
        jsonObject.put("year", birthDay.getYear());
        jsonObject.put("is_deleted", birthDay.getIsDeleted());
        jsonObject.put("is_imported", birthDay.getImported());
        jsonObject.put("is_system_headicon", birthDay.getSystemHeadIcon());

        return jsonObject;
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * As in birthdayToJson, text fields are normalized with nullToEmpty; last_mod is the same
     * value addRow writes as data_update_time.
     */
    private JSONObject scheduleToJson(Task schedule) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_id", schedule.getLocalId());
        jsonObject.put("priority", schedule.getPriority());
        jsonObject.put("due", schedule.getDue());
        jsonObject.put("summary", nullToEmpty(schedule.getSummary()));
        jsonObject.put("completed", schedule.getCompleted());
        jsonObject.put("has_alarm", schedule.getHasAlarm());
        jsonObject.put("trigger", schedule.getTrigger());
        jsonObject.put("category", nullToEmpty(schedule.getCategory()));
        jsonObject.put("created", schedule.getCreated());
        jsonObject.put("last_mod", schedule.getLastModified());
        jsonObject.put("status", schedule.getStatus());
        jsonObject.put("percent_complete", schedule.getPercentComplete());
        jsonObject.put("geographic_position", schedule.getGeographicPosition());
        jsonObject.put("location", nullToEmpty(schedule.getLocation()));
        jsonObject.put("classification", nullToEmpty(schedule.getClassification()));
        jsonObject.put("description", nullToEmpty(schedule.getDescription()));
        jsonObject.put("type", schedule.getType());
        jsonObject.put("sms_id", schedule.getSmsId());
        jsonObject.put("flight_id", nullToEmpty(schedule.getFlightId()));
        jsonObject.put("from_location", nullToEmpty(schedule.getFromLocation()));
        jsonObject.put("to_location", nullToEmpty(schedule.getToLocation()));
        jsonObject.put("org", schedule.getOrg());
        return jsonObject;
    }

    /**
     * Reads "data" from root and attaches a new array only when it is missing, so the field always
     * points at the array inside root.
     */
    private JSONArray getDataArray() throws JSONException {
        dataArray = root.optJSONArray("data");
        if (dataArray == null) {
            dataArray = new JSONArray();
            root.put("data", dataArray);
        }
        return dataArray;
    }

    /**
     * Same lazy pattern for the "get" array.
     */
    private JSONArray ensureGetArray() throws JSONException {
        getArray = root.optJSONArray("get");
        if (getArray == null) {
            getArray = new JSONArray();
            root.put("get", getArray);
        }
        return getArray;
    }

    @Override
    protected Object getJson() {
        return root;
    }

    /**
     * Returns the internal map itself, so callers see and can change the live pending set.
     */
    public Map<Long, Birthday> getPendingPhotos() {
        return pendingPhotos;
    }
}
