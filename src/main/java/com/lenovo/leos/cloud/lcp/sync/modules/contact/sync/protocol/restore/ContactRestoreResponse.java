/*
 * Turns each entry in the "ct" array of json2 into a ContactDetail and hands it to a callback in a
 * Bundle with progress counters. It stops as soon as the callback returns false. parseContact
 * copies the scalar keys onto the detail. parseFields and parseGroups then append to the same
 * field list, so the regular fields come before one GROUP field per group title.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRestoreResponse extends SyncResponse {
	public ContactRestoreResponse(String bodyString) throws JSONException {
		super(bodyString);
	}

	@Override
	public void accept(JsonResult.ResultCallback visitor) {
		JSONArray contacts = this.json2.optJSONArray("ct");
		if (contacts != null) {
			int len = contacts.length();
			for (int i = 0; i < len; ++i) {
				JSONObject jsoncontact = contacts.optJSONObject(i);

				ContactDetail contact = parseContact(jsoncontact);

				Bundle bundle = new Bundle();

				bundle.putSerializable("ct", contact);
				bundle.putInt("cur", i);
				bundle.putInt("total", len);
				if (!(visitor.onResult(bundle)))
					return;
			}
		}
	}

	private ContactDetail parseContact(JSONObject jsoncontact) {
		String sid = jsoncontact.optString("sid");
		boolean stared = jsoncontact.optBoolean("st");
		JSONArray fields = jsoncontact.optJSONArray("fs");
		String op = jsoncontact.optString("op");
		JSONArray groups = jsoncontact.optJSONArray("cg");

		ContactDetail contact = new ContactDetail();
		// The detail's slots are reused: accountName carries sid, version carries the star flag as
		// 1 or 0, and accountType carries op.
		contact.accountName = sid;
		contact.version = (stared ? 1 : 0);
		contact.accountType = op;

		parseFields(contact, fields);

		parseGroups(contact, groups);
		return contact;
	}

	private void parseFields(ContactDetail contact, JSONArray jsonFields) {
		if (jsonFields != null) {
			int length = jsonFields.length();

			for (int i = 0; i < length; ++i) {
				JSONObject jsonfield = jsonFields.optJSONObject(i);

				// Entries for which fromJson returns null are logged and skipped, so one
				// unrecognised field does not drop the contact.
				ContactField field = ContactField.fromJson(jsonfield);
				if (field != null)
					contact.fields.add(field);
				else
					Log.d("ContactRestoreResponse", "Unknown server field:"
							+ jsonfield);
			}
		}
	}

	private void parseGroups(ContactDetail contact, JSONArray jsonGroups) {
		if (jsonGroups != null) {
			int length = jsonGroups.length();

			for (int i = 0; i < length; ++i) {
				ContactField groupField = ContactField
						.newByMimeType("GROUP");
				// Each title in "cg" becomes its own GROUP field, so a contact in two groups gains
				// two.
				groupField.value = jsonGroups.optString(i);
				contact.fields.add(groupField);
			}
		}
	}
}
