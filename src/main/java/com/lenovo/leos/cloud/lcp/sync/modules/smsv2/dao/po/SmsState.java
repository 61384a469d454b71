package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

/**
 * Row of the sms_state table. Each annotated field maps to the named column.
 */
@com.activeandroid.a.b_2(a = "sms_state")
public class SmsState extends ActiveModel {
	@com.activeandroid.a.a_2(a = "sms_uid", g = true)
	public String smsUid;

	@com.activeandroid.a.a_2(a = "thread_id")
	public int threadId;

	@com.activeandroid.a.a_2(a = "address")
	public String address;

	@com.activeandroid.a.a_2(a = "type")
	public int type = 0;

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Copies the four column fields into a new instance. clone returns this copy without calling
	 * super.clone.
	 */
	public SmsState copy() {
		SmsState model = new SmsState();
		model.smsUid = smsUid;
		model.address = address;
		model.threadId = threadId;
		model.type = type;
		return model;
	}

}
