/*
 * Wraps a JSON response body that is parsed once in the constructor and exposes it through getters
 * and visitor methods. Each visit method looks up one section object ("ct", "cg" or "pt") and one
 * array inside it ("c_add", "dup", "diff", "s_delete" or "s_add"). It copies each entry into a
 * fresh Bundle and hands it to ResultCallback.onResult in array order, stopping early when the
 * callback returns false. The size and count methods read the same arrays without visiting them.
 * Nothing in the class changes json5 after construction, so the methods can be called in any order
 * and repeatedly.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

public class SyncDiffResponse extends JsonResult{
	
	/**
	 * Set by the constructor, which throws JSONException on malformed text, so a constructed
	 * instance holds a parsed object here.
	 */
	JSONObject json5 = null;
	
	public SyncDiffResponse(String bodyString) throws JSONException {
		json5 = new JSONObject(bodyString);
	}

	/**
	 * Returns -1 only when the body has no "result" key; if the key exists but is not numeric,
	 * optInt yields 0 instead.
	 */
	@Override
	public int getResult() {
		if(json5 != null && json5.has("result")){
			return json5.optInt("result");
		}
		
		return -1;
	}
	
	/**
	 * Gives the empty string, not null, when the body has no "error" key, since optString defaults
	 * to "".
	 */
	public String getError() {
		if(json5 == null){
			return null;
		}else{
			return  json5.optString("error");
		}
	}
	
	/**
	 * Reads the "mcc" value, defaulting to 0 when it is missing or not numeric.
	 */
	public int getMergeCount(){
		
		int mergecount =0;
		
		try {
			mergecount= json5.optInt("mcc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mergecount;
	}

	/**
	 * Delivers each ct.c_add entry as an int under "cid"; e.g. [5,9] gives cid=5 then cid=9,
	 * unless the first callback returns false. A missing "ct" or "c_add" produces no callbacks.
	 */
	public void visitContactCidAdds(ResultCallback visitor) {
		JSONObject contactDiff = json5.optJSONObject("ct");
		if(contactDiff!=null){
			JSONArray cAddIds = contactDiff.optJSONArray("c_add");
			if(cAddIds!=null){
				int len = cAddIds.length();
				for(int i=0;i <len;i++){
					int cid = cAddIds.optInt(i);
					// A new Bundle per entry, so a callback that keeps one never sees later
					// entries written into it.
					Bundle bundle = new Bundle();
					bundle.putInt("cid", cid);
					// A false return ends the walk and the remaining entries are skipped; every
					// visitor below follows this rule.
					if(!visitor.onResult(bundle )){
						return;
					}
				}
			}
		}
	}

	/**
	 * Each dup entry is an object holding both ids; "cid" goes in as an int and "sid" as a string,
	 * so a numeric sid 456 arrives as "456".
	 */
	public void visitContactDuplicates(ResultCallback visitor) {
		JSONObject contactDiff = json5.optJSONObject("ct");
		if(contactDiff!=null){
			JSONArray dupInfo = contactDiff.optJSONArray("dup");
			if(dupInfo!=null){
				int len = dupInfo.length();
				for(int i=0;i <len;i++){
					JSONObject info = dupInfo.optJSONObject(i);
					Bundle bundle = new Bundle();
					
					bundle.putInt("cid", info.optInt("cid"));
					bundle.putString("sid", info.optString("sid"));
					if(!visitor.onResult(bundle )){
						return;
					}
				}
			}
		}
	}

	/**
	 * Entries of ct.diff are delivered as strings under "sid"; getContactDiffSize reports how many
	 * there are without visiting them.
	 */
	public void visitContactDiffs(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("ct");
		if(groupDiff!=null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			if(diffInfo!=null){
				int len = diffInfo.length();
				for(int i=0;i <len;i++){
					Bundle bundle = new Bundle();
					bundle.putString("sid", diffInfo.optString(i));
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}
	/**
	 * Returns 0 when "ct" or its "diff" array is absent.
	 */
	public int getContactDiffSize() {
		int len = 0;
		JSONObject groupDiff = json5.optJSONObject("ct");
		if(groupDiff!=null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			if(diffInfo!=null){
				len = diffInfo.length();
			}
		}
		return len;
	}

	/**
	 * Same walk over ct.s_delete, one "sid" string per bundle.
	 */
	public void visitContactSidDeletes(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("ct");
		if(groupDiff!=null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
			if(sDeleteInfo!=null){
				int len = sDeleteInfo.length();
				for(int i=0;i <len;i++){
					Bundle bundle = new Bundle();
					bundle.putString("sid", sDeleteInfo.optString(i));
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}

	/**
	 * Same walk over ct.s_add; getContactSidAddSize gives its length.
	 */
	public void visitContactSidAdds(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("ct");
		if(groupDiff!=null){
			JSONArray sAddInfo = groupDiff.optJSONArray("s_add");
			if(sAddInfo!=null){
				int len = sAddInfo.length();
				for(int i=0;i <len;i++){
					Bundle bundle = new Bundle();
					bundle.putString("sid", sAddInfo.optString(i));
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}

	/**
	 * Length of ct.s_add, or 0 when the section or the array is absent.
	 */
	public int getContactSidAddSize() {
		int len = 0;
		JSONObject groupDiff = json5.optJSONObject("ct");
		if(groupDiff!=null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_add");
			if(sDeleteInfo!=null){
				len = sDeleteInfo.length();
			}
		}
		return len;
	}

	/**
	 * The group visitors read the "cg" section with the same keys and bundle layout as the contact
	 * ones; here c_add ids arrive as ints under "cid".
	 */
	public void visitGroupCidAdds(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("cg");
		if(groupDiff!=null){
			JSONArray cAddIds = groupDiff.optJSONArray("c_add");
			if(cAddIds!=null){
				int len = cAddIds.length();
				for(int i=0;i <len;i++){
					int cid = cAddIds.optInt(i);
					Bundle bundle = new Bundle();
					bundle.putInt("cid", cid);
					if(!visitor.onResult(bundle )){
						return;
					}
				}
			}
		}
	}

	/**
	 * Bundles carry "cid" as an int and "sid" as a string, as for contact duplicates.
	 */
	public void visitGroupDuplicates(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("cg");
		if(groupDiff!=null){
			JSONArray dupInfo = groupDiff.optJSONArray("dup");
			if(dupInfo!=null){
				int len = dupInfo.length();
				for(int i=0;i <len;i++){
					JSONObject info = dupInfo.optJSONObject(i);
					Bundle bundle = new Bundle();
					
					bundle.putInt("cid", info.optInt("cid"));
					bundle.putString("sid", info.optString("sid"));
					if(!visitor.onResult(bundle )){
						return;
					}
				}
			}
		}
	}

	/**
	 * Delivers cg.diff entries as strings under "sid".
	 */
	public void visitGroupDiffs(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("cg");
		if(groupDiff!=null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			if(diffInfo!=null){
				int len = diffInfo.length();
				for(int i=0;i <len;i++){
					Bundle bundle = new Bundle();
					bundle.putString("sid", diffInfo.optString(i));
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}
	
	

	/**
	 * Delivers cg.s_delete entries as strings under "sid".
	 */
	public void visitGroupSidDeletes(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("cg");
		if(groupDiff!=null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
			if(sDeleteInfo!=null){
				int len = sDeleteInfo.length();
				for(int i=0;i <len;i++){
					Bundle bundle = new Bundle();
					bundle.putString("sid", sDeleteInfo.optString(i));
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}
	

	/**
	 * Delivers cg.s_add entries as strings under "sid".
	 */
	public void visitGroupSidAdds(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("cg");
		if(groupDiff!=null){
			JSONArray sAddInfo = groupDiff.optJSONArray("s_add");
			if(sAddInfo!=null){
				int len = sAddInfo.length();
				for(int i=0;i <len;i++){
					Bundle bundle = new Bundle();
					bundle.putString("sid", sAddInfo.optString(i));
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}
	
	
	/**
	 * The portrait visitors read the "pt" section and deliver only string sids under "sid"; no
	 * c_add or dup arrays are read for portraits.
	 */
	public void visitPortraitDiffs(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("pt");
		if(groupDiff!=null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			if(diffInfo!=null){
				int len = diffInfo.length();
				for(int i=0;i <len;i++){
					String sid = diffInfo.optString(i);
					Bundle bundle = new Bundle();
					bundle.putString("sid", sid);
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Delivers pt.s_delete entries as strings under "sid".
	 */
	public void visitPortraitSidDeletes(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("pt");
		if(groupDiff!=null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
			if(sDeleteInfo!=null){
				int len = sDeleteInfo.length();
				for(int i=0;i <len;i++){
					String sid = sDeleteInfo.optString(i);
					Bundle bundle = new Bundle();
					bundle.putString("sid", sid);
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Delivers pt.s_add entries as strings under "sid".
	 */
	public void visitPortraitSidAdds(ResultCallback visitor) {
		JSONObject groupDiff = json5.optJSONObject("pt");
		if(groupDiff!=null){
			JSONArray sAddInfo = groupDiff.optJSONArray("s_add");
			if(sAddInfo!=null){
				int len = sAddInfo.length();
				for(int i=0;i <len;i++){
					String sid = sAddInfo.optString(i);
					Bundle bundle = new Bundle();
					bundle.putString("sid", sid);
					if(!visitor.onResult(bundle)){
						return;
					}
				}
			}
		}
	}

	/**
	 * Sums the lengths of pt.diff, pt.s_delete and pt.s_add and skips absent arrays; e.g. 2 diffs,
	 * 1 delete and no s_add array give 3.
	 */
	public int getPortraitChangeCount() {
		int count = 0;
		JSONObject groupDiff = json5.optJSONObject("pt");
		if(groupDiff!=null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
			JSONArray sAddInfo = groupDiff.optJSONArray("s_add");
			if(diffInfo!=null){
				count += diffInfo.length();
			}
			if(sDeleteInfo!=null){
				count += sDeleteInfo.length();
			}
			if(sAddInfo!=null){
				count += sAddInfo.length();
			}
		}
		return count;
	}

}
