/*
 * Pages through SMS conversations. For each one whose address is in the given set and whose date
 * differs from its lastDate, it inserts a temporary message into that thread and then deletes it
 * again. Inserts are gathered as ContentProviderOperations and flushed in batches of 50 by
 * deleteBatch, which applies the batch and removes the inserted rows by their returned URIs. An
 * optional ProgressCallback is polled for cancellation between steps and receives running step and
 * total counts.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对日期与最后日期不一致的会话，插入一条临时短信后再删除
 */
public class SmsThreadRepairer {

	public static void repair(Set<String> address, ProgressCallback clbak) {
		SmsDao smsDao = new SmsProviderDao();

		int progTotal = 0;
		if (address != null) {
			progTotal = address.size();
		}
		int porgStep = 0;
		int offset = 0;
		// Queries 1000 conversations at a time and stops on an empty page or on cancellation. With
		// a null address set, selectSize stays 0, so the loop ends after the first query.
		while (!isCancelled(clbak)) {
			int selectSize = 0;
			List<SmsConversation> lists = smsDao.getConversations(1000, offset);
			if (address != null && lists != null && lists.size() > 0) {
				selectSize = lists.size();
				Map<String, Integer> updateConversation = new HashMap<String, Integer>();
				for (SmsConversation sms : lists) {
					int threadId = sms.getThreadId();
					String address2 = sms.getAddress();
					if(address.contains(address2)) {
						// A matching conversation that needs no repair counts as done at once; one
						// that needs repair is taken back off the count here and counted when its
						// batch is flushed.
						porgStep++;
						if(sms.getDate() != sms.getLastDate()) {
							porgStep--;
							// Keyed by address, so a later conversation with the same address
							// replaces the earlier thread id.
							updateConversation.put(address2, threadId);
						}	
					}
				}
				List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				for (Map.Entry<String, Integer> entry : updateConversation.entrySet()) {
					if (isCancelled(clbak)) {
						return;
					}
					SmsMessage sms = createTempMessage(entry.getKey(),entry.getValue());
					smsDao.addInsertOp(ops, sms);
				    // deleteBatch clears ops, so after each flush of 50 the list starts empty
				    // again.
				    if (ops != null && ops.size() >= 50) {
				    	deleteBatch(ops);
			            porgStep += 50;
						reportProgress(clbak, porgStep, progTotal); 
				    }
				}
				if (isCancelled(clbak)) {
					return;
				}
				if (ops != null && ops.size() > 0) {
					int batchSize = ops.size();
					deleteBatch(ops);
					porgStep += batchSize;
					reportProgress(clbak, porgStep, progTotal);
				}
			}
			// Advances by the rows actually returned, so the next page starts after them.
			offset += selectSize;
			if (selectSize <= 0) {
				break;
			}
		}
	}

	/**
	 * 创建临时短信对象
	 */
	private static SmsMessage createTempMessage(String address, int threadid) {
		SmsMessage sms = new SmsMessage();
		sms.setAddress(address);
		sms.setDate(System.currentTimeMillis());
		sms.setType(2);
		sms.setRead(1);
		sms.setThreadId(threadid);
		sms.setBody("sms restore temp message, pls delete.");
		return sms;
	}

	/**
	 * 批量插入临时短信后再将其删除
	 */
	private static void deleteBatch(List<ContentProviderOperation> ops) {
		if (ops == null || ops.size() == 0) return;
		ContentProviderResult[] results;
		try {
			ContentResolver resolver = ContextUtil.getContext().getContentResolver();
			// Each insert result carries the new row URI, which becomes one delete operation in
			// the second batch.
			results = resolver.applyBatch(SmsDao.SMS_URI.getAuthority(), (ArrayList<ContentProviderOperation>) ops);
			
			List<ContentProviderOperation> delOps = new ArrayList<ContentProviderOperation>();
			for (ContentProviderResult re : results) {
				delOps.add(ContentProviderOperation.newDelete(re.uri).build());
			}
			ContextUtil.getContext().getContentResolver().applyBatch(SmsDao.SMS_URI.getAuthority(), (ArrayList<ContentProviderOperation>) delOps);
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		} finally {
			ops.clear();
		}
	}
	
	public interface ProgressCallback {
	    boolean isCancelled();

	    void onProgress(int step, int total);
	}

	static boolean isCancelled(ProgressCallback clbak) {
	    // A null callback means the run is never cancelled.
	    return clbak != null ? clbak.isCancelled() : false;
	}

	static void reportProgress(ProgressCallback clbak, int step, int total) {
	    if (clbak != null) {
			clbak.onProgress(step, total);
	    }
	}
	
}
