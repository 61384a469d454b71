/*
 * Builds and sends one multipart HTTP POST that uploads a feedback message with its file
 * attachments, then reports the outcome to the send-message listener held by TaskManager. Callers
 * run init(), which creates the Header and the single UploadParam from the local config, and set
 * title, body, label and attachments through the setters. processHttpRequest then reads all of
 * those fields to build the request. The message ID in uploadParamJson[0] appears in the upload
 * URL and in every success or failure callback. A 200 response goes to parseResponseResult, and
 * every other outcome goes to onFail.
 */
package com.lenovo.RPSFeedback.sdk.task;

import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.RPSFeedback.sdk.model.server.Header;
import com.lenovo.RPSFeedback.sdk.model.server.HttpRPSResponseUpload;
import com.lenovo.RPSFeedback.sdk.model.server.UploadParam;
import com.lenovo.RPSFeedback.sdk.util.Constants;
import com.lenovo.RPSFeedback.sdk.util.JsonUtil;
import com.lenovo.RPSFeedback.sdk.util.TLog;
import com.lenovo.feedback.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

public final class CommitMessageTask extends AbstractHttpRequestTask {
	private static final String TAG = "CommitMessageTask";
	private List<FileAttachment> attachment;
	private Header headerJson;
	/**
	 * Array of upload parameters that init() sizes to one element; the URL, the UploadParam part
	 * and both callback paths read index 0.
	 */
	private UploadParam[] uploadParamJson;
	private String msgBody;
	private String msgLabel;
	private String msgTitle;
	/**
	 * Wall-clock timestamps taken around the execute call, used only to log how long the request
	 * took.
	 */
	long mBeginTime = 0;
	long mEndTime = 0;

	public List<FileAttachment> getAttachment() {
		return attachment;
	}

	public Header getHeaderJson() {
		return headerJson;
	}

	public String getMsgBody() {
		return msgBody;
	}

	public String getMsgLabel() {
		return msgLabel;
	}

	public String getMsgTitle() {
		return msgTitle;
	}

	/**
	 * Returns the first element only, and throws NullPointerException if init() has not yet
	 * created the array.
	 */
	public UploadParam getUploadParamJson() {
		return uploadParamJson[0];
	}

	/**
	 * Must run before processHttpRequest or the getters that read headerJson or uploadParamJson;
	 * each call replaces both with new objects built from TaskManager's local config.
	 */
	public void init() {
		TLog.d(TAG, "init()");
		headerJson = new Header(TaskManager.getLocalCfgMgr());
		uploadParamJson = new UploadParam[1];
		uploadParamJson[0] = new UploadParam(TaskManager.getLocalCfgMgr());

	}

	/**
	 * Deserializes the body into HttpRPSResponseUpload and maps its success flag to
	 * onSuccess(messageID) or onFail(messageID, errorCode) on the shared listener; with no
	 * listener registered the result is only parsed.
	 */
	protected void parseResponseResult(String jsonResult, String messageID) {
		if (TLog.isTestMode()) {
			TLog.d(TAG, "parseResponseResult:" + jsonResult + " messageID:"
					+ messageID);
		}
		HttpRPSResponseUpload httpRPSResponseUpload = JsonUtil.fromJson(
				jsonResult, HttpRPSResponseUpload.class);
		boolean isSuccess = httpRPSResponseUpload.isSuccess();
		if (TaskManager.getSendMessageListener() != null) {
			if (isSuccess) {
				LogUtil.log(getClass(), "onSuccess");
				TaskManager.getSendMessageListener().onSuccess(messageID);
			} else {
				LogUtil.log(getClass(),"onFail,  ErrorCode:"+
				httpRPSResponseUpload.getErrorCode());
				TaskManager.getSendMessageListener().onFail(
						messageID, httpRPSResponseUpload.getErrorCode());
			}
		}
	}

