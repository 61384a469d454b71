/*
 * Wraps a contact checksum reply, reading its "ct" and "ct_cg" sub-objects once and returning
 * their named id arrays as fresh lists on each call. Sid lists come from "ct" (s_del, s_diff,
 * c_del, c_diff, s_add) and from "ct_cg" (c_diff, s_add, s_diff); "ct" also supplies integer cids
 * under "c_add" and objects under "dup". A missing sub-object or array yields an empty list.
 * fillAddedCids separately maps the "s_del" sids to local cids through the contact cache.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.checksum;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumResult extends JsonResult{

    private JSONObject ctJson;
    private JSONObject ctCgJson;
    private int syncType;
    private List<Long> overrideSids;

    /**
     * Invalid JSON throws JSONException from here; a reply without "ct" or "ct_cg" still
     * constructs, leaving that field null.
     */
    public ContactChecksumResult(String jsonResponse) throws JSONException {
        json = new JSONObject(jsonResponse);
        ctJson = json.optJSONObject("ct");
        ctCgJson = json.optJSONObject("ct_cg");
    }

    public int getSyncType() {
        return syncType;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    public List<Long> getSDelSids() {
        return sidsFromArray(ctJson,"s_del");
    }

    /**
     * When overrideSids is non-null it is returned as is, in place of parsing "s_diff".
     */
    public List<Long> getSDiffSids() {
        return overrideSids != null ? overrideSids : sidsFromArray(ctJson,"s_diff");
    }

    public List<Long> getCgCDiffSids() {
        return sidsFromArray(ctCgJson,"c_diff");
    }

    public List<Long> getCgSAddSids() {
        return sidsFromArray(ctCgJson,"s_add");
    }

    public List<Long> getCgSDiffSids() {
        return sidsFromArray(ctCgJson,"s_diff");
    }

    public List<Long> getCDelSids() {
        return sidsFromArray(ctJson,"c_del");
    }

    public List<Long> getCDiffSids() {
        return sidsFromArray(ctJson,"c_diff");
    }

    public List<Long> getSAddSids() {
        return sidsFromArray(ctJson,"s_add");
    }

    /**
     * optLong turns an element that is not a number into 0, so a malformed entry shows up as sid 0
     * rather than failing; for example [12, "x"] gives [12, 0].
     */
    private List<Long> sidsFromArray(JSONObject json, String operation) {
        List<Long> sids = new ArrayList<>();
        if (json == null || json.optJSONArray(operation) == null) {
            return sids;
        }

        JSONArray sDels = json.optJSONArray(operation);
        for (int i = 0; i < sDels.length(); i++) {
            sids.add(sDels.optLong(i));
        }
        return sids;
    }



    public List<Integer> getCAddCids() {
        List<Integer> localAddCids = new ArrayList<Integer>();
        if (ctJson == null || ctJson.optJSONArray("c_add") == null) {
            return localAddCids;
        }

        JSONArray sDels = ctJson.optJSONArray("c_add");
        for (int i = 0; i < sDels.length(); i++) {
            localAddCids.add(sDels.optInt(i));
        }
        return localAddCids;
    }

    public List<JSONObject> getDupObjects() {
        List<JSONObject> cids = new ArrayList<JSONObject>();
        if (ctJson == null || ctJson.optJSONArray("dup") == null) {
            return cids;
        }

        JSONArray dups = ctJson.optJSONArray("dup");
        for (int i = 0; i < dups.length(); i++) {
            cids.add(dups.optJSONObject(i));
        }
        return cids;
    }

    @Override
    public String toString() {
        return json == null ? "" : json.toString();
    }

    private List<Integer> addedCids = new ArrayList<Integer>();

    /**
     * Each call appends to addedCids without clearing it, so calling twice lists every cid twice;
     * lookups use the current host id as the user key.
     */
    public void fillAddedCids(Context context) {
        List<Long> contactSDel = this.getSDelSids();
        String currentUser = AppIdentity.getHostId();

        for (Long sid : contactSDel) {
            this.addedCids.add(ContactCache.getCidBySid(String.valueOf(sid),currentUser));
        }

    }

    public List<Integer> getAddedCids() {
        return addedCids;
    }
}
