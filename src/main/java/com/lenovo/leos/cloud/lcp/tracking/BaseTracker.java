/*
 * Builds and sends analytics events for tracked results on TaskPool threads. trackEvent wraps its
 * arguments in a TrackInfo and queues a task. The task adds user and count parameters, and for
 * recoverable or 404 codes it also adds network type, probe status and the failed URL; it then
 * always calls AnalyticsReporter.sendEvent and releases the UsageCounter. A static NetworkSnapshot
 * is shared across tasks, and ErrorTracker reuses the protected helpers.
 */
package com.lenovo.leos.cloud.lcp.tracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.http.ApkInfo;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.http.exception.ClientErrorException;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.UsageCounter;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpResponse;

public class BaseTracker {


	/**
	 * Replaced whole by setNetInfo, never changed in place. It stays null until the first
	 * recoverable or 404 event is handled.
	 */
	private static NetworkSnapshot netInfo = null;
	private static synchronized void setNetInfo(String type, String status){
		netInfo = new NetworkSnapshot(type, status);
	}
	private static NetworkSnapshot getNetInfo(){
		return netInfo;
	}

	public static void trackEvent(String event, int resultCode,
			int cost, int number, String urlStr, String rootCauseMessage) {
		
		TaskPool pool = TaskPool.getInstance();
		pool.execute(createTrackTask(new TrackInfo(event, resultCode, cost, number, urlStr, rootCauseMessage)));
	}
	
	private static Runnable createTrackTask(final TrackInfo trackInfo) {
		return new Runnable() {
			@Override
			public void run() {
				ParamMap param = new ParamMap();
				try {
					// 1. userName
					param.put(1,"userName", AppIdentity.getHostId());
					// 2. dataNumber 
					param.put(2,"dataNumber", trackInfo.getNumberText());
					if (ErrorCodeMapper.isRecoverableCode(trackInfo.getResultCode()) 
							  || 404 == trackInfo.getResultCode()) {
						if (shouldUpdateNetInfo(trackInfo)) {
							refreshNetInfo(trackInfo);
						}
						param = addNetworkParams(param, trackInfo);
					}
					else if (ErrorCodeMapper.isCanceledCode(trackInfo.getResultCode())) {
						//3. lsfApkVersion
						String lenovoIdApkVersion = ApkInfo.getVersionName();
						param.put(3, "lsfApkVersion", lenovoIdApkVersion);
						param.putExtra("lsfApkVersion", lenovoIdApkVersion);
					}
				} catch (Exception e) {
					LogUtil2.logWarning(e);
				} finally {

					// Runs even if gathering parameters threw, so each event is still sent with
					// whatever was collected and each acquire in AnalyticsReporter gets its
					// release.
					AnalyticsReporter.getInstance().sendEvent(trackInfo.getEvent(),
							String.valueOf(trackInfo.getResultCode()),
							trackInfo.getCost(), param);
					UsageCounter.getInstance().release();
				}
			}
		};
	}

	/**
	 * Events created no later than the stored snapshot's timestamp reuse it instead of probing the
	 * network again.
	 */
	protected static boolean shouldUpdateNetInfo(TrackInfo trackInfo) {
		NetworkSnapshot netInfo = getNetInfo();
		return netInfo == null || trackInfo.getTimestamp() > netInfo.getTimestamp();
	}
	
	/**
	 * Stores the two encoded results as decimal text, for example "3" and "6". Probing makes up to
	 * three requests with 10-second timeouts, so it runs inside the queued task.
	 */
	protected static void refreshNetInfo(TrackInfo trackInfo) {
		String netType = String.valueOf(getNetworkType()), 
				netStatus = String.valueOf(probeNetworkStatus());
		setNetInfo(netType, netStatus);
	}
	
