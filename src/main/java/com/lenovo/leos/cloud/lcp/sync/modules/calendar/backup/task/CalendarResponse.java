/*
 * Wraps a calendar server reply as a JSON object, or builds an empty reply holding only a zero
 * result code. Two visitor walks read it. forEachReminderAndBirthday feeds the cid/sid pairs from
 * the "reminder" and then the "birthday" arrays. forEachItem turns each "data" entry into a
 * reminder, birthday or schedule model and passes it on with its op, sid and time. In both walks,
 * a visitor that returns false ends the walk early. A separate sid-to-Birthday map travels with
 * the reply but is only filled through its setter.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Birthday;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.CalendarEvent;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * calendar备份/恢复，云端返回结果
 */
public class CalendarResponse extends JsonPayload {
	public interface CidSidVisitor {
		boolean visit(String type, Long cid, Long sid);
	}

	public interface ItemVisitor {
		boolean visit(String type, String op, Object obj, Long sid, String lastModify);
	}

	private JSONObject json;
	private Map<Long, Birthday> birthdayItems = new HashMap<Long, Birthday>();

	public CalendarResponse() throws JSONException {
		json = new JSONObject();
		// A locally built reply reports result 0, while a parsed reply lacking "result" reports 2
		// through getResult.
		json.put("result", 0);
	}

	public CalendarResponse(String jsonResponse) throws JSONException {
		json = new JSONObject(jsonResponse);
	}

	public int getResult() {
		return json.optInt("result", 2);
	}

	public Map<Long, Birthday> getBirthdayItems() {
		return birthdayItems;
	}

	public void setBirthdayItems(Map<Long, Birthday> uploadBirthPhotoList) {
		this.birthdayItems = uploadBirthPhotoList;
	}

	@Override
	protected Object getJson() {
		return json;
	}

	/**
	 * Missing cid or sid fields come through as 0. Each array element is read as a JSON object.
	 */
	public void forEachReminderAndBirthday(CidSidVisitor visitor) {
		JSONArray arrayReminder = json.optJSONArray("reminder");
		JSONArray arrayBirthday = json.optJSONArray("birthday");
		int len;
		JSONObject inner;
		Long cid;
		Long sid;
		if (arrayReminder != null) {
			len = arrayReminder.length();
			String matchKey = "reminder";
			for (int i = 0; i < len; ++i) {
				inner = arrayReminder.optJSONObject(i);
				cid = inner.optLong("cid");
				sid = inner.optLong("sid");
				boolean confirm = visitor.visit(matchKey, cid, sid);
				if (!confirm)
					break;
			}
		}

		if (arrayBirthday != null) {
			len = arrayBirthday.length();
			String matchKey = "birthday";
			for (int i = 0; i < len; ++i) {
				inner = arrayBirthday.optJSONObject(i);
				cid = inner.optLong("cid");
				sid = inner.optLong("sid");
				boolean confirm = visitor.visit(matchKey, cid, sid);
				if (!confirm)
					return;
			}
		}
	}

	/**
	 * The visitor is called for every entry, even when obj is null, because "row" is absent or
	 * "type" is not one of the three known tables. Absent strings arrive as "" and an absent sid
	 * as 0.
	 */
	public void forEachItem(ItemVisitor visitor) {
		JSONArray jsonArray = json.optJSONArray("data");
		if (jsonArray != null) {
			int len = jsonArray.length();
			for (int i = 0; i < len; ++i) {
				JSONObject item = jsonArray.optJSONObject(i);
				String table = item.optString("type");
				String op = item.optString("op");
				String lastModifyTime = item.optString("time");
				Long sid = item.optLong("sid");
				JSONObject row = item.optJSONObject("row");
				Object obj = null;
				if ("reminder".equals(table)) {
					if (row != null) {
						obj = parseReminder(row);
					}
				} else if ("birthday".equals(table)) {
					if (row != null) {
						obj = parseBirthday(row);
					}
				} else if ("schedule".equals(table)) {
					if (row != null) {
						obj = parseSchedule(row);
					}
				}
				boolean confirm = visitor.visit(table, op, obj, sid, lastModifyTime);
				if (!confirm)
					return;
			}
		}
	}

