/*
 * ActiveAndroid model for table sms_state that records a message uid (a unique column), thread id,
 * address and type, with type 0 by default. clone returns copy, which builds a new instance
 * carrying only these four column values.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

@Table(name = "sms_state")
public class SmsState extends ActiveModel<SmsState> {
	@Column(name = "sms_uid", unique = true)
	public String smsUid;

	@Column(name = "thread_id")
	public int threadId;

	@Column(name = "address")
	public String address;

	@Column(name = "type")
	public int type = 0;

	@Override
	public SmsState clone() {
		return copy();
	}

	public SmsState copy() {
		SmsState model = new SmsState();
		model.smsUid = smsUid;
		model.address = address;
		model.threadId = threadId;
		model.type = type;
		return model;
	}

}
