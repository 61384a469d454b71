/*
 * Runs three sync phases for one task. fetchChecksum sends a checksum payload to the server and
 * returns the parsed difference. requestRevert turns that difference into a restore request and
 * downloads the listed items, and handleRevertResponse hands the download to a response handler
 * that yields the SyncResult. Each phase first reports a step code through stepListener. An
 * IOException passes through unchanged, while any other failure is wrapped in SyncException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.subtask.calendar;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.ChecksumPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SidListPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProviderFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.SyncStepFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.EventChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.EventSyncPlanner;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.SyncStepBase;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.StepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

import java.io.IOException;

public class CalendarSyncTask extends
		SyncStepBase<SyncDiffResponse, EventListResponse, SyncResult> {
	public CalendarSyncTask(SyncTask task, String pUserId,
			StepListener subTaskStepListener) {
		super(task, pUserId, subTaskStepListener);
	}

	public SyncDiffResponse fetchChecksum() throws SyncException,
			IOException {
		stepListener.setStep(2001);
		// EventChecksumProvider builds the request body from the task, reporting progress through
		// stepListener while it works.
		ChecksumProvider checksumBuilder = new EventChecksumProvider(task);
		try {
			ChecksumPayload checksumRequest = checksumBuilder
					.buildChecksum(stepListener);
			stepListener.setStep(2002);
			HttpRequest2 roller = CalendarSyncHelper.buildRequest("v3/checksum.action");
			// The body is the payload's UTF-8 bytes, and the JSON string that comes back is parsed
			// into SyncDiffResponse.
			String json = sendRequest(roller, checksumRequest.toUtf8Bytes(),
					true);
			return new SyncDiffResponse(json);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SyncException(ex);
		}
	}

	public EventListResponse requestRevert(SyncDiffResponse serverDiff)
			throws SyncException, IOException {
		stepListener.setStep(2006);
		// The cast below expects EventSyncPlanner to return a SidListPayload; any other type ends
		// as a ClassCastException wrapped in SyncException.
		ChecksumProviderFactory requestBuilder = new EventSyncPlanner(context, task);
		try {
			SidListPayload RestoreRequest = (SidListPayload) requestBuilder
					.createRestoreProvider(serverDiff, stepListener);
			// The server is contacted only when at least one entry is listed. With zero entries
			// the method logs and returns null, so a caller passing the result on to
			// handleRevertResponse may pass null.
			if (RestoreRequest.getCount() > 0) {
				stepListener.setStep(2007);
				HttpRequest2 roller = CalendarSyncHelper.buildRequest("v1/eventrevert.action");
				String jsonResult = sendRequest(roller,
						RestoreRequest.toUtf8Bytes(), true);
				LogUtil2.logTagged("LcpCalendarTask", "日程恢复数据已下载");
				return new EventListResponse(jsonResult);
			} else {
				LogUtil2.logTagged("LcpCalendarTask", "日程没有需要恢复的数据");
			}
			return null;
		} catch (IOException e) {
			Log.d("LcpCalendarTask", "日程恢复接口IO异常", e);
			throw e;
		} catch (Exception e) {
			Log.d("LcpCalendarTask", "日程恢复接口异常", e);
			throw new SyncException(e);
		}
	}

	public SyncResult handleRevertResponse(EventListResponse response)
			throws SyncException, IOException {
		stepListener.setStep(2008);
		try {
			SyncStepFactory respHandler = new CalendarResponseHandler(context,
					task);
			// CalendarResponseHandler turns the downloaded response into the SyncResult, reporting
			// progress via stepListener.
			return respHandler.createRestoreTask(response, stepListener);
		} catch (IOException e) {
			Log.d("LcpCalendarTask", "日程处理恢复数据时IO异常", e);
			throw e;
		} catch (Exception e) {
			Log.d("LcpCalendarTask", "日程处理恢复数据时异常", e);
			throw new SyncException(e);
		}
	}
}
