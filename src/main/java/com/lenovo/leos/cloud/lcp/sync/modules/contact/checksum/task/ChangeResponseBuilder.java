/*
 * Serializes a LocalChange into the JSON text of a ContactChecksumResult. The output has result 0
 * and a "ct" object holding up to three arrays: c_add from addedRawIds, c_del from deletedIds and
 * c_diff from updatedIds. An array is written only when its collection is non-empty, so an empty
 * change yields {"result":0,"ct":{}}.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用JSON对象回传修改结果
 * 
 */
public class ChangeResponseBuilder {
	
	public ContactChecksumResult build(LocalChange localChange) throws SyncException {
		try {
			JSONObject obj = new JSONObject();
			obj.put("result", 0); // result
			JSONObject jsonObject = new JSONObject();
			obj.put("ct", jsonObject);
			// The array is put into ct before it is filled; ct keeps the array reference, so the
			// ids added afterwards still appear in the output.
			if (localChange.addedRawIds.size() > 0) {
				JSONArray jsonarray = new JSONArray();
				jsonObject.put("c_add", jsonarray); // c_add
				Integer ci;
				// The put sits in the loop's update clause, so each id read in the body is
				// appended right after it is read, in the collection's iteration order.
				for (Iterator<Integer> iterator2 = localChange.addedRawIds.iterator(); iterator2
						.hasNext(); jsonarray.put(ci)) {
					ci = iterator2.next();
				}
			}
			if (localChange.deletedIds.size() > 0) {
				JSONArray jsonarray1 = new JSONArray();
				jsonObject.put("c_del", jsonarray1); // c_del
				Long ci;
				for (Iterator<Long> iterator = localChange.deletedIds.iterator(); iterator
						.hasNext(); jsonarray1.put(ci)) {
					ci = iterator.next();
				}
			}
			if (localChange.updatedIds.size() > 0) {
				JSONArray jsonarray2 = new JSONArray();
				jsonObject.put("c_diff", jsonarray2); // c_diff
				Long ci;
				for (Iterator<Long> iterator1 = localChange.updatedIds.iterator(); iterator1
						.hasNext(); jsonarray2.put(ci)) {
					ci = iterator1.next();
				}
			}
			return new ContactChecksumResult(obj.toString());
		} catch (JSONException e) {
			// JSON failures are wrapped, so callers only handle SyncException.
			throw new SyncException(e);
		}
	}
}
