/*
 * Plain Serializable record of one SMS row: ids, address, timestamp, read, status and type flags,
 * subject, body, service centre and lock flag, filled through setters. Because it is Serializable,
 * a list of these can be written into a Parcel by SmsChooseResult. equals and hashCode compare
 * every content field but leave out id and threadId, so the same message under another row id or
 * thread compares equal.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import java.io.Serializable;

public class SmsMessage implements Serializable {
	private int id;
	private int threadId;
	private String address;
	private long date;
	private int read;
	private int status;
	private int type;
	private String subject;
	private String body;
	private String serviceCenter;
	private int locked;

	public SmsMessage() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setServiceCenter(String serviceCenter) {
		this.serviceCenter = serviceCenter;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public int getThreadId() {
		return threadId;
	}

	public String getAddress() {
		return address;
	}

	public long getDate() {
		return date;
	}

	public int getRead() {
		return read;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String getServiceCenter() {
		return serviceCenter;
	}

	public int getLocked() {
		return locked;
	}

	@Override
	public String toString() {
		// Uses column-style keys such as thread_id and service_center rather than the field names.
		final StringBuilder sb = new StringBuilder();
		sb.append("_id:").append(id);
		sb.append("thread_id:").append(threadId).append(',');
		sb.append("address:").append(address).append(',');
		sb.append("date:").append(date).append(',');
		sb.append("read:").append(read).append(',');
		sb.append("status:").append(status).append(',');
		sb.append("type:").append(type).append(',');
		sb.append("subject:").append(subject).append(',');
		sb.append("body:").append(body).append(',');
		sb.append("service_center:").append(serviceCenter).append(',');
		sb.append("locked:").append(locked);
		return sb.toString();
	}

	/**
	 * Each field that equals compares is mixed in with multiplier 31, and a null string adds 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((address == null) ? 0 : address.hashCode());
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		// Folds the 64-bit date into an int by XOR of its high and low halves.
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + locked;
		result = prime * result + read;
		result = prime * result
				+ ((serviceCenter == null) ? 0 : serviceCenter.hashCode());
		result = prime * result + status;
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		return prime * result + type;
	}

	@Override
	public boolean equals(Object obj) {
		// Checks the same set of fields that hashCode mixes, so equal objects keep equal hashes; a
		// null string matches only another null.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SmsMessage other = (SmsMessage) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (body == null) {
			if (other.body != null)
				return false;
		} else if (!body.equals(other.body))
			return false;
		if (date != other.date)
			return false;
		if (locked != other.locked)
			return false;
		if (read != other.read)
			return false;
		if (serviceCenter == null) {
			if (other.serviceCenter != null)
				return false;
		} else if (!serviceCenter.equals(other.serviceCenter))
			return false;
		if (status != other.status)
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

}
