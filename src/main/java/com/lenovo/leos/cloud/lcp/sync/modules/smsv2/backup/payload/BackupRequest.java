/*
 * Builds the JSON body of a backup summary: device_id, pid, type, a "phonelist" array and a "data"
 * array of month entries. Each month entry holds its own "data" array with one summary per phone,
 * giving a message count, the sum of message times and the times of locked messages. addSms finds
 * or creates the month entry and the phone summary and then accumulates into it; toBytes
 * serialises the whole object as UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupRequest {
	JSONObject json;


	public BackupRequest(String deviceId,String pid) {
		super();
		this.json=new JSONObject();
		try {
			// The keys are fixed non-null strings, so the JSONException branch is treated as
			// impossible and rethrown as an unchecked error.
			json.put("device_id",deviceId);
			json.put("pid",pid);
		} catch (JSONException e) {
			//理论上不应该发写
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}
		
	}
	public void setType(String type){
		try {
			json.put("type", type);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public String toString(){
		return json.toString();
	}
	
	public byte[] toBytes(){
		String s=json.toString();
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil2.logError(e);
			throw new IllegalArgumentException(e);
		}
	}
	
	
	/**
	 * 
	 * @param sms
	 * 说明：增加指定的短信信息，若为空，则跳过
	 */
	public void addSms(SmsMessage sms){
		if (sms == null) {
			return;
		}
		int i;
		String smsPhone = sms.getAddress();
		long smsDate = sms.getDate();
		// The month key uses the default time zone, so a message close to a month boundary can
		// fall in different months on devices with different zones.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
		String month = format.format(smsDate);
		//时间截断到秒
		smsDate = smsDate / 1000;
		smsDate = smsDate * 1000;
		try {

			// 获取这个月份的短信列表
			JSONObject monthEntry = getMonthEntry(month);
			JSONArray monthData = monthEntry.optJSONArray("data");

			boolean isSuccessAdd = false;
			// 历遍是否已包含本短信所属的联系人
			for (i = 0; i < monthData.length(); i++) {
				JSONObject monthContactData = monthData.optJSONObject(i);
				if (monthContactData == null) {
					monthContactData = new JSONObject();
				}
				String requestPhone = monthContactData.optString("phone");
				// Numbers are compared as exact strings, so two spellings of one number produce
				// two separate summaries.
				if (smsPhone.equals(requestPhone)) {
					// 联系人累加
					accumulateContact(monthContactData, smsDate, smsPhone, sms.getLocked());
					isSuccessAdd = true;
					break;
				}
			}

			// 逻辑判断--如果未曾包含本短信所属的联系人
			if (!isSuccessAdd) {
				JSONObject monthContactData = new JSONObject();
				// 联系人累加
				accumulateContact(monthContactData, smsDate, smsPhone, sms.getLocked());
				monthData.put(monthContactData);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Missing fields start from optInt/optLong defaults of 0; for example, two messages at 1000
	 * and 3000 give nums 2 and timesum 4000, and a locked value of 1 also appends the time to the
	 * "locked" array.
	 */
	private void accumulateContact(JSONObject monthContactData, long smsDate, String smsPhone, int locked) throws JSONException {
		if (monthContactData == null) {
			return;
		}
		String requestPhone = monthContactData.optString("phone");
		// 加入联系人
		if (TextUtils.isEmpty(requestPhone)) {
			requestPhone = smsPhone;
			monthContactData.put("phone", requestPhone);
		}
		// request 包含nums这个属性
		int requestNums = monthContactData.optInt("nums");
		++requestNums;
		monthContactData.put("nums", requestNums);
		// request 包含timesum这个属性
		long requestTimesum = monthContactData.optLong("timesum");
		requestTimesum = requestTimesum + smsDate;
		monthContactData.put("timesum", requestTimesum);
		if(locked==1){
			JSONArray requestLocked = monthContactData.optJSONArray("locked");
			if (requestLocked == null) {
				requestLocked = new JSONArray();
			}
			// 把锁定短信的时间加入数组
			requestLocked.put(smsDate);
			monthContactData.put("locked", requestLocked);
		}
	}
	
	/**
	 * 得到某月的数据
	 * @param month
	 * @return
	 * @throws JSONException
	 */
	public JSONObject getMonthEntry(String month) throws JSONException{
		// Finds the entry whose "month" equals the key or appends a new one with an empty "data"
		// array, so each month appears at most once when entries are added only through here.
		JSONArray items = getMonthData();
		int size = items.length();
		for(int i = 0;i<size;i++){
			JSONObject item = items.getJSONObject(i);
			//判断这个月份是否已经存在了
			String m = item.optString("month");
			if(m != null && m.equals(month)){
				return item;
			}
		}
		JSONObject item = new JSONObject();
		item.put("month", month);
		item.put("data", new JSONArray());
		items.put(item);
		return item;
	}
	/**
	 * 取得data数组
	 * @return
	 * @throws JSONException
	 */
	public JSONArray getMonthData() throws JSONException {
		// Creates and attaches the array on first use, so later calls return the same array
		// instance.
		JSONArray data = json.optJSONArray("data");
		if (data == null) {
			data = new JSONArray();
			json.put("data", data);
		}
		return data;
	}
	/**
	 * 添加电话号码到request
	 * @param address 电话号码
	 */
	public void addPhone(String address) {
		// Appends without checking for duplicates; callers pass a Set or the conversation list to
		// control repeats.
		try {
			JSONArray data = getPhoneList();
			data.put(address);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * 返回json数组
	 * @return
	 * @throws JSONException
	 */
	private JSONArray getPhoneList()throws JSONException {
		JSONArray data = json.optJSONArray("phonelist");
		if (data == null) {
			data = new JSONArray();
			json.put("phonelist", data);
		}
		return data;
	}

}
