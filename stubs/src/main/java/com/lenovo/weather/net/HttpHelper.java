/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): network check and the GET calls to
 * the weather server. The server's address is the setting "com.lenovo.weather.server" (a system
 * property, e.g. http://127.0.0.1:8123); the stand-in server (com.lenovo.weather.server) sets it.
 */
package com.lenovo.weather.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
	public static final String SERVER_PROPERTY = "com.lenovo.weather.server";

	public static boolean netable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** GET path?key=value&... on the weather server; the body as text. */
	public static String get(String path, String... keyValues) throws IOException {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null) {
			throw new IOException("no weather server set (" + SERVER_PROPERTY + ")");
		}
		Uri.Builder b = Uri.parse(server + path).buildUpon();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			b.appendQueryParameter(keyValues[i], keyValues[i + 1]);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(b.build().toString()).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != 200) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
