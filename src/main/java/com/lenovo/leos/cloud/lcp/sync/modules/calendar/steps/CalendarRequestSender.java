/*
 * Declares what a calendar sync step needs for sending requests through a UriRoller: a multipart
 * post or a raw-byte post that returns the response body as a string, or a raw HTTP execution. It
 * also receives ProgressListener2 progress callbacks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.http.UriRoller;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface CalendarRequestSender extends ProgressListener2 {
	public String sendRequest(UriRoller roller, org.apache.http.entity.mime.MultipartEntity request) throws IOException;
	public String postBytes(UriRoller roller,byte[] data, boolean supportsProgress) throws IOException;
	public HttpResponse execute(UriRoller roller) throws IOException;
}