	protected static ParamMap addNetworkParams(ParamMap param, TrackInfo trackInfo) {
		// 3. networkStatus
		param.put(3,"networkStatus", getNetInfo().getStatus());
		// 4. networkType
		param.put(4,"networkType", getNetInfo().getType());
		// 5. failedUrl
		String description = trackInfo.getUrl() + " --- " + trackInfo.getErrorMessage();
		param.put(5,"failedUrl", description);
		
		param.putExtra("failedUrl", description);
		param.putExtra("networkType", getNetInfo().getType());
		param.putExtra("networkStatus", getNetInfo().getStatus());
		
		return param;
	}
	
	/**
	 * Two-bit code: bit 1 is set when the active network is connected, and bit 0 when it is Wi-Fi.
	 * Connected Wi-Fi gives 3, connected mobile gives 2, disconnected Wi-Fi gives 1, and no active
	 * network gives 0.
	 */
	private static int getNetworkType() {
		ConnectivityManager connManager = (ConnectivityManager) ContextUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo  = connManager.getActiveNetworkInfo();
        int code = 0;
        if (activeNetInfo != null){
        	if (activeNetInfo.isConnected()) {
        		code += 1;
        	}
        	code <<= 1;
        	if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        		code += 1;
        	}
        }
        return code;
	}

	private static int probeNetworkStatus() {
		// bit 1: first host reachable, bit 0: second host reachable, bit 2: check endpoint reachable.
		// The three addresses are read from system properties, the cloud server stand-in sets them.
		HttpRequestMachine machine = new HttpRequestMachine();
		int code = 0;
		
		byte[] lenovoByte = null, baiduByte = null;
		try {
			HttpResponse response = machine.sendGetWithTimeout(new UriRoller.RollingUriRoller(System.getProperty("lcp.probe.vendor", "http://app.vendor.example/")),
                    10000);
			// The bit is added only if the request completes without IOException. The body is kept
			// so it can be compared with the second host's.
			lenovoByte = readResponseBytes(response, 500);
			code += 1;
		} catch (IOException e) {
			LogUtil2.logWarning(e);
		}
		code <<= 1;
		try {
			HttpResponse response = machine.sendGetWithTimeout(new UriRoller.RollingUriRoller(System.getProperty("lcp.probe.public", "http://www.baidu.com")),
                    10000);
			baiduByte = readResponseBytes(response, 500);
			code += 1;
		} catch (IOException e) {
			LogUtil2.logWarning(e);
		}
		
		
		// Both hosts reachable with equal bodies counts as no network. This also happens when both
		// reads returned null.
		if (code == 3 && Arrays.equals(lenovoByte, baiduByte)) {
			// identical content from both hosts: this would be some wireless network page.
			code = 0;
		} else if (code > 0) {
			int leCode = 0;
			try {
				// Tried only when at least one host answered. A ClientErrorException still means
				// the server replied, so it counts as reachable. For example, first host only plus
				// the check gives 2 + 4 = 6.
				HttpResponse response = machine.sendGetWithTimeout(
				        new UriRoller.RollingUriRoller(System.getProperty("lcp.probe.check", "http://api.vendor.example/pimapi/checknetwork")), 10000);
				readResponseBytes(response, 500);
				leCode += 1;
			} catch (ClientErrorException e) { 
				LogUtil2.logWarning(e);
				leCode += 1;
			} catch (IOException e) {
				LogUtil2.logWarning(e);
			}
			
			leCode <<= 2;
			code += leCode;
		}
		return code;
	}
	/**
	 * Returns null when the content cannot be read, and closes the stream quietly in every case.
	 */
	private static byte[] readResponseBytes(HttpResponse response, int length) {

		InputStream inputStream = null;

		try {
			inputStream = getContentStream(response);
			byte[] bytes = IoUtil.readBytes(inputStream, length, true);
			return bytes;
		} catch (IOException e) {

			LogUtil2.logError(e);
		} finally {

			IoUtil.closeQuietly(inputStream);
		}

		return null;
	}



	/**
	 * getUngzippedContent decompresses the entity when it is gzip-encoded and otherwise returns
	 * its plain content stream.
	 */
	private static InputStream getContentStream(HttpResponse response) throws IOException {
		return AndroidHttpClient.getUngzippedContent(response.getEntity());
	}
}
