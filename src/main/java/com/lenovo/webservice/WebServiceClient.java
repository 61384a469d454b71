package com.lenovo.webservice;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Sends a RequestParams to its URL (GET, or a form POST when it has params) and returns the
 * response body, or null on any failure.
 */
public class WebServiceClient {
	private static final WebServiceClient sInstance = new WebServiceClient();

	public static WebServiceClient getInstance() {
		return sInstance;
	}

	public String request(RequestParams requestParams) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestParams.getUrl()).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			List<BasicNameValuePair> params = requestParams.getParams();
			if (params != null && !params.isEmpty()) {
				StringBuilder body = new StringBuilder();
				for (BasicNameValuePair pair : params) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w("WebServiceClient", "http " + conn.getResponseCode() + " from " + requestParams.getUrl());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			Log.w("WebServiceClient", "request failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
