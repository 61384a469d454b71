/*
 * Runs one birthday sync round against the server in three ordered steps. syncChecksum posts a
 * checksum request and keeps the reply, syncModify uses that reply to build and post the changes,
 * and handleResult applies the modify reply through CalendarSyncTask and keeps the resulting
 * counts. Each step reads the field the previous one set, so they must run in this order. A failed
 * reply sets result to -2 when the server is reachable and 699 when it is not. buildProgressBundle
 * exposes the result, step, traffic and counts under support-specific keys.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.support;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.SyncMetadataDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.SyncMetadataProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task.CalendarChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task.CalendarResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task.CalendarSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task.ChecksumSyncManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task.ResultBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task.SyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkChecker;

import java.io.IOException;

import org.json.JSONException;

public class SupportCalendarTask extends BaseCalendarTask {
	private ChecksumResponse checksumResult;
	private CalendarResponse modifyResult;
	private SyncCounts resultCounts;
	/**
	 * The track type derived from the resolver; it stays null when none was supplied.
	 */
	private String supportTag;
	
	public SupportCalendarTask(ProgressListener2 stepProgressListener, ConflictResolver mainProblemResolver) {
		super();
		super.progressListener4 = stepProgressListener;
		readTrackType(mainProblemResolver);
	}
	private void readTrackType(ConflictResolver mainProblemResolver) {
		if (mainProblemResolver != null) {
			// The resolver's answer is cast to String, so any other type throws
			// ClassCastException; a value such as SYNC_A becomes SYNC_A_SUPPORT.
			Object obj = mainProblemResolver.resolve("PROBLEM_RESOVLER_TRACK_TYPE", null);
			if (obj != null) {
				String mainTrackType = (String) obj;
				supportTag = mainTrackType + "_SUPPORT";
			}
		}
	}
	
	@Override
	protected void runSteps() throws IOException, SyncException {
		try {
				syncChecksum();
				syncModify();
		} catch (JSONException e) {
			// Malformed JSON in either reply is counted as a server-side failure (-2) and rethrown
			// as SyncException. handleResult runs only when both requests complete.
			result = -2;
			throw new SyncException(e);
		}
		handleResult();
	}
	
	private void syncChecksum() throws IOException, JSONException, SyncException {
		setState(1001);
		long t0 = System.currentTimeMillis();
		ChecksumSyncManager checkSumBuilder = new ChecksumSyncManager();
		ChecksumRequest checkSumRequest = checkSumBuilder.buildRequest(this);
		long t1 = System.currentTimeMillis();
		LogUtil2.logTagged("LcpCalendarTask", "buildSupportChecksumRequest, cost:" + (t1 - t0));
		HttpRequest2 uriRoller = BirthdayUtils.createRequest("v3/synchecksum");
		// The request is posted without gzip, and a reply result of 0 is the only success case.
		String responseStr = postData(uriRoller, checkSumRequest.toBytes(), false);
		checksumResult = new ChecksumResponse(responseStr);
		//success
		if (checksumResult != null && checksumResult.getResult() == 0) {
			LogUtil2.logTagged("LcpCalendarTask", "responseSupportChecksum，cost：" + (System.currentTimeMillis() - t1));
			return;
		}
		//failed
		if (NetworkChecker.isServerReachable()) {
			result = -2;
			throw new SyncException("syncChecksum response:" + responseStr);
		} else {
			result = 699;
			throw new IOException("syncChecksum response:" + responseStr);
		}
	}
	
	private void syncModify() throws JSONException, IOException, SyncException {
		setState(1002);
		long t0 = System.currentTimeMillis();
		CalendarChecksumTask requestBuilder = new CalendarChecksumTask(this);
		SyncRequest contentSyncRequest = (SyncRequest)requestBuilder.prepareRequest(checksumResult, this);
		long t1 = System.currentTimeMillis();
		LogUtil2.logTagged("LcpCalendarTask", "buildSyncModifyRequest, cost:" + (t1 - t0));
		// When nothing differs on either side, no request is sent and an empty CalendarResponse is
		// used, so handleResult still runs.
		if (contentSyncRequest.hasNoChanges()) {
			LogUtil2.logTagged("LcpCalendarTask", "生日提醒两端一致，不需要同步数据");
			modifyResult = new CalendarResponse();
		} else {
			HttpRequest2 uriRoller = BirthdayUtils.createRequest("v3/syncmodify");
			String json = postData(uriRoller, contentSyncRequest.toBytes(), false);
			modifyResult = new CalendarResponse(json);
			if (modifyResult == null || modifyResult.getResult() != 0) {
				if (NetworkChecker.isServerReachable()) {
					result = -2;
					throw new SyncException("syncModify response:" + json);
				} else {
					result = 699;
					throw new IOException("syncModify response:" + json);
				}
			}
			// The sync metadata collected in BirthdayCache is written back only after the server
			// accepts the modify request, so a failed upload leaves the stored metadata unchanged.
			if (BirthdayCache.syncMetas.size() > 0) {
				SyncMetadataDao dao = new SyncMetadataProviderDao();
				for (SyncMetadata metadata : BirthdayCache.syncMetas) {
					dao.update(metadata);
				}
				LogUtil2.logTagged("LcpCalendarTask", "本地有变化数据在成功备份以后，数据库ex3字段已修改为当前crc");
			}
			
			// Photos that the request builder marked as pending are attached to the reply that
			// handleResult receives.
			modifyResult.setBirthdayItems(contentSyncRequest.getPendingPhotos());
			LogUtil2.logTagged("LcpCalendarTask", "responseSyncModify，cost：" + (System.currentTimeMillis() - t1));
		}
	}
	

	private void handleResult() {
		setState(1003);
		long t0 = System.currentTimeMillis();
		ResultBuilder responseHandler = new CalendarSyncTask(this);
		// The counts returned here are what buildProgressBundle later reports.
		resultCounts = responseHandler.execute(modifyResult, this);
		LogUtil2.logTagged("LcpCalendarTask", "handleResult，cost：" + (System.currentTimeMillis() - t0));
	}
	
	@Override
	public Bundle buildProgressBundle() {
		// Returns a new bundle rather than the parent's; only the flow values are copied from it,
		// and the count keys are present only after handleResult has finished.
		Bundle b = super.buildProgressBundle();
		Bundle b4 = new Bundle();
		b4.putInt("calendarSupportTaskResult", result);
		b4.putInt("calendarSupportProgressState", getStep());
		b4.putLong("calendarSupportRealFlow", b.getLong("real_flow"));
		b4.putLong("calendarSupportGzipFlow", b.getLong("gzip_flow"));
		if (resultCounts != null) {
		    b4.putInt("calendarSupportLeReminderAdd", resultCounts.leReminderAdd);
		    b4.putInt("calendarSupportLeReminderUpdate", resultCounts.leReminderUpdate);
		    b4.putInt("calendarSupportLeReminderDelete", resultCounts.leReminderDelete);
		    b4.putInt("calendarSupportBirthdayAdd", resultCounts.birthdayAdd);
		    b4.putInt("calendarSupportBirthdayUpdate", resultCounts.birthdayUpdate);
		    b4.putInt("calendarSupportBirthdayDelete", resultCounts.birthdayDelete);
		    b4.putInt("calendarSupportScheduleAdd", resultCounts.scheduleAdd);
		    b4.putInt("calendarSupportScheduleUpdate", resultCounts.scheduleUpdate);
		    b4.putInt("calendarSupportScheduleDelete", resultCounts.scheduleDelete);
		}
		
		return b4;
	}
	
	@Override
	protected boolean shouldTrack() {
		// Tracking is skipped when buildTrackType failed.
		return succeeded;
	}

	@Override
	protected String getDefaultTrackType() {
		// Uses the resolver-derived tag when one was set, otherwise a fixed default.
		return (supportTag != null ? supportTag : "V1_CALENDAR_SYNC_SUPPORT_DEFAULT_FINISH");
	}
	
}
