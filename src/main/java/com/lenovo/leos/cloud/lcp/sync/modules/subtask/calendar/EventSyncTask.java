/*
 * Runs the same three sync phases as CalendarSyncTask with its own helpers. The checksum comes
 * from CalendarChecksumBuilder and goes to the same checksum endpoint, and the restore request is
 * built by CalendarSyncRequestBuilder and sent to v1/partrevert.action. The download is parsed
 * into EventListResponse2, which CalendarResponseHandler2 turns into the SyncResult. It reports
 * the same step codes and keeps the same exception rule: IOException unchanged, everything else
 * wrapped in SyncException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.subtask.calendar;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.ChecksumPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SidListPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProviderFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.SyncStepFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarResponseHandler2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.SyncStepBase;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.StepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

import java.io.IOException;

public class EventSyncTask extends
		SyncStepBase<SyncDiffResponse, EventListResponse2, SyncResult> {
	public EventSyncTask(SyncTask task, String pUserId,
			StepListener subTaskStepListener) {
		super(task, pUserId, subTaskStepListener);
	}

	public SyncDiffResponse fetchChecksum() throws SyncException, IOException {
		stepListener.setStep(2001);
		// CalendarChecksumBuilder produces the payload for this task, reporting progress through
		// stepListener.
		ChecksumProvider checksumBuilder = new CalendarChecksumBuilder(task);
		try {
			ChecksumPayload checksumRequest = checksumBuilder
					.buildChecksum(stepListener);
			stepListener.setStep(2002);
			HttpRequest2 roller = CalendarSyncHelper.buildRequest("v3/checksum.action");
			// The payload is sent as UTF-8 bytes, and the JSON reply becomes the SyncDiffResponse
			// used by requestRevert.
			String json = sendRequest(roller, checksumRequest.toUtf8Bytes(),
					true);
			return new SyncDiffResponse(json);
		} catch (IOException ex) {
			// The I/O failure keeps its type, so callers can handle it separately from
			// SyncException.
			throw ex;
		} catch (Exception ex) {
			throw new SyncException(ex);
		}
	}

	public EventListResponse2 requestRevert(SyncDiffResponse serverDiff) throws SyncException, IOException {
		stepListener.setStep(2006);
		ChecksumProviderFactory requestBuilder = new CalendarSyncRequestBuilder(
				context, task);
		try {
			// The cast assumes the builder returns a SidListPayload; a mismatch surfaces as
			// SyncException through the generic catch.
			SidListPayload RestoreRequest = (SidListPayload) requestBuilder
					.createRestoreProvider(serverDiff, stepListener);
			// With an empty list no request is made, and the method logs and returns null instead
			// of a response.
			if (RestoreRequest.getCount() > 0) {
				stepListener.setStep(2007);
				HttpRequest2 roller = CalendarSyncHelper.buildRequest("v1/partrevert.action");
				String jsonResult = sendRequest(roller,
						RestoreRequest.toUtf8Bytes(), true);
				LogUtil2.logTagged("LcpCalendarTask", "子事件恢复数据已下载");
				return new EventListResponse2(jsonResult);
			} else {
				LogUtil2.logTagged("LcpCalendarTask", "子事件没有需要恢复的数据");
			}
			return null;
		} catch (IOException e) {
			Log.d("LcpCalendarTask", "子事件恢复请求IO异常", e);
			throw e;
		} catch (Exception e) {
			Log.d("LcpCalendarTask", "子事件恢复请求异常", e);
			throw new SyncException(e);
		}
	}

	public SyncResult handleRevertResponse(EventListResponse2 response)
			throws SyncException, IOException {
		stepListener.setStep(2008);
		try {
			SyncStepFactory respHandler = new CalendarResponseHandler2(context,
					task);
			// CalendarResponseHandler2 consumes the EventListResponse2 and returns the SyncResult,
			// reporting progress via stepListener.
			return respHandler.createRestoreTask(response, stepListener);
		} catch (IOException e) {
			Log.d("LcpCalendarTask", "子事件处理恢复数据IO异常", e);
			throw e;
		} catch (Exception e) {
			Log.d("LcpCalendarTask", "子事件处理恢复数据异常", e);
			throw new SyncException(e);
		}
	}
}
