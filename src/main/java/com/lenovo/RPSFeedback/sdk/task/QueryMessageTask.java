/*
 * Sends one multipart HTTP POST that queries feedback messages, and delivers the parsed
 * QueryMessageResult or an error code to the OnQueryMessageListener held by the task. init()
 * resets the listener to null and creates a new Header and QueryParam, so the listener must be set
 * after init(). Callers fill the QueryParam through getQueryParamJson() before processHttpRequest
 * runs. The request carries four string parts and is sent by a client with no retries. A 200 body
 * goes to parseResponseResult, and every other outcome goes to onFail.
 */
package com.lenovo.RPSFeedback.sdk.task;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import com.lenovo.RPSFeedback.sdk.callbacklistener.OnQueryMessageListener;
import com.lenovo.RPSFeedback.sdk.model.local.Message;
import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;
import com.lenovo.RPSFeedback.sdk.model.server.Header;
import com.lenovo.RPSFeedback.sdk.model.server.HttpRPSResponseQuery;
import com.lenovo.RPSFeedback.sdk.model.server.QueryParam;
import com.lenovo.RPSFeedback.sdk.util.JsonUtil;
import com.lenovo.RPSFeedback.sdk.util.TLog;
import com.lenovo.feedback.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class QueryMessageTask extends AbstractHttpRequestTask {

	private static final String TAG = "QueryMessageTask";
	private OnQueryMessageListener queryMessageListener;
	private Header headerJson;
	private QueryParam queryParamJson;
	/**
	 * Timestamps taken around execute, used only to log the request duration.
	 */
	long mBeginTime = 0;
	long mEndTime = 0;

	/**
	 * Each call discards any listener that was already set, because it assigns null before
	 * creating the new Header and QueryParam.
	 */
	public void init() {
		TLog.d(TAG, "init()");
		queryMessageListener = null;
		headerJson = new Header(TaskManager.getLocalCfgMgr());
		queryParamJson = new QueryParam();
	}

	/**
	 * Without a listener the body is still deserialized, but nothing is reported.
	 */
	protected void parseResponseResult(String jsonResult) {
		HttpRPSResponseQuery httpRPSResponseQuery = JsonUtil.fromJson(
				jsonResult, HttpRPSResponseQuery.class);
		if (queryMessageListener != null) {
			if (httpRPSResponseQuery.isSuccess()) {
				QueryMessageResult queryMessageResult = httpRPSResponseQuery
						.getQueryMessageResult();
				// Replaces null messages with an empty array so that the listener can iterate the
				// result without a null check.
				if(null == (queryMessageResult.getMessages())){
					// hand an empty array to the listener instead of null
					queryMessageResult.setMessages(new Message[0]);
				}
				if (queryMessageResult != null) {
					LogUtil.log(getClass(),"======>LeftCount:"+queryMessageResult.getLeftCount()+",TotalCount:"+queryMessageResult.getTotalCount());
					LogUtil.log(getClass(), "======>parseResponseResult:"+queryMessageResult.toString());
				}
				// The result object is passed through as deserialized, including the left and
				// total counts that were logged above.
				queryMessageListener.onSuccess(queryMessageResult);
			} else {
				queryMessageListener.onFail(httpRPSResponseQuery
						.getErrorCode());
			}
		}

	}

	@Override
	protected void processHttpRequest() {
		// Only the header mode is appended as a query parameter, for example host + "/query?mode="
		// + mode; the query parameters themselves travel in the QueryParam part.
		StringBuilder queryURL = new StringBuilder(TaskManager
				.getLocalCfgMgr().getRpsFeedbackHost());
		queryURL.append("/query?mode=");
		queryURL.append(getHeaderJson().getMode());

		if (TLog.isTestMode()) {
			TLog.d(TAG, "processHttpRequest: queryURL:" + queryURL);
		}

		if (TLog.isTestMode()) {
			TLog
					.d(TAG, "header: " + JsonUtil.toJson(getHeaderJson())
							+ " hardEnvironmentJson: "
							+ JsonUtil.toJson(TaskManager.getHardEnvironment())
							+ " softEnvironmentJson: "
							+ JsonUtil.toJson(TaskManager.getSoftEnvironment())
							+ " queryParamJson: "
							+ getQueryParamJson().toJsonString());
		}
		// multipart request body: Header, HardEnvironment, SoftEnvironment, QueryParam
		MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("Header", new StringBody(
					JsonUtil.toJson(getHeaderJson()), Charset.forName("UTF-8")));
			reqEntity.addPart("HardEnvironment", new StringBody(JsonUtil
					.toJson(TaskManager.getHardEnvironment()), Charset
					.forName("UTF-8")));
			reqEntity.addPart("SoftEnvironment", new StringBody(JsonUtil
					.toJson(TaskManager.getSoftEnvironment()), Charset
					.forName("UTF-8")));
			reqEntity.addPart("QueryParam", new StringBody(
					getQueryParamJson().toJsonString(), Charset
							.forName("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			TLog.e(TAG, "processHttpRequest:UnsupportedEncodingException body"
					+ e1.getMessage());
			// Reports code 1231 through onFail and then continues to send the request.
			onFail(1231);
		}

		// Zero retries, and no retry of a request that was already sent, so each query reaches the
		// listener at most once per call.
		DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
				0, false);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setHttpRequestRetryHandler(retryHandler);
		HttpParams httpParams = new BasicHttpParams();
		HttpPost httppost = new HttpPost(queryURL.toString());
		int timeOutConnection = TaskManager.getServerConfig()
				.getHttpTimeoutMillis();
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				timeOutConnection);
		// The read timeout is three times the connection timeout; for example, 10000 ms gives
		// 30000 ms.
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,
				3 * timeOutConnection);
		httppost.setParams(httpParams);
		httppost.setEntity(reqEntity);
		// 发起请求
		try {
			mBeginTime = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(httppost);
			mEndTime = System.currentTimeMillis();
			LogUtil.log(QueryMessageTask.class,"visit the Avatar ，takes time："+(mEndTime-mBeginTime)+"ms");
			int statusCode = response.getStatusLine().getStatusCode();
			//2、获得entity
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String resEntityStr = EntityUtils
						.toString(entity);
				if (TLog.isTestMode()) {
					TLog.d(TAG, "Entity:" + resEntityStr);
				}
				parseResponseResult(resEntityStr);
				// Releases the response content after the listener has been notified.
				entity.consumeContent();
			} else {
				onFail(statusCode);
			}
		} catch (ClientProtocolException e) {
			TLog.e(TAG, "ClientProtocolException: ", e);
			onFail(1200);
		} catch (ParseException e) {
			TLog.e(TAG, "ParseException:", e);
			onFail(1230);
		} catch (Exception e) {
			TLog.e(TAG, "Exception:", e);
			// The general branch covers I/O failures such as timeouts and errors thrown while
			// parsing, and reports them as 1220.
			onFail(1220);
		} finally {
			if (httpClient != null) {
				// Each call creates its own client, so shutting down its connection manager frees
				// that call's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}

	}

	/**
	 * Reports transport and encoding failures; it does nothing when no listener is set.
	 */
	private void onFail(int ErrorCode) {
		if (queryMessageListener != null) {
			queryMessageListener.onFail(ErrorCode);
		}
	}

	public OnQueryMessageListener getQueryMessageListener() {
		return queryMessageListener;
	}

	/**
	 * A null argument is ignored, so this setter cannot clear a listener; only init() resets the
	 * listener to null.
	 */
	public void setQueryMessageListener(
			OnQueryMessageListener queryMessageListener) {
		if (queryMessageListener != null) {
			this.queryMessageListener = queryMessageListener;
		}
	}

	public Header getHeaderJson() {
		return headerJson;
	}

	/**
	 * Returns the live object, so changes the caller makes to it are serialized into the
	 * QueryParam part on the next request.
	 */
	public QueryParam getQueryParamJson() {
		return queryParamJson;
	}

}
