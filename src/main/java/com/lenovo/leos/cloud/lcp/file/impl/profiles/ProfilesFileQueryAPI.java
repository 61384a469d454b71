package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the appconfig server for the latest profile of a key and category. getLastError is the
 * last query's result: 0, the server's code, or 699 when the network call failed.
 */
public class ProfilesFileQueryAPI {
	private int lastError;

	private ProfilesFileQueryAPI() {
	}

	public static ProfilesFileQueryAPI getInstance(Context context) {
		return new ProfilesFileQueryAPI();
	}

	/** The latest profile, or null when there is none or the query failed. */
	public ProfilesBackupInfo queryLatestProfile(String key, String category) {
		String url = "v1/latest?key=" + Uri.encode(key) + (category == null ? "" : "&category=" + Uri.encode(category));
		try {
			HttpRequest2 roller = new HttpRequest2(ServerAddresses.getConfigAddresses(), url,
					LcpCore.getInstance().getLenovoId(), ProfilesFileAPIImpl.REALM);
			JSONObject json = new JSONObject(new HttpRequestMachine().getText(roller));
			lastError = json.optInt("result", -1);
			return lastError == 0 && json.has("data_id") ? new ProfilesBackupInfo(json) : null;
		} catch (IOException e) {
			LogUtil2.logWarning(e);
			lastError = 699;
		} catch (JSONException e) {
			LogUtil2.logWarning(e);
			lastError = 3;
		}
		return null;
	}

	public int getLastError() {
		return lastError;
	}
}
