/*
 * Holds one SMS conversation summary (thread id, address, message count, latest content, contact
 * name, pinyin, type and two timestamps) and passes it between Android components as a Parcelable.
 * The Parcel form carries only id, threadId, address, count, content, name, pinyin and type, so
 * date, lastDate and addressIds read back as 0 or null. Equality and hashing use name, address,
 * content, count and threadId, and natural ordering hands off to compareByCount.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import android.os.Parcel;
import android.os.Parcelable;

public class SmsConversation implements Parcelable,Comparable {
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	public static final Parcelable.Creator<SmsConversation> CREATOR = new Parcelable.Creator<SmsConversation>() {
		@Override
		public SmsConversation createFromParcel(Parcel in) {
			SmsConversation info = new SmsConversation();
			info.id = in.readInt();
			info.threadId = in.readInt();
			info.address = in.readString();
			info.count = in.readInt();
			info.content = in.readString();
			info.name = in.readString();
			info.pinyin = in.readString();
			info.type = in.readInt();
			return info;
		}

		@Override
		public SmsConversation[] newArray(int size) {
			return new SmsConversation[size];
		}
	};

	private String name;
	private int id;
	private String address;
	private int count;
	private String content;
	private long date;
	private int threadId;
	private String pinyin;
	private int type;
	private long lastDate;
	private String addressIds;

	public SmsConversation() {
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
	
	public long getLastDate() {
		return lastDate;
	}

	public void setLastDate(long lastDate) {
		this.lastDate = lastDate;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Mixes in the same five fields that equals compares, so changes to id, date, pinyin or type
	 * leave the hash unchanged.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((address == null) ? 0 : address.hashCode());
		result = prime * result
				+ ((content == null) ? 0 : content.hashCode());
		result = prime * result + count;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return prime * result + threadId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SmsConversation other = (SmsConversation) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		if (count != other.count)
			return false;
		if (threadId != other.threadId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SmsConversation [id=" + id + ", threadId=" + threadId
				+ ", address=" + address + ", count=" + count + ", content="
				+ content + ", name=" + name + ", pinyin=" + pinyin + ", type="
				+ type + "]";
	}

	@Override
	public int compareTo(Object another) {
		return compareByCount((SmsConversation) another);
	}

	/**
	 * 按短信条数降序排列，没有短信（0 条）的会话排在前面
	 */
	public int compareByCount(SmsConversation another) {
		// 排列 ZERO ( 0 条)
		if (another != null && another.count != 0) {
			// Only this side is empty, so it sorts first; counts 0 vs 5 give -1.
			if (count == 0) {
				return -1;
			}
			// 按短信条数降序排列
			if (count < another.count) {
				// The larger count sorts first: counts 3 vs 8 give 1, 8 vs 3 give -1, and 8 vs 8
				// give 0.
				return 1;
			} else if (count >= another.count) {
				return count == another.count ? 0 : -1;
			}
		} else {
			// If the other conversation has 0 messages, two empty conversations compare equal;
			// otherwise (or if the other is null) the result is 1.
			if (another != null && count == 0) {
				return 0;
			}
			return 1;
		}
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order is the Parcel layout that CREATOR reads back.
		out.writeInt(id);
		out.writeInt(threadId);
		out.writeString(address);
		out.writeInt(count);
		out.writeString(content);
		out.writeString(name);
		out.writeString(pinyin);
		out.writeInt(type);
	}

	public void setAddressIds(String addressIds) {
		this.addressIds = addressIds;
	}
}
