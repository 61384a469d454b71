/*
 * Helpers for contact sync. They turn a parsed field into a RawContact, build requests to the PIM
 * server and fetch the contact count and server version from it, and format a display name from a
 * JSON name object. They also queue a raw contact's delete operation before handing the list to
 * the DAO. The two server calls return -1 on failure.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentProviderOperation;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ContactUtils {

    /**
     * Copies only the raw contact id, the priority as the starred value and the source id; no
     * other fields are set here.
     */
    public static RawContact toRawContact(ContactField f) {
        RawContact rawContact = new RawContact();
        rawContact.id = f.rawContactId;
        rawContact.starred = f.priority;
        rawContact.sourceId = f.sourceId;
        return rawContact;
    }


    public static synchronized HttpRequest2 createRequest(String buzzURL) {
        // isGzip defaults to true, which appends ?ys=true.
        return createRequest(buzzURL, true);
    }

    public static synchronized HttpRequest2 createRequest(String buzzURL, boolean isGzip) {
        String requestUrl = buzzURL;
        if (isGzip) {
            // The query string is appended directly, so buzzURL must not already contain one.
            requestUrl += "?ys=true";
        }
        HttpRequest2 request;
        // The current account from LcpCore is attached to every request built here.
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        request = new HttpRequest2(ServerAddresses.getPimAddresses(), requestUrl, lenovoId,
                "pim-sync.example");
        return request;
    }

    public static int fetchContactCount() {
        HttpRequestMachine httpMachine = new HttpRequestMachine();
        try {
            String responseStr = httpMachine.getText(createRequest("v4/count.action"));
            JSONObject json = new JSONObject(responseStr);
            int result = json.optInt("result");
            // A result of 0 means success. Any other code, a network or JSON error, or a missing
            // or non-numeric count yields -1; a missing count gives "", which parseInt rejects and
            // the catch below handles.
            if (result == 0) {
                return Integer.parseInt(json.optString("count"));
            } else {
                LogUtil2.logError("ContactUtil 返回结果错误,result:" + result);
            }
        } catch (Exception e) {
            LogUtil2.logError(e);
        }
        return -1;
    }


    /**
     * Matches any single CJK unified ideograph from U+4E00 to U+9FA5.
     */
    private static final Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]");

    public static String formatDisplayName(JSONObject jsonName) {
        String displayName;
        if (jsonName == null) {
            displayName = "";
        } else if (chinesePattern.matcher(jsonName.toString()).find()) {
            displayName = jsonName.optString("familyName") + jsonName.optString("middleName") + jsonName.optString("givenName") + jsonName.optString("suffix");
            if (!TextUtils.isEmpty(jsonName.optString("prefix"))) {
                displayName = jsonName.optString("prefix") + " " + displayName;
            }
        } else {
            // Otherwise the order is given, middle, family, also with no spaces, so given Ann and
            // family Lee give AnnLee.
            displayName = jsonName.optString("givenName") + jsonName.optString("middleName") + jsonName.optString("familyName");
            if (!TextUtils.isEmpty(jsonName.optString("prefix"))) {
                displayName = jsonName.optString("prefix") + " " + displayName;
            }
            // Only this branch separates the suffix with a space; the Chinese branch appends it
            // directly.
            if (!TextUtils.isEmpty(jsonName.optString("suffix"))) {
                displayName = displayName + " " + jsonName.optString("suffix");
            }
        }
        return displayName;
    }


    public static Long fetchServerVersion() {
        Long version;
        try {

            String requestUrl = "v4/version.action";
            LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
            HttpRequest2 request = new HttpRequest2(ServerAddresses.getPimAddresses(), requestUrl, lenovoId,
                    "pim-sync.example");
            HttpRequestMachine httpMachine = new HttpRequestMachine();
            String respString = httpMachine.getText(request);
            // optLong gives 0 when version is missing, and any request or parse exception gives
            // -1. Unlike createRequest, this request does not append ?ys=true.
            version = new JSONObject(respString).optLong("version");

        } catch (Exception e) {
            e.printStackTrace();
            version = -1L;
        }
        return version;
    }


    public static void appendContactOps(ContactDataOperator contactDao, List<ContentProviderOperation> ops, int rawContactId) {
        // The delete for the raw contact is queued first; the DAO then receives the same list and
        // id.
        ops.add(contactDao.deleteOperation(rawContactId));
        contactDao.applyBatch(ops, rawContactId);
    }
}
