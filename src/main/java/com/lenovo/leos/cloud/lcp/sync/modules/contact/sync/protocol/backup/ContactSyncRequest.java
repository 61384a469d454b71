/*
 * Builds the JSON body of a contact backup request. The constructors record device_id and pid.
 * Add, update and delete calls then append operation objects to a "ct" array that getContacts
 * creates on first use, and toString serializes the whole body. Every JSONException from a put is
 * rethrown as IllegalStateException, so callers handle no checked exception. clearContacts swaps
 * in an empty array and keeps device_id and pid.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncRequest extends JsonResult {
	/**
	 * The one mutable object that every setter writes into and that toString serializes.
	 */
	JSONObject body = new JSONObject();

	public ContactSyncRequest() {
	}

	public ContactSyncRequest(String deviceId, String pid) {
		this.setDeviceId(deviceId);
		this.setPid(pid);
	}

	public ContactSyncRequest(String deviceId) {
		// A request built with only a device id sends pid "-1".
		this(deviceId, "-1");
	}

	/**
	 * This is true as soon as the "ct" key exists, even when its array is empty, for example right
	 * after clearContacts. getContactCount then reports 0.
	 */
	public boolean hasContacts() {
		return this.body.opt("ct") != null;
	}

	public int getContactCount() {
		JSONArray ja = this.body.optJSONArray("ct");
		return ja == null ? 0 : ja.length();
	}

	private void setDeviceId(String deviceId) {
		try {
			this.body.put("device_id", deviceId);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	private void setPid(String pid) {
		try {
			this.body.put("pid", pid);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	public void addContact(int cid, boolean isStar,
			List<ContactField> encodedFields, List<Long> groups) {
		try {
			this.putContactOperation(cid, isStar, encodedFields, groups, null,
					"add");
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	/**
	 * A delete entry holds only "op" and "sid", with no cid, star flag or fields.
	 */
	public void deleteContact(long sid) {
		try {
			JSONArray contacts = this.getContacts();
			JSONObject operation = new JSONObject();

			operation.put("op", "delete");
			operation.put("sid", sid);
			contacts.put(operation);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	public void updateContact(int cid, boolean isStar,
			List<ContactField> encodedFields, List<Long> groups, String sid) {
		try {
			this.putContactOperation(cid, isStar, encodedFields, groups, sid,
					"update");
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	private void putContactOperation(int cid, boolean isStar,
			List<ContactField> encodedFields, List<Long> groups, String sid,
			String operation) throws JSONException {
		JSONArray contacts = this.getContacts();
		JSONObject op = new JSONObject();

		// an update without a server id is sent as an add
		op.put("op",
				(sid == null && "update".equals(operation)) ? "add" : operation);
		if (groups != null) {
			op.put("cg", new JSONArray(groups));
		}
		if (encodedFields != null) {
			op.put("fs", encodeFields(encodedFields));
		}

		// sid is parsed with Long.valueOf, so a non-numeric sid throws NumberFormatException,
		// which the JSONException handlers do not catch.
		if (sid != null) {
			op.put("sid", Long.valueOf(sid));
		}

		// "cid" and "st" are always written. An update with sid "42" yields
		// {"op":"update","sid":42,"cid":..,"st":..}, plus "cg" and "fs" when those are given.
		op.put("cid", cid);
		op.put("st", isStar);
		contacts.put(op);
	}

	private JSONArray encodeFields(List<ContactField> fields)
			throws JSONException {
		JSONArray ret = new JSONArray();
		for (ContactField field : fields) {
			ret.put(encodeField(field));
		}
		return ret;
	}

	/**
	 * Each field becomes {"t": mimeType, "f": type, "v": value}.
	 */
	private JSONObject encodeField(ContactField field) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("t", field.mimeType);
		obj.put("f", field.type);
		obj.put("v", field.value);
		return obj;
	}

	/**
	 * The array is stored in the body on first use, so later operations append to that same live
	 * array.
	 */
	public JSONArray getContacts() {
		JSONArray contacts = this.body.optJSONArray("ct");

		if (contacts == null) {
			contacts = new JSONArray();
			try {
				this.body.put("ct", contacts);
			} catch (JSONException e) {
				throw new IllegalStateException(
						"Unexcepted JSONException occured", e);
			}
		}
		return contacts;
	}

	public void clearContacts() {
		JSONArray contacts = new JSONArray();
		try {
			this.body.put("ct", contacts);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	@Override
	public String toString() {
		return this.body.toString();
	}
}
