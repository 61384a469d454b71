/*
 * Collects checksum records into one JSON object that the base class serializes. addEvent appends
 * to an "event" array and addPartEvent appends to a "partevent" array, and each array is created
 * the first time it is touched. setVersion stores a top-level "version" value. Each record holds
 * only those of cid, sid and checksum that are present.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumPayload extends JsonPayload {
	/**
	 * buildJson returns this same object, so records added after an earlier toString still appear
	 * in the next one.
	 */
	JSONObject root = new JSONObject();

	public void addEvent(final Long cid, final Long sid, final String checksum) throws JSONException {
		JSONArray eventNodes = getEvents();
		JSONObject event = buildChecksum(cid, sid, checksum);
		eventNodes.put(event);
	}

	public JSONArray getEvents() throws JSONException {
		// The array is created and stored on the first call, so the "event" key is absent from the
		// output until something reads or adds events.
		JSONArray event = root.optJSONArray("event");
		if (event == null) {
			event = new JSONArray();
			root.put("event", event);
		}
		return event;
	}
	
	public void setVersion(int calendarVersion) throws JSONException {
		root.put("version", calendarVersion);
	}

	/**
	 * A null id or a null or empty checksum is left out of the record, so (5, null, "ab") gives
	 * {"cid":5,"checksum":"ab"}.
	 */
	private JSONObject buildChecksum(final Long cid, final Long sid, final String checksum) throws JSONException {
		JSONObject check = new JSONObject();
		if (cid != null) {
			check.put("cid", cid);
		}
		if (sid != null) {
			check.put("sid", sid);
		}
		if (!TextUtils.isEmpty(checksum)) {
			check.put("checksum", checksum);
		}
		return check;
	}

	public void addPartEvent(final Long cid, final Long sid, final String checksum) throws JSONException {
		JSONArray eventNodes = getPartEvents();
		JSONObject event = buildChecksum(cid, sid, checksum);
		eventNodes.put(event);
	}
	
	public JSONArray getPartEvents() throws JSONException {
		JSONArray event = root.optJSONArray("partevent");
		if (event == null) {
			event = new JSONArray();
			root.put("partevent", event);
		}
		return event;
	}

	/**
	 * Goes through getPartEvents, which adds an empty "partevent" array if none exists, so
	 * hasPartEvents is true after this call even when the count is 0.
	 */
	public int getPartEventCount() throws JSONException {
		JSONArray eventNodes = getPartEvents();
		return eventNodes.length();
	}

	/**
	 * Reads the key directly, without creating the array, so it is false until a part event is
	 * added or the array is requested.
	 */
	public boolean hasPartEvents() {
		return (root.optJSONArray("partevent") != null);
	}

	@Override
	protected Object buildJson() {
		return root;
	}
}
