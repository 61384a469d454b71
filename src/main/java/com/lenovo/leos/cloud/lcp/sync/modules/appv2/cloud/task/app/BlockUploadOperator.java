/*
 * Splits an input pipe into block upload tasks for the shared TaskExecutor. createTasks reuses the
 * odometer already attached to the pipe, or creates one aimed at a fresh random block-upload path
 * and attaches it, so a later call with the same pipe keeps that path. For each segment, the
 * odometer supplies the part number and whether it is the last one. BlockRequestInterceptor turns
 * these into range, part, commit and auth headers, and adds the caller's extra headers only on the
 * committing request.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.app;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.transfer.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskAssistant;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskExecutor;
import com.lenovo.leos.cloud.lcp.transfer.segment.TransferTask;
import com.lenovo.leos.cloud.lcp.transfer.segment.WriteOdometer;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.CloudUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;

public class BlockUploadOperator {

	private final Map<String, String> headers;
	private TaskExecutor taskExecutor = TaskExecutor.getInstance();

	public static BlockUploadOperator create(Map<String, String> headers) {
		return new BlockUploadOperator(headers);
	}

	private BlockUploadOperator(Map<String, String> headers) {
		this.headers = headers;
	}

	public List<TransferTask> createTasks(InputPipe inputPipe) {
		long totalLength = inputPipe.getLength();
		// A zero or negative length, such as an empty file, is rejected before any odometer or
		// path is created.
		if (totalLength <= 0) {
			throw new IllegalArgumentException("Pipeline length() must >0 ");
		}

		WriteOdometer uploadOdometer = obtainOdometer(inputPipe, totalLength);
		TaskAssistant taskAssitant = new SegmentTaskAssistant(uploadOdometer);
		List<TransferTask> tasks = taskExecutor.createWriteTasks(inputPipe, taskAssitant, uploadOdometer);
		return tasks;
	}

	private WriteOdometer obtainOdometer(InputPipe inputPipe, long totalLength) {
		WriteOdometer odo = inputPipe.getOdometer();
		if (odo == null) {
			// 生成路径
			UriRoller roller = CloudUtils.createRequest("/v3/block/upload/" + UUID.randomUUID().toString());
			odo = WriteOdometer.create(roller, 2, totalLength, 5242880L, 2621440L);
			// The odometer is stored on the pipe, so a repeated createTasks call resumes against
			// the same path instead of drawing a new UUID.
			inputPipe.setOdometer(odo);
		}
		return odo;
	}

	private class SegmentTaskAssistant implements TaskAssistant {

		private WriteOdometer odometer;

		public SegmentTaskAssistant(WriteOdometer uploadOdometer) {
			this.odometer = uploadOdometer;
		}

		@Override
		public HttpRequestMachine.RequestInterceptor createRequest(long offset, long segmentLength) {
			// Part number and last-segment flag both come from the odometer for this offset. Only
			// the last segment is marked to commit.
			int partNumber = this.odometer.partNumberOf(offset);
			boolean isLastSegment = this.odometer.isLastSegment(offset);
			BlockRequestInterceptor intercepter = new BlockRequestInterceptor(partNumber, offset, segmentLength);
			// Every interceptor shares the operator's single headers map.
			intercepter.setExtraHeaders(headers);
			intercepter.setCommit(isLastSegment);
			return intercepter;
		}

		@Override
		public void write(Object response) throws IOException {
		}

		@Override
		public UriRoller getUriRoller() {
			// The roller is whatever the odometer holds as its upload object. For an odometer made
			// in obtainOdometer, that is the block-upload path.
			return (UriRoller) this.odometer.getUploadObject();
		}
	}

	public static class BlockRequestInterceptor implements HttpRequestMachine.RequestInterceptor {

		private long partNumber;
		private long rangeStart;
		private long rangeEnd;
		private boolean commit = false;
		private Map<String, String> extraHeaders;

		private String contentType;

		public BlockRequestInterceptor(long partNumber, long offset, long length) {
			this.partNumber = partNumber;
			this.rangeStart = offset;
			// The range end is inclusive: offset 0 with length 100 gives 0-99.
			this.rangeEnd = offset + length - 1;
		}

		public void setCommit(boolean commit) {
			this.commit = commit;
		}

		public void setExtraHeaders(Map<String, String> headers) {
			this.extraHeaders = headers;
		}

		@Override
		public boolean shouldRetry(HttpRequestBase httpRequest, Exception retryReasonException) {
			if (!TextUtils.isEmpty(contentType)) {
				httpRequest.setHeader(HTTP.CONTENT_TYPE, contentType);
			}
			httpRequest.setHeader("X-Lenovows-Range", this.rangeStart + "-" + this.rangeEnd);
			httpRequest.setHeader("X-Lenovows-Part-Number", String.valueOf(this.partNumber));
			httpRequest.setHeader("X-Lenovows-Commit", String.valueOf(this.commit));
			// The service ticket is fetched each time this hook runs, so every attempt carries the
			// ticket current at that moment.
			LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
			StringBuilder authBuilder = new StringBuilder();
			authBuilder.append("LenovoAuth LPSUST=\"").append(lenovoId.getServiceTicket("contact.cloud.lps.lenovo.com")).append("\"");
			httpRequest.setHeader("X-Lenovows-Authorization", authBuilder.toString());
			Log.d("header", httpRequest.getFirstHeader("X-Lenovows-Range") + ";" + httpRequest.getFirstHeader("X-Lenovows-Part-Number") + ";"
					+ httpRequest.getFirstHeader("X-Lenovows-Commit"));
			// Extra metadata headers go only on the committing request. They use addHeader, which
			// appends rather than replaces existing values.
			if (this.commit && this.extraHeaders != null && !this.extraHeaders.isEmpty()) {
				Set<Map.Entry<String, String>> entrySet = this.extraHeaders.entrySet();
				for (Map.Entry<String, String> header : entrySet) {
					httpRequest.addHeader(header.getKey(), header.getValue());
				}
			}

			// The method always returns false and only sets headers.
			return false;
		}

		@Override
		public void onResponse(HttpRequestBase httpRequest, HttpResponse httpResponse) {
		}
	}
}
