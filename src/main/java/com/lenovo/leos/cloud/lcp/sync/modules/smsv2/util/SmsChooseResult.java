/*
 * Parcelable bundle describing an SMS selection: a select-all flag, an optional time range, the
 * chosen messages, a search keyword and the size of the full list. writeToParcel writes null times
 * as 0 and a null keyword as an empty string, so after a round trip those fields come back as 0L
 * and "" instead of null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;

import java.util.ArrayList;
import java.util.List;

public class SmsChooseResult implements Parcelable {

	public static final Parcelable.Creator<SmsChooseResult> CREATOR = new Parcelable.Creator<SmsChooseResult>() {

		@Override
		public SmsChooseResult createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, which matches the write order. The Boolean
			// is unboxed here, and the messages arrive as one Serializable list.
			SmsChooseResult smsChooseResult = new SmsChooseResult((Boolean) in.readSerializable(), in.readLong(), in.readLong(), (List<SmsMessage>) in.readSerializable(), in.readString(),in.readInt());
			return smsChooseResult;
		}

		@Override
		public SmsChooseResult[] newArray(int size) {
			return new SmsChooseResult[size];
		}
	};

	private Boolean selectedAll;
	private Long startTime;
	private Long endTime;
	private ArrayList<SmsMessage> smsList;
	private String keyword;
	private int allSmsListSize;

	public SmsChooseResult(boolean selectedAll, Long startTime, Long endTime, List<SmsMessage> smsList, String keyword,int allSmsListSize) {
		this.selectedAll = selectedAll;
		this.startTime = startTime;
		this.endTime = endTime;
		// Copies the list, so later changes to the caller's list are not seen; a null list throws
		// NullPointerException.
		this.smsList = new ArrayList<SmsMessage>(smsList);
		this.keyword = keyword;
		this.allSmsListSize = allSmsListSize;
	}
	
	public int getAllSmsListSize() {
		return allSmsListSize;
	}

	public boolean isSelectedAll() {
		return selectedAll;
	}

	/**
	 * Returns the internal copy itself, so a caller that modifies it changes this object.
	 */
	public List<SmsMessage> getSmsList() {
		return smsList;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public String getKeyword() {
		return keyword;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeSerializable(selectedAll);
		if (startTime == null) {
			out.writeLong(0);
		} else {
			out.writeLong(startTime);
		}
		if (endTime == null) {
			out.writeLong(0);
		} else {
			out.writeLong(endTime);
		}
		out.writeSerializable(smsList);
		if (keyword == null) {
			out.writeString("");
		} else {
			out.writeString(keyword);
		}
		out.writeInt(allSmsListSize);
	}
}
