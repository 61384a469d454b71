/*
 * Downloads a file into the inherited output pipe and gives the segment machinery an assistant
 * that turns each (offset, length) segment into an HTTP Range request against the download URL.
 * getAssistant builds a new RangeSegmentAssistant on each call from the URL and length kept by the
 * constructor. That assistant's createRequest returns a RangeRequestInterceptor, whose shouldRetry
 * hook writes the Range header onto the outgoing request.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.download;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine.RequestInterceptor;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.OdometerStore;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskAssistant;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskAssistantProvider;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class ResumableDownloader extends FileOutputPipe implements TaskAssistantProvider {

	private String downloadUrl;
	private long fileLength2;

	public ResumableDownloader(String downloadUrl, long fileLength, String filename, OdometerStore<Serializable> breakpointSupport, SyncListener progressListener) {
		super(downloadUrl, fileLength, filename,breakpointSupport,progressListener);
		this.downloadUrl = downloadUrl;
		this.fileLength2 = fileLength;
	}

	@Override
	public TaskAssistant getAssistant() {
		return new RangeSegmentAssistant(this.downloadUrl, this.fileLength2);
	}

	private static class RangeSegmentAssistant implements TaskAssistant {

		private String url;
		private long fileLength;

		public RangeSegmentAssistant(String downloadUrl, long fileLength) {
			this.url = downloadUrl;
			this.fileLength = fileLength;
		}

		@Override
		public RequestInterceptor createRequest(long offset, long segmentLength) {
			// A segment that starts at zero and spans the whole file gets -1 bounds, so no Range
			// header is sent and a plain request fetches the entire file.
			if (offset == 0 && segmentLength == this.fileLength) {
				return new RangeRequestInterceptor(-1l, -1l);
			} else {
				// The Range end is inclusive: offset 100 with length 50 gives bytes=100-149.
				return new RangeRequestInterceptor(offset, offset + segmentLength - 1);
			}
		}

		@Override
		public void write(Object response) throws IOException {
			// do nothing
		}

		@Override
		public UriRoller getUriRoller() {
			return new UriRoller.RollingUriRoller(this.url);
		}
	}

	public static class RangeRequestInterceptor implements RequestInterceptor {

		private long rangeStart;
		private long rangeEnd;

		public RangeRequestInterceptor(long rangeStart, long rangeEnd) {
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}

		@Override
		public boolean shouldRetry(HttpRequestBase httpRequest, Exception retryReasonException) {
			// A negative start, as set for a whole-file segment, leaves the request without any
			// Range header.
			if (this.rangeStart >= 0) {
				String rangeParam = this.rangeStart + "-" + this.rangeEnd;
				httpRequest.setHeader("Range", "bytes=" + rangeParam);
			}
			// The hook only decorates the request and returns false whatever the exception.
			return false;
		}

		@Override
		public void onResponse(HttpRequestBase httpRequest, HttpResponse httpResponse) {
			// do nothing
		}
	}
}
