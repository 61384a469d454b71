/*
 * Callback interface that takes one SmsMessage with two counters and a tag, returns a boolean, and
 * may throw IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;

import java.io.IOException;

public interface SmsRecordHandler {
	public boolean handle(SmsMessage smsMessage, int i, int total, int tag) throws IOException;
}
