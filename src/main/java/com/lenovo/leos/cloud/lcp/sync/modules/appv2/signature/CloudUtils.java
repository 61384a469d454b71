/*
 * Helpers for the cloud app code: one builds a request to the app server addresses with the
 * current LenovoId, one turns any object's text into UTF-8 bytes, and one checks whether a data
 * directory path can be used.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

import java.io.UnsupportedEncodingException;

public class CloudUtils {

	/**
	 * Passes urlPrefix, the app server address list and the account taken from LcpCore to
	 * HttpRequest2, and returns the result typed as UriRoller.
	 */
	public static UriRoller createRequest(String urlPrefix) {
		LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
		HttpRequest2 request = new HttpRequest2(ServerAddresses.getAppAddresses(), urlPrefix,  lenovoId,"contact.cloud.example");
		return request;
	}
	
	/**
	 * Null gives null. Any other object goes through toString(), so the Integer 12 becomes the two
	 * bytes of "12".
	 */
	public static byte[] toUtf8Bytes(Object str) {
        byte[] content = null;
        if (str == null) {
            content = null;
        } else {
            String str1 = str.toString();
            try {
                content = str1.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil2.logError(e);
                throw new IllegalArgumentException(e);
            }
        }
        return content;
    }
	
	/**
	 * Only these exact strings are rejected, so "/data/" with a trailing slash, or "/data/data",
	 * counts as valid.
	 */
	public static boolean isValidDataDir(String dataDir) {
		// 排除空路径、根目录和 /data 目录
        if (TextUtils.isEmpty(dataDir) || "/".equals(dataDir) || "/data".equals(dataDir)) {
            return false;
        } else {
            return true;
        }
	}
}