	private Task parseSchedule(JSONObject row) {
		Task scheduleItem = new Task();
		scheduleItem.setPriority(row.optInt("priority"));
		scheduleItem.setDue(row.optLong("due"));
		scheduleItem.setSummary(row.optString("summary"));
		scheduleItem.setCompleted(row.optLong("completed"));
		scheduleItem.setHasAlarm(row.optInt("has_alarm"));
		scheduleItem.setTrigger(row.optLong("trigger"));
		scheduleItem.setCategory(row.optString("category"));
		scheduleItem.setCreated(row.optLong("created"));
		scheduleItem.setLastModified(row.optLong("last_mod"));
		scheduleItem.setStatus(row.optInt("status"));
		scheduleItem.setPercentComplete(row.optInt("percent_complete"));
		// The value is read with optInt, so any fraction is truncated before the float cast.
		scheduleItem.setGeographicPosition((float) row.optInt("geographic_position"));
		scheduleItem.setLocation(row.optString("location"));
		scheduleItem.setClassification(row.optString("classification"));
		scheduleItem.setDescription(row.optString("description"));
		scheduleItem.setType(row.optInt("type"));
		scheduleItem.setSmsId(row.optLong("sms_id"));
		scheduleItem.setFlightId(row.optString("flight_id"));
		scheduleItem.setFromLocation(row.optString("from_location"));
		scheduleItem.setToLocation(row.optString("to_location"));
		scheduleItem.setOrg(row.optInt("org"));
		return scheduleItem;
	}

	private Birthday parseBirthday(JSONObject row) {
		Birthday bd = new Birthday();
		bd.setName(row.optString("Name"));
		bd.setNote(row.optString("note"));
		bd.setAlertTime(row.optLong("AlertTime"));
		bd.setBirthdayReminders(row.optInt("birthday_reminders"));
		bd.setIsLunar(row.optInt("IsLunar"));
		bd.setIgnoreYear(row.optInt("ignoreYear"));
		bd.setLocalLastModifyTime(row.optLong("local_last_modified_time"));
		bd.setNetLastModifyTime(row.optLong("net_last_modified_time"));
		bd.setHasAlarm(row.optInt("HasAlarm"));
		bd.setSex(row.optInt("sex"));
		bd.setNextAlarmTime(row.optLong("next_alarm_time"));
		bd.setPhoneNumber(row.optString("PhoneNum"));
		bd.setRawContactId(row.optLong("RawContactId"));
		bd.setMonth(row.optInt("month"));
		bd.setDay(row.optInt("day"));
		bd.setYear(row.optInt("year"));
		bd.setIsDeleted(row.optInt("is_deleted"));
		bd.setImported(row.optInt("is_imported"));
		bd.setSystemHeadIcon(row.optInt("is_system_headicon"));
		// The photo field is resolved into a file path, and the resolved path, not the raw URI, is
		// what gets stored on the model.
		String uri = row.optString("photo_uri");
		String filePath = BirthdayUtils.getPhotoPath(uri);
		// 如果没有自定义头像，且没有与手机绑定的头像。则设置为默认头像
		if (TextUtils.isEmpty(filePath) && bd.getSystemHeadIcon() == 0) {
			// Default icon by sex: 0 gives 12, 1 gives 13, and any other value gives 11. For
			// example, a row with sex 1, no resolvable photo and is_system_headicon 0 ends with
			// icon 13.
			switch (bd.getSex()) {
				case 0:
					bd.setSystemHeadIcon(12);
					break;
				case 1:
					bd.setSystemHeadIcon(13);
					break;
				default:
					bd.setSystemHeadIcon(11);
					break;
			}
		}
		bd.setPhotoUri(filePath);
		return bd;
	}

	private CalendarEvent parseReminder(JSONObject row) {
		CalendarEvent rd = new CalendarEvent();
		rd.setTitle(row.optString("Title"));
		rd.setStartDate(row.optLong("StartDate"));
		rd.setDayOfMonth(row.optInt("DayOfMonth"));
		rd.setHasAlarm(row.optInt("HasAlarm"));
		rd.setDescription(row.optString("Description"));
		rd.setOtherDescription(row.optString("OtherDescription"));
		rd.setCardReminders(row.optInt("card_reminders"));
		rd.setAlarmTime(row.optInt("alarm_time"));
		rd.setAlarmType(row.optInt("alarm_type"));
		rd.setType(row.optInt("type"));
		rd.setSkipCount(row.optInt("SkipCount"));
		rd.setSmsId(row.optLong("sms_id"));
		rd.setFlightId(row.optString("flight_id"));
		rd.setFromLocation(row.optString("from_location"));
		rd.setToLocation(row.optString("to_location"));
		rd.setState(row.optInt("state"));
		rd.setNextAlarmTime(row.optLong("next_alarm_time"));
		// Here org is read as a string, while parseSchedule reads the same key as an int.
		rd.setOrg(row.optString("org"));
		// The model's last-modify time is filled from the server-side "net_last_modified_time"
		// field.
		rd.setLastModifyTime(row.optLong("net_last_modified_time"));
		return rd;
	}
}
