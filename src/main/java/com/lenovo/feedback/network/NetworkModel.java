package com.lenovo.feedback.network;

import android.os.Handler;
import android.os.Looper;

import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs GET requests on a worker thread and reports on the main thread.
 */
public class NetworkModel {
	private static NetworkModel sNetworkModel;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized NetworkModel getNetworkModel() {
		if (sNetworkModel == null) {
			sNetworkModel = new NetworkModel();
		}
		return sNetworkModel;
	}

	public void sendGetRequest(final String url, final IRequestCallbackListener listener) {
		new Thread("feedback-get") {
			@Override
			public void run() {
				int stat;
				String result = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						result = FileUtils.readStream(conn.getInputStream());
						stat = 0;
					} else {
						stat = -2;
					}
					conn.disconnect();
				} catch (IOException e) {
					LogUtil.error(NetworkModel.class, "GET " + url, e);
					stat = -1;
				} catch (RuntimeException e) {
					LogUtil.error(NetworkModel.class, "GET " + url, e);
					stat = -3;
				}
				final int fStat = stat;
				final String fResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onRequestCallback(fStat, url, fResult);
					}
				});
			}
		}.start();
	}
}
