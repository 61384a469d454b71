/*
 * Fetches the user's cloud storage figures from the netdisk server. getUserSpace returns a cached
 * "used##max" string from prefs and queries the server only when the cache is empty or holds
 * not_found. resetUserSpace clears the cache and refreshes it on a new thread. getSpaceInfo skips
 * the cache and returns numbers instead.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSpace {

	public static String getUserSpace() {
		String userSpace = null;
		try {
			String SPACE_ID = "user_space";
			userSpace = Prefs.getString(SPACE_ID, null);
			// not_found marks an earlier failed query, so it is queried again rather than served.
			if (TextUtils.isEmpty(userSpace) || "not_found".equals(userSpace)) {
				userSpace = queryUserSpace();
				// A failed query returns not_found, which is stored and retried on the next call;
				// the empty result from a null response is not stored.
				if (!TextUtils.isEmpty(userSpace)) {
					Prefs.putString(SPACE_ID, userSpace);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userSpace;
	}

	private static String queryUserSpace() {
		long start = System.currentTimeMillis();
		String result = "";
		try {
			String responseText = requestSpaceInfo();
			if (responseText != null) {
				JSONObject jo = new JSONObject(responseText);
				long totalSpace = jo.getLong("max");
				long usedSpace = jo.getLong("used");
				// For example, used 300 and max 1000 give "300##1000".
				result = usedSpace + "##" + totalSpace;
			}
		} catch (Exception e) {
			LogUtil2.logError(e);
			result = "not_found";
		}
		LogUtil2.logInfoWithTag("UserSpaceUtil", "query server for user space cost:"
				+ (System.currentTimeMillis() - start) + " result:" + result);
		return result;
	}

	public static long[] getSpaceInfo() throws IOException, com.lenovo.leos.cloud.lcp.api.exception.ServerException {
		long[] spaces = new long[2];
		String responseText = requestSpaceInfo();
		if (responseText != null) {
			try {
				JSONObject jo = new JSONObject(responseText);
				long totalSpace = jo.getLong("max");
				long usedSpace = jo.getLong("used");
				spaces[0] = totalSpace;
				// Holds total space, then free space: max 1000 and used 300 give {1000, 700}. A
				// null response leaves {0, 0}.
				spaces[1] = totalSpace - usedSpace;
			} catch (JSONException e) {
                throw new IOException(e.getMessage());
			}
		}
		return spaces;
	}

	private static String requestSpaceInfo() throws IOException, com.lenovo.leos.cloud.lcp.api.exception.ServerException {
		HttpRequestMachine httpMachine = new HttpRequestMachine();
		String responseText = httpMachine.getText(new HttpRequest2(
				ServerAddresses.getNetdiskAddresses(), "v2/queryspace", LcpCore.getInstance().getLenovoId(),
				"contact.cloud.example"));
		return responseText;
	}

	public static void resetUserSpace() {
		// Clearing the value to empty makes the background getUserSpace call query the server
		// again.
		Prefs.putString("user_space", "");
		new Thread(new Runnable() {

			@Override
			public void run() {
				getUserSpace();
			}

		}).start();
	}

}
