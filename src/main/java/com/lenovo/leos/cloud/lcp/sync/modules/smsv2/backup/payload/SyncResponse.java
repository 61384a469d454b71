/*
 * Parses the server's comparison reply to a backup summary: a result code plus the "s_add",
 * "c_add" and "diff" arrays. visitDiff and visitConversationAdd walk month entries, convert each
 * listed phone with SmsUtils.formatAddress and pass the month, the phones and a progress fraction
 * to a DiffVisitor. The excluded ids and the local incremental flag come from the caller and are
 * carried along for later steps.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncResponse {
	
	JSONObject json=null;
	/**
	 * Replaced by the caller's list when one is given; that list is kept as is, not copied.
	 */
	List<Integer> excludeIds=new ArrayList<Integer>();
	public boolean localIncremental = false;
	
	public interface DiffVisitor{
		 /**
		  * Progress is the position of the entry among all entries, in the range (0, 1].
		  */
		 void onDiffItem(float progress,String month,String ...phones);
	}
	
	public SyncResponse(String bodyString,List<Integer> excludeIds, boolean isLocalIncremental) {
		try
		{
			json=new JSONObject(bodyString);
		} catch (JSONException e)
		{
			// 理论上总是成功的，除了服务器问题（被攻击/代码不够健壮）
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}
		if(excludeIds!=null){
			this.excludeIds=excludeIds;
		}
		this.localIncremental = isLocalIncremental;
	}
	/**
	 * Defaults the local incremental flag to false.
	 */
	public SyncResponse(String bodyString,List<Integer> excludeIds) {
		this(bodyString, excludeIds, false);
	}
	
	public int getResult(){
		return json!=null && json.has("result")?json.optInt("result"):-1; 
	}

	public List<Integer> getExcludedIds() {
		return excludeIds;
	}

	public boolean hasSmsAdd() {
		JSONArray sadd = json.optJSONArray("s_add");
		return sadd != null && sadd.length()>0;
	}
	
	public boolean hasConversationAdd() {
		JSONArray cadd = json.optJSONArray("c_add");
		return cadd != null && cadd.length()>0;
	}

	public boolean hasDiff() {
		JSONArray diff = json.optJSONArray("diff");
		return diff != null && diff.length()>0;
	}

	public void visitDiff(DiffVisitor visitor) {
		JSONArray diff = json.optJSONArray("diff");
		visitEntries(diff,visitor);
	}
	
	public void visitConversationAdd(DiffVisitor visitor) {
		JSONArray diff = json.optJSONArray("c_add");
		visitEntries(diff,visitor);
	}

	public JSONArray getSmsAdd() {
		return json.optJSONArray("s_add");
	}
	public JSONArray getDiff() {
		return json.optJSONArray("diff");
	}
	/**
	 * Entries that are not objects, have no month or have an empty phone array are skipped but
	 * still count in the total; for example, with 4 entries the third reports 0.75, and if the
	 * last one is skipped no callback reports 1.
	 */
	private void visitEntries(JSONArray array,DiffVisitor visitor) {
		if (array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject itm = array.optJSONObject(i);
				if (itm != null) {
					String month = itm.optString("month");
					JSONArray phones = itm.optJSONArray("phone");
					if(!TextUtils.isEmpty(month) && phones!=null && phones.length() != 0){
						//需要重传短信的联系人
						String[] phoneList = new String[phones.length()];
						for (int j = 0; j < phoneList.length; j++) {
							String phoneNum = SmsUtils.formatAddress(phones.optString(j));
							phoneList[j] = phoneNum;
						}
						visitor.onDiffItem(1F * (i+1)/len,month, phoneList);
					}
				}
			}
		}
	}
}
