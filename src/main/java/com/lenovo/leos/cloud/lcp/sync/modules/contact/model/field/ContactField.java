/*
 * Abstract base for one typed contact field that converts between three forms: a ContactData row,
 * a JSON object with keys t, f and v, and its own mimeType, type and value. fromData and fromJson
 * pick a subclass, from the row's Android MIME type or the JSON's protocol name, and then run
 * readType and readValue or readLabel and readValueFromJson. toData runs writeType and writeValue
 * and maps the protocol name back to an Android MIME type. Subclasses change the label handling
 * through parseTypeId, typeNameFor and defaultType. toString gives the canonical text that equals,
 * hashCode and compareFields rely on.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.lenovo.leos.cloud.lcp.util.FieldValues;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactField implements Serializable, Comparable {

	public int id;

	public String mimeType;

	public String type;

	public Object value;

	public int priority;

	public String sourceId;

	public int rawContactId;

	/**
	 * Holds the first canonicalJson result, which is returned on later calls without reading the
	 * argument. A JSON value changed after the first call is therefore still shown in its old
	 * form.
	 */
	private String cachedJson = null;

	/**
	 * Casts without checking, so anything but a ContactField throws ClassCastException.
	 */
	public int compareTo(Object another) {
		return compareFields((ContactField) another);
	}
	/**
	 * Maps protocol names such as PHONE to Android data MIME types. It is read only by
	 * mapToAndroidMimeType.
	 */
	private static final Map<String, String> mimeTypes = new HashMap<String, String>();// protocol2mimetype
	        static {
		mimeTypes.put("NAME",                 "vnd.android.cursor.item/name");
		mimeTypes.put("EMAIL",                "vnd.android.cursor.item/email_v2");
		mimeTypes.put("PHONE",                "vnd.android.cursor.item/phone_v2");
		mimeTypes.put("ADDRESS",              "vnd.android.cursor.item/postal-address_v2");
		mimeTypes.put("SIPADDRESS",           "vnd.android.cursor.item/sip_address");
		mimeTypes.put("EVENT",                "vnd.android.cursor.item/contact_event");
		mimeTypes.put("IM",                   "vnd.android.cursor.item/im");
		mimeTypes.put("NICKNAME",             "vnd.android.cursor.item/nickname");
		mimeTypes.put("NOTES",                "vnd.android.cursor.item/note");
		mimeTypes.put("SOCIALNETWORK",        "vnd.android.cursor.item/socialnetwork");
		mimeTypes.put("RELATION",             "vnd.android.cursor.item/relation");
		mimeTypes.put("WEBSITES",             "vnd.android.cursor.item/website");
		mimeTypes.put("ORGANIZATION",         "vnd.android.cursor.item/organization");
		mimeTypes.put("IMAGE",                "vnd.android.cursor.item/photo");
		mimeTypes.put("GROUP",                "vnd.android.cursor.item/group_membership");
		mimeTypes.put("MIMETYPE_LUNAR_BIRTHDAY","vnd.android.cursor.item/lenovo_contact_lunar_birthday");
	}

	/**
	 * Takes a protocol name, not an Android MIME type. Each branch matches one key of mimeTypes,
	 * and an unknown or null name returns null.
	 */
	public static ContactField newByMimeType(String mimetype){
		if ("NAME".equals(mimetype)) {
			return new NameField();
		} else if ("EMAIL".equals(mimetype)) {
			return new Email();
		} else if ("PHONE".equals(mimetype)) {
			return new PhoneField();
		} else if ("ADDRESS".equals(mimetype)) {
			return new AddressField();
		} else if ("EVENT".equals(mimetype)) {
			return new Event();
		} else if ("IM".equals(mimetype)) {
			return new IMField();
		} else if ("NOTES".equals(mimetype)) {
			return new NotesField();
		} else if ("RELATION".equals(mimetype)) {
			return new RelationField();
		} else if ("WEBSITES".equals(mimetype)) {
			return new WebsitesField();
		} else if ("ORGANIZATION".equals(mimetype)) {
			return new OrganizationField();
		} else if ("IMAGE".equals(mimetype)) {
			return new PhotoField();
		}else if ("GROUP".equals(mimetype)) {
			return new Group();
		}else if ("NICKNAME".equals(mimetype)) {
			return new NicknameField();
		}else if ("SIPADDRESS".equals(mimetype)) {
			return new SipAddressField();
		}else if ("SOCIALNETWORK".equals(mimetype)) {
			return new SocialNetworkField();
		}else if ("MIMETYPE_LUNAR_BIRTHDAY".equals(mimetype)) {
			return new LunarBirthdayField();
		}
		return null;
	}
	/**
	 * Picks the subclass by the row's Android MIME type, the reverse of the mimeTypes table. Null
	 * data or an unmatched MIME type gives null.
	 */
	public static ContactField fromData(ContactData data) {
		ContactField field= null;

		if (data != null) {
			String dataMimeType = data.mimeType;
			if ("vnd.android.cursor.item/name".equals(dataMimeType)) {
				field= new NameField();
			} else if ("vnd.android.cursor.item/email_v2".equals(dataMimeType)) {
				field= new Email();
			} else if ("vnd.android.cursor.item/phone_v2".equals(dataMimeType)) {
				field = new PhoneField();
			} else if ("vnd.android.cursor.item/postal-address_v2".equals(dataMimeType)) {
				field = new AddressField();
			} else if ("vnd.android.cursor.item/contact_event".equals(dataMimeType)) {
				field = new Event();
			} else if ("vnd.android.cursor.item/im".equals(dataMimeType)) {
				field = new IMField();
			} else if ("vnd.android.cursor.item/note".equals(dataMimeType)) {
				field = new NotesField();
			} else if ("vnd.android.cursor.item/relation".equals(dataMimeType)) {
				field = new RelationField();
			} else if ("vnd.android.cursor.item/website".equals(dataMimeType)) {
				field = new WebsitesField();
			} else if ("vnd.android.cursor.item/organization".equals(dataMimeType)) {
				field = new OrganizationField();
			} else if ("vnd.android.cursor.item/photo".equals(dataMimeType)) {
				field = new PhotoField();
			}else if ("vnd.android.cursor.item/group_membership".equals(dataMimeType)) {
				field = new Group();
			}else if ("vnd.android.cursor.item/nickname".equals(dataMimeType)) {
				field = new NicknameField();
			}else if ("vnd.android.cursor.item/sip_address".equals(dataMimeType)) {
				field = new SipAddressField();
			}else if ("vnd.android.cursor.item/socialnetwork".equals(dataMimeType)) {
				field = new SocialNetworkField();
			}else if ("vnd.android.cursor.item/lenovo_contact_lunar_birthday".equals(dataMimeType)) {
				field = new LunarBirthdayField();
			}
			if (field != null) {
				field.readType(data);
				field.readValue(data);

				// Identity fields are copied straight across. toData writes back only id, not
				// rawContactId, sourceId or priority.
				field.id = data.id;
				field.rawContactId = data.rawContactId;
				field.sourceId = data.sourceId;
				field.priority = data.priority;
			}
		}

		return field;
	}


	/**
	 * Builds a fresh row: writeType fills typeId and customLabel, writeValue fills value, and then
	 * the id and the Android MIME type are set.
	 */
	public ContactData toData() {
		ContactData data = new ContactData();
		writeType(data);
		writeValue(data);

		data.id = id;
		// An unknown protocol name falls back to the note MIME type.
		data.mimeType = mapToAndroidMimeType(this.mimeType);

		return data;
	}

	/**
	 * The base class knows no label ids, so writeType stores every label as a custom label under
	 * type id 0.
	 */
	protected Integer parseTypeId(String label) {
		return null;
	}

	/**
	 * Returning null here makes readType fall back to defaultType for any non-zero type id.
	 */
	protected String typeNameFor(int type) {
		return null;
	}

	private static String mapToAndroidMimeType(String protocolMimeType){
		String androidtype = mimeTypes.get(protocolMimeType);
		if(androidtype == null){
			androidtype = "vnd.android.cursor.item/note";
		}
		return androidtype;
	}

	protected void readValue(ContactData data) {
		value = data.value;
	}

	/**
	 * Type id 0 means a custom label, taken from customLabel; any other number is turned into a
	 * name by typeNameFor. A non-numeric typeId is printed and skipped. If no label results,
	 * defaultType is used. With Email, typeId "9" has no name, so the label becomes WORK.
	 */
	protected void readType(ContactData data) {
		if (data != null && data.typeId != null) {
			try {
				int typeId = Integer.parseInt(data.typeId);
				if (typeId == 0) {
					type = data.customLabel;
				} else {
					type = typeNameFor(typeId);
				}
			} catch (Exception nfe) {
				nfe.printStackTrace();
			}
		}
		if (type == null) {
			type = defaultType();
		}
	}
	protected String defaultType() {
		return "-1";
	}
	
	/**
	 * A label with a known id is stored as that id. Otherwise typeId becomes "0" and the label
	 * goes into customLabel, the reverse of readType. With Email, "HOME" writes typeId "1", and
	 * "Vacation" writes "0" with customLabel "Vacation".
	 */
	protected void writeType(ContactData data) {
		Integer typeId = parseTypeId(type);
		if (typeId == null) {
			data.typeId = String.valueOf(0);
			data.customLabel = type;
		} else {
			data.typeId = typeId.toString();
		}
	}

	/**
	 * Any non-null value is stored as its String.valueOf text. Event overrides this for its date
	 * object.
	 */
	protected void writeValue(ContactData data) {
		data.value = value == null ? null : String.valueOf(value);
	}

	/**
	 * JSONObject values go through canonicalJson, so the order of their keys does not change the
	 * text. A null value gives an empty string.
	 */
	public String toString() {
		if (value == null)
			return "";

		if (value instanceof JSONObject) {
			return canonicalJson((JSONObject) value);
		}

		return value.toString();
	}

	/**
	 * Orders fields by mime type, then by type label, then by toString text, treating null strings
	 * as empty. A null argument sorts before this field. For example, an EMAIL field sorts before
	 * a PHONE field whatever their values.
	 */
	public int compareFields(ContactField otherfield) {

		if (otherfield == null) {
			return 1; // field is not null
		} else {
			String thisType = mimeType == null ? "" : mimeType;
			String otherType = otherfield.mimeType == null ? "" : otherfield.mimeType;
			if (!thisType.equals(otherType)) {
				return thisType.compareTo(otherType); // first by mime type
			}

			thisType = type == null ? "" : type;
			otherType = otherfield.type == null ? "" : otherfield.type;
			if (!thisType.equals(otherType)) {
				return thisType.compareTo(otherType); // second by field type
			}

			thisType = toString();
			otherType = otherfield.toString();

			return thisType.compareTo(otherType);
		}
	}

	// 复用JSONobject
	protected String canonicalJson(JSONObject json) {
		// Writes the keys in sorted order and skips any key whose optString is empty. The key is
		// quoted with FieldValues.quote and the value is written with FieldValues.toJson. Given
		// keys b, a and c where c is empty, only a and then b appear.
		if (json == null) {
			return "";
		} else if (cachedJson != null) {
			return cachedJson;
		}

		Iterator<String> keys = json.keys();
		StringBuffer sb = new StringBuffer("{");

		// The array is sized by json.length(), which is the number of keys the iterator returns.
		String[] list = new String[json.length()];
		int i = 0;
		while (keys.hasNext()) {
			String key = keys.next();
			list[i++] = key;
		}

		Arrays.sort(list);

		for (i = 0; i < list.length; i++) {
			String key = list[i];
			String vo = json.optString(key);
			if (vo == null || vo.length() == 0)
				continue;

			// The buffer starts as "{", so a length above 1 means an entry is already written and
			// a comma must come first.
			if (sb.length() > 1)
				sb.append(',');
			sb.append(FieldValues.quote(key))
					.append(':').append(FieldValues.toJson(vo));
		}

		sb.append('}');

		cachedJson = sb.toString();

		return cachedJson;
	}

	/**
	 * optString returns an empty string for a missing key, so an absent field appends nothing.
	 */
	protected void appendField(StringBuilder sb, JSONObject jsonObj, String field) {
		String m = (jsonObj.optString(field));
		if (!TextUtils.isEmpty(m)) {
			sb.append(m);
		}
	}

	/**
	 * When value is null or empty, the key is left out of obj entirely.
	 */
	protected void putIfNotEmpty(JSONObject obj, String field, String value) throws JSONException {
		if (!TextUtils.isEmpty(value)) {
			obj.put(field, value);

		}
	}

	
	/**
	 * Two fields are equal when their mime types and toString texts match; type, id and sourceId
	 * are ignored. This field's mimeType must be non-null.
	 */
	public boolean equals(Object other) {
		if (other == null || !(other instanceof ContactField))
			return false;
		return this.mimeType.equals(((ContactField) other).mimeType) &&
				this.toString().equals(other.toString());
	}
	/**
	 * Adds the hashes of the same two parts that equals compares, so equal fields hash alike.
	 */
	@Override
	public int hashCode() {
		return mimeType.hashCode() + toString().hashCode();
	}
	/**
	 * Takes the raw v entry, which may be a String, a JSONObject or another JSON value. readLabel
	 * takes f as the label, or an empty string when f is absent.
	 */
	protected void readValueFromJson(JSONObject jsonObj) {
		value = jsonObj.opt("v");
	}

	protected void readLabel(JSONObject jsonObj) {
		type = jsonObj.optString("f");
	}
	/**
	 * The t entry names the protocol type, and a null object or unknown t gives null. Unlike
	 * fromData, this reads no id, rawContactId or sourceId.
	 */
	public static ContactField fromJson(JSONObject jsonobj) {

		ContactField field= jsonobj == null ? null : newByMimeType(jsonobj.optString("t"));

		if (field != null) {
			field.readLabel(jsonobj);
			field.readValueFromJson(jsonobj);

		}

		return field;
	}
}
