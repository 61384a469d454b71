/*
 * Helpers for the SMS sync code. They build the server request object and the JSON request body,
 * compute a message signature from checksums of its normalized fields, and produce SQL selection
 * fragments for address, thread id, date range and keyword filters. formatAddress feeds both the
 * signature and the address IN clause. verifyBatchDelete uses a throwaway message to check that
 * the SMS provider accepts a batch insert followed by deletion of the returned rows.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.Checksum;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmsUtils {
	
	public static HttpRequest2 createRoller(String requestUrl) {
		// Takes the LenovoId held by the LcpCore singleton at call time and pairs it with the
		// alternate SMS server address list.
		LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
		return new HttpRequest2(ServerAddresses.getSmsAddressesAlt(), requestUrl,
				lenovoId, "sms.service.example");
	}
	
	private static String sign(String strKey) {
		String result = strKey;
		// Null or empty keys come back unchanged; any other key yields the Adler-32 hex followed
		// by the CRC-32 hex of its UTF-8 bytes.
		if (!TextUtils.isEmpty(strKey)) {
			byte[] content = toUtf8Bytes(strKey);
			result = Checksum.adler32Hex(content)
					+ Checksum.crc32Hex(content);
		}
		return result;
	}

	/**
	 * 短信签名规则
	 * @param message 短信实体
	 * @return 短信签名
	 */
	public static String signatureOf(SmsMessage message) {
		StringBuilder sb = new StringBuilder();

		String tempAddress = formatAddress(message.getAddress());
		sb.append("address:{" + tempAddress + "}");
		// Truncates the timestamp to whole seconds, so 1234567 becomes 1234000 and millisecond
		// differences do not change the signature.
		sb.append("date:{" + message.getDate()/1000*1000 + "}");
		sb.append("body:{" + message.getBody() == null ? "" : message.getBody() + "}");
		sb.append("type:{" + message.getType() + "}");

		return sign(sb.toString());
	}
	/**
	 * 格式化电话（比如那种线上服务的号码）
	 * @param sourceAddr 电话号码
	 * @return 格式化后的电话号码
	 */
	public static String formatAddress(String sourceAddr) {
		if (!TextUtils.isEmpty(sourceAddr)) {
			String tempAddress = sourceAddr;
			String prefix = "+86";
			
			// Example: "+86 123-4567" loses the prefix and then every character that is not a
			// letter or digit, giving "1234567"; null or empty input is returned as is.
			if (sourceAddr.startsWith(prefix)) {
				tempAddress = sourceAddr.substring(prefix.length());
			}
			tempAddress = tempAddress.replaceAll("[^a-zA-Z0-9]", "");
			sourceAddr = tempAddress;
		}
		return sourceAddr;
	}	
	/**
	 * in中的address
	 */
	public static String addressInClause(List<SmsConversation> list) {
		// A null or empty list yields an empty string, not a clause.
		if(list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" address in ( ");
		for(int i=0; i<list.size(); i++) {
			if(i > 0) {
				sb.append(",");
			}
			SmsConversation smsConversation = list.get(i);
			// formatAddress passes null through, so a null address yields the literals 'null' and
			// '+86null'.
			String formatAddress = formatAddress(smsConversation.getAddress());
			// Each conversation adds three literals: the formatted number, the same with +86, and
			// the raw address; "+86 12-34" gives '1234','+861234','+86 12-34'. The formatted
			// values hold only letters and digits, so only the raw value needs quote escaping.
			sb.append("'");
			sb.append(formatAddress);
			sb.append("'");
			sb.append(",");
			sb.append("'");
			sb.append("+86"+formatAddress);
			sb.append("'");
			sb.append(",");
			sb.append("'");
			// 转义单引号，避免破坏 SQL 语句
			String rawAddress = smsConversation.getAddress();
			sb.append(rawAddress == null ? null : rawAddress.replace("'", "''"));
			sb.append("'");
		}
		sb.append(" ) ");
		return sb.toString();
	}
	/**
	 * in中的thread_id
	 */
	public static String threadIdInClause(List<SmsConversation> list) {
		if(list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" thread_id in ( ");
		for(int i=0; i<list.size(); i++) {
			if(i > 0) {
				sb.append(",");
			}
			SmsConversation smsConversation = list.get(i);
			sb.append("'");
			// Ids are quoted, so threads 3 and 7 give " thread_id in ( '3','7' ) ".
			sb.append(smsConversation.getThreadId());
			sb.append("'");
		}
		sb.append(" ) ");
		return sb.toString();
	}	
	/**
	 * 按时间范围和关键字拼接查询条件
	 */
	public static String buildWhereClause(Long startTime,Long endTime,String keyword) {
		StringBuffer selection = new StringBuffer();
		// The constant 1=1 lets every later condition start with "and", even when no filter
		// applies.
		selection.append(" 1=1 ");
		// The range applies only when both bounds are present and non-zero, and both ends are
		// exclusive; bounds 100 and 200 add date < 200 and date > 100.
		if(startTime != null && endTime != null && startTime != 0 && endTime != 0) {
			selection.append(" and ");
			selection.append("date").append(" < ").append(endTime);
			selection.append(" and ");
			selection.append("date").append(" > ").append(startTime);
		}		
		if (!TextUtils.isEmpty(keyword)) {
			selection.append(" and ");
			// Adds two placeholders, so the caller must supply two selection arguments: the LIKE
			// pattern and its escape character.
			selection.append("body").append(" like ? escape ? ");
		}
		return selection.toString();
	}
	public static String buildRequestBody(Long startTime, Long endTime, String keyword, int limit, int offset) {
		JSONObject json = new JSONObject();
		try {
			String sortbyImportant = "false";
			// Unlike buildWhereClause, a time of 0 is still sent; only null bounds are left out.
			if (startTime != null && endTime != null) {
				json.put("stime", startTime);
				json.put("etime", endTime);
			}
			// A null keyword sends neither a keyword nor a true flag. The flag is sent as the
			// string "true" or "false", not as a JSON boolean.
			if (keyword != null) {
				/*
				 * if the keyword is "", pass sortbyImportant true
				 */
				if ("".equals(keyword)) {
					sortbyImportant = "true";
				} else {
					json.put("keyword", keyword);
				}
			}
			json.put("sortby_important", sortbyImportant);
			json.put("limit", limit);
			json.put("offset", offset);
		} catch (JSONException e) {
			// Rewraps the checked JSONException as an unchecked IllegalStateException, so callers
			// need no handler.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		return json.toString();
	}
	public static byte[] toUtf8Bytes(Object obj) {
		byte[] result = null;
		// A null object yields null; any other object is converted with toString first. A failure
		// is logged and rethrown as IllegalArgumentException.
		if (obj != null) {
			String strKey = obj.toString();
			try {
				result = strKey.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				LogUtil2.logError(ex);
				throw new IllegalArgumentException(ex);
			}
		}
		return result;
	}
	public static boolean verifyBatchDelete(){
		SmsMessage m = createTestMessage();
		SmsDao dao = new SmsProviderDao();
		List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		dao.addInsertOp(ops, m);
		// applyBatch3 returns null on any failure and clears ops either way.
		ContentProviderResult[] result = applyBatch3(ops);
		boolean bol = true;
		try {
			// Reports success only if the insert returned results and every delete call completed
			// without throwing; the number of deleted rows is not checked.
			if(result != null && result.length > 0){
				for(ContentProviderResult c: result){
					if(c != null && c.uri != null)
						ContextUtil.getContext().getContentResolver().delete(c.uri, null, null);
				}
			}else{
				bol = false;
			}
		} catch (Exception ex) {
			LogUtil2.logError(ex);
			bol = false;
		}
		return bol;
	}
	private static SmsMessage createTestMessage(){
		SmsMessage m = new SmsMessage();
		m.setAddress("1234567890");
		m.setBody("test");
		m.setDate(0);
		m.setStatus(1);
		m.setType(2);
		return m;
	}
	private static ContentProviderResult[] applyBatch3(List<ContentProviderOperation> operations) {

		ContentProviderResult[] result = null;
		// A null list returns null without touching the provider; any error is logged through
		// android Log and also gives null.
		if (operations != null) {
			try {
				result = ContextUtil
						.getContext()
						.getContentResolver()
						.applyBatch(SmsDao.SMS_URI.getAuthority(),
								(ArrayList<ContentProviderOperation>) operations);
			} catch (Exception e) {
				Log.e("ac","SmsBatch->applyBatch" + e.getMessage());
			} finally {
				// Clearing in finally empties the caller's list whether or not the batch ran.
				operations.clear();
			}
		}
		return result;
	}
}