	@Override
	protected void processHttpRequest() {
		int i, count;
		StringBuilder contentbody = new StringBuilder();
		// The query string carries the header mode, the application token and the message ID of
		// uploadParamJson[0], appended as plain text.
		StringBuilder uploadURL = new StringBuilder(TaskManager
				.getLocalCfgMgr().getRpsFeedbackHost()).append("/upload?mode=")
				.append(headerJson.getMode()).append("&appKey=")
				.append(TaskManager.getLocalCfgMgr().getApplicationToken())
				.append("&messageID=")
				.append(uploadParamJson[0].getMsgInfo().getMessageID());
		if (TLog.isTestMode()) {
			TLog.d(TAG, "processHttpRequest uploadURL:" + uploadURL);
		}
		// Title, body and label go into one JSON object that becomes the content of every MSG part
		// added in the loop below.
		JSONObject msgJson = new JSONObject();
		try {
			msgJson.put("title", msgTitle);
			msgJson.put("body", msgBody);
			msgJson.put("label", msgLabel);
		} catch (JSONException e1) {
			TLog.e(TAG, "JSONException: " + e1.getMessage());
			// Reports code 1250 through onFail and then continues building the request.
			onFail(1250);
		}
		StringBuilder uploadParamsJson = new StringBuilder();
		// The single UploadParam is sent as a one-element JSON array, for example [{...}].
		uploadParamsJson.append("[")
				.append(uploadParamJson[0].toJsonString()).append("]");
		if (TLog.isTestMode()) {
			StringBuilder TestMsg = new StringBuilder();
			TestMsg.append("header: ");
			TestMsg.append(JsonUtil.toJson(headerJson));
			TestMsg.append(" hardEnvironmentJson: ");
			TestMsg.append(JsonUtil.toJson(TaskManager.getHardEnvironment()));
			TestMsg.append(" softEnvironmentJson: ");
			TestMsg.append(JsonUtil.toJson(TaskManager.getSoftEnvironment()));
			TestMsg.append(" uploadParamsJson: ");
			TestMsg.append(uploadParamsJson.toString());
			TestMsg.append(" msg: ");
			TestMsg.append(msgJson.toString());
			TLog.d(TAG, TestMsg.toString());
		}
		/* Multipart parts: Header, HardEnvironment, SoftEnvironment, UploadParam */
		MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("Header", new StringBody(JsonUtil
					.toJson(headerJson), Charset.forName("UTF-8")));
			reqEntity.addPart("HardEnvironment", new StringBody(JsonUtil
					.toJson(TaskManager.getHardEnvironment()), Charset
					.forName("UTF-8")));
			reqEntity.addPart("SoftEnvironment", new StringBody(JsonUtil
					.toJson(TaskManager.getSoftEnvironment()), Charset
					.forName("UTF-8")));
			reqEntity.addPart("UploadParam", new StringBody(uploadParamsJson
					.toString(), Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			TLog.e(TAG, "processHttpRequest:UnsupportedEncodingException body"
					+ e1.getMessage());
			// Reports code 1231 through onFail and then continues.
			onFail(1231);
		}
		/* 4 MultiPartEntity:Content-n-m MsgInfo(files) */
		count = headerJson.getCount();
		for (i = 0; i < count; i++) {
			// Data types and local file names are comma-separated lists that are read in parallel
			// by index j, so both must list their entries in the same order.
			String[] datatypeArray = uploadParamJson[i].getMsgInfo()
					.getDataType().split(",");
			String[] localfilename = uploadParamJson[i].getMsgInfo()
					.getLocalFileName().split(",");
			for (int j = 0, len1 = datatypeArray.length; j < len1; j++) {
				// The builder is reused for each part name, so it is cleared first.
				contentbody.delete(0, contentbody.length());
				contentbody.append("Content:").append(i + 1).append("-").append(
						j + 1).append(":").append(datatypeArray[j]);
				if (TLog.isTestMode()) {
					TLog.d(TAG, contentbody.toString());
				}

				// MSG entries carry the JSON message text; any other data type streams the file at
				// attachment j's path, with localfilename[j] as the part's file name.
				if (datatypeArray[j].equals(Constants.MsgConstants.DataType.MSG.name())) {
					try {
						reqEntity.addPart(contentbody.toString(),
								new StringBody(msgJson.toString(), Charset
										.forName("UTF-8")));
					} catch (UnsupportedEncodingException e) {
						TLog.e(TAG,
								"processHttpRequest:UnsupportedEncodingException contentbody"
										+ e.getMessage());
						onFail(1231);
					}
				} else {
					try {
						String filename = localfilename[j];
						InputStreamBody fileBody = new InputStreamBody(
								new FileInputStream(attachment.get(j)
										.getFilePath()), filename);
						reqEntity
								.addPart(contentbody.toString(), fileBody);

					} catch (FileNotFoundException e) {
						TLog.e(TAG, "Attachment file not found:"
								+ e.getMessage());
						onFail(1240);
						// A missing attachment file reports code 1240 and stops before any HTTP
						// request is sent.
						return;
					}
				}
			}
		}
		// Zero retries, and no retry of a request that was already sent, so a failed upload is
		// reported once rather than repeated.
		DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
				0, false);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setHttpRequestRetryHandler(retryHandler);
		HttpPost httppost = new HttpPost(uploadURL.toString());
		HttpParams httpParams = new BasicHttpParams();
		int timeOutConnection = TaskManager.getServerConfig()
				.getHttpTimeoutMillis();
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				timeOutConnection);
		// The read timeout is 500 times the connection timeout; for example, 10000 ms gives
		// 5,000,000 ms.
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,
				500 * timeOutConnection);
		httppost.setParams(httpParams);
		httppost.setEntity(reqEntity);
		try {
			mBeginTime = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(httppost);
			mEndTime = System.currentTimeMillis();
			LogUtil.log(CommitMessageTask.class,"visit the Avatar ，takes time："+(mEndTime-mBeginTime)+"ms");
			int statusCode = response.getStatusLine().getStatusCode();
			//2、获得entity
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				String resEntityStr = EntityUtils
						.toString(resEntity);
				if (TLog.isTestMode()) {
					LogUtil.log(TAG, "Entity:" + resEntityStr);
				}
				parseResponseResult(resEntityStr, uploadParamJson[0]
						.getMsgInfo().getMessageID());
				// Releases the response content after parsing so that the connection is not left
				// holding unread data.
				resEntity.consumeContent();
			} else {
				onFail(statusCode);
			}
		} catch (ClientProtocolException e) {
			LogUtil.error(TAG, "ClientProtocolException: " + e.getMessage());
			onFail(1200);
		} catch (ParseException e) {
			LogUtil.error(TAG, "ParseException:" + e.getMessage());
			onFail(1230);
		} catch (Exception e) {
			LogUtil.error(TAG, "Exception:" + e.getMessage());
			onFail(1210);
		} finally {
			if (httpClient != null) {
				// Each call builds its own client, so shutting down its connection manager here
				// releases all of its connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Sends the error code together with the message ID of uploadParamJson[0]; does nothing when
	 * no listener is registered.
	 */
	private void onFail(int ErrorCode) {
		if (TaskManager.getSendMessageListener() != null) {
			String messageID = uploadParamJson[0].getMsgInfo().getMessageID();
			TaskManager.getSendMessageListener().onFail(messageID, ErrorCode);
		}
	}

	/**
	 * The content loop indexes this list by the data-type position j, so its order must match the
	 * data-type and local-file-name lists.
	 */
	public void setAttachment(List<FileAttachment> attachment) {
		this.attachment = attachment;
	}

	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}

	public void setMsgLabel(String msgLabel) {
		this.msgLabel = msgLabel;
	}

	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}

}
