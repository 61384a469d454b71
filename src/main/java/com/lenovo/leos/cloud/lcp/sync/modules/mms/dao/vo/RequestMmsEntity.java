/*
 * Holds one MMS record's fields and converts them between three forms: an Android Parcel, a
 * JSONObject with the keys that toJson writes, and a sync JSONObject with its own key set.
 * writeToParcel and readFromParcel, which CREATOR reaches, must handle the same fields in the same
 * order. equals and hashCode compare only the message content fields, not pduId or tmpFilepath.
 * The static optString, optLong and optInt helpers supply defaults for absent keys in both fill
 * methods.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMmsEntity implements Parcelable {
	/**
	 * Carried through the Parcel but left out of both JSON forms and out of equals and hashCode.
	 */
	public int pduId;
	public String address;
	public long date;
	public int read;
	public int type;
	public String subject;
	public String serviceCenter;
	public int locked;
	public String related;
	public String abst;
	public String messageClass;
	public int messageType;
	/**
	 * Travels only through the Parcel and the accessors; no JSON method reads or writes it.
	 */
	public String tmpFilepath;

	public RequestMmsEntity() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This call order is the parcel format: readFromParcel reads the same 13 fields in the
		// same order, so adding, removing or reordering a field in only one of the two shifts
		// every later field on read.
		dest.writeInt(pduId);
		dest.writeString(address);
		dest.writeLong(date);
		dest.writeInt(read);
		dest.writeInt(type);
		dest.writeString(subject);
		dest.writeString(serviceCenter);
		dest.writeInt(locked);
		dest.writeString(related);
		dest.writeString(abst);
		dest.writeString(messageClass);
		dest.writeInt(messageType);
		dest.writeString(tmpFilepath);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses this to rebuild entities from a Parcel; createFromParcel delegates to
	 * readFromParcel so the read order is kept in one place.
	 */
	public static final Creator<RequestMmsEntity> CREATOR = new Creator<RequestMmsEntity>() {
		@Override
		public RequestMmsEntity createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public RequestMmsEntity[] newArray(int size) {
			return new RequestMmsEntity[size];
		}
	};

	protected static RequestMmsEntity readFromParcel(Parcel source) {
		RequestMmsEntity entity = new RequestMmsEntity();
		entity.pduId = source.readInt();
		entity.address = source.readString();
		entity.date = source.readLong();
		entity.read = source.readInt();
		entity.type = source.readInt();
		entity.subject = source.readString();
		entity.serviceCenter = source.readString();
		entity.locked = source.readInt();
		entity.related = source.readString();
		entity.abst = source.readString();
		entity.messageClass = source.readString();
		entity.messageType = source.readInt();
		entity.tmpFilepath = source.readString();
		return entity;
	}

	public int getPduId() {
		return pduId;
	}

	public String getTmpFilepath(){
		return tmpFilepath;
	}

	public void setTmpFilepath(String path){
		this.tmpFilepath = path;
	}

	public int getRead() {
		return read;
	}

	public String getAddress() {
		return address;
	}

	public long getDate() {
		return date;
	}

	public int getType() {
		return type;
	}

	public String getSubject() {
		return subject;
	}

	public int getLocked() {
		return locked;
	}

	public String getRelated() {
		return related;
	}

	public String getMessageClass() {
		return messageClass;
	}

	public int getMessageType() {
		return messageType;
	}

	@Override
	public String toString() {
		return "RequestMmsEntity [pduId=" + pduId + ", address=" + address + ", date=" + date + ", read=" + read
				+ ", type=" + type + ", subject=" + subject + ", serviceCenter=" + serviceCenter + ", locked="
				+ locked + ", related=" + related + ", abst=" + abst + ", messageClass=" + messageClass
				+ ", messageType=" + messageType + ", tmpFilepath=" + tmpFilepath + "]";
	}

	@Override
	public int hashCode() {
		// Combines the same 11 fields that equals compares, each step being 31 * result +
		// fieldHash; a null string adds 0, and the long date is folded to an int by XORing its
		// high and low 32 bits.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((abst == null) ? 0 : abst.hashCode());
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + locked;
		result = prime * result + ((messageClass == null) ? 0 : messageClass.hashCode());
		result = prime * result + messageType;
		result = prime * result + ((related == null) ? 0 : related.hashCode());
		result = prime * result + ((serviceCenter == null) ? 0 : serviceCenter.hashCode());
		result = prime * result + read;
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Two entities that differ only in pduId or tmpFilepath compare equal; the exact getClass
		// check means a subclass instance never equals a plain RequestMmsEntity.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RequestMmsEntity other = (RequestMmsEntity) obj;
		if (abst == null) {
			if (other.abst != null)
				return false;
		} else if (!abst.equals(other.abst))
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (date != other.date)
			return false;
		if (locked != other.locked)
			return false;
		if (messageClass == null) {
			if (other.messageClass != null)
				return false;
		} else if (!messageClass.equals(other.messageClass))
			return false;
		if (messageType != other.messageType)
			return false;
		if (related == null) {
			if (other.related != null)
				return false;
		} else if (!related.equals(other.related))
			return false;
		if (serviceCenter == null) {
			if (other.serviceCenter != null)
				return false;
		} else if (!serviceCenter.equals(other.serviceCenter))
			return false;
		if (read != other.read)
			return false;
		if (subject == null) {
			if (other.subject != null)
				return false;
		} else if (!subject.equals(other.subject))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	public JSONObject toJson() throws JSONException {
		// Writes 11 fields under snake_case keys such as service_center and message_class;
		// fillFromJson reads exactly these keys back.
		JSONObject json = new JSONObject();
		json.put("address", address);
		json.put("date", date);
		json.put("read", read);
		json.put("type", type);
		json.put("subject", subject);
		json.put("service_center", serviceCenter);
		json.put("locked", locked);
		json.put("related", related);
		json.put("abst", abst);
		json.put("message_class", messageClass);
		json.put("message_type", messageType);
		return json;
	}

	public RequestMmsEntity fillFromJson(JSONObject json) throws JSONException {
		// Missing keys fall back to null for strings, -1 for date and 0 for ints; pduId and
		// tmpFilepath are not touched, so they keep whatever the instance already held.
		this.address = optString(json, "address", null);
		this.date = optLong(json, "date", -1);
		this.read = optInt(json, "read", 0);
		this.type = optInt(json, "type", 0);
		this.subject = optString(json, "subject", null);
		this.serviceCenter = optString(json, "service_center", null);
		this.locked = optInt(json, "locked", 0);
		this.related = optString(json, "related", null);
		this.abst = optString(json, "abst", null);
		this.messageClass = optString(json, "message_class", null);
		this.messageType = optInt(json, "message_type", 0);
		return this;
	}

	public RequestMmsEntity fillFromSyncJson(JSONObject json) throws JSONException {
		// Reads a different key layout: "sub" fills subject and "body" fills abst. type and locked
		// default to -1 here rather than 0, and read, serviceCenter, related, messageClass and
		// messageType are left unchanged.
		this.address = optString(json, "address", null);
		this.date = optLong(json, "date", -1);
		this.subject = optString(json, "sub", null);
		this.abst = optString(json, "body", null);
		this.type = optInt(json, "type", -1);
		this.locked = optInt(json, "locked", -1);
		return this;
	}

	public static String optString(JSONObject json, String name, String defaultValue) throws JSONException {
		// Only an absent key yields the default; a key that is present but cannot be converted
		// makes the get call throw JSONException rather than fall back.
		String value = json.has(name) ? json.getString(name) : defaultValue;
		return value;
	}

	public static long optLong(JSONObject json, String name, long defaultValue) throws JSONException {
		// Same absent-key rule as optString; a present value that is not numeric throws from
		// getLong.
		long value = json.has(name) ? json.getLong(name) : defaultValue;
		return value;
	}

	public static int optInt(JSONObject json, String name, int defaultValue) throws JSONException {
		int value = json.has(name) ? json.getInt(name) : defaultValue;
		return value;
	}
}
