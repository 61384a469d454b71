/*
 * Translates an exception into an integer result code by testing the exception and its immediate
 * cause against an ordered chain of types, where the first match wins. Cancellation gives 1,
 * server and unauthorized errors give 4, HTTP status codes pass through unchanged, connection and
 * client IO faults map into 6, 601 to 606 and 699, and anything unmatched stays -2. The helper
 * predicates then classify a code as canceled or recoverable, so callers can decide whether to
 * retry.
 */
package com.lenovo.leos.cloud.lcp.a.d.error;

import com.lenovo.leos.cloud.lcp.api.exception.AuthException;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.NetworkException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException2;
import com.lenovo.leos.cloud.lcp.api.exception.StorageException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.exception.ForbiddenException;
import com.lenovo.leos.cloud.lcp.http.exception.HttpStatusException;
import com.lenovo.leos.cloud.lcp.http.exception.RequestAbortedException;
import com.lenovo.leos.cloud.lcp.http.exception.UnauthorizedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;

public class ErrorCodeMapper {

	public static int getErrorCode(Exception ex) {
		// -2 is the generic failure code
		int result = -2;
		// Only one level of cause is inspected; an exception wrapped two levels deep falls through
		// to -2.
		Throwable cause = ex.getCause();

		// Cancellation checks come first, so a cancel on the exception or its cause reports 1
		// whatever other type is involved.
		if(ex instanceof CancellationException ||
			(cause != null && cause instanceof CancellationException)){
			//Local Canceled
			result = 1;
		}else if(ex instanceof RequestAbortedException ||
			(cause != null && cause instanceof RequestAbortedException)){
			//Http request aborted
			result = 1;
		}else if(ex instanceof CancelException ||
				(cause != null && cause instanceof CancelException)){
			//Business Logic  Canceled
			result = 1;
		} else if (ex instanceof ServerException || cause instanceof ServerException) {
			result = 4;
		} else if (ex instanceof UnauthorizedException || (cause != null && cause instanceof UnauthorizedException)) {
			result = 4;
		} else if (ex instanceof ForbiddenException || (cause != null && cause instanceof ForbiddenException)) {
			result = 11;
		} else if (ex instanceof HttpStatusException) {
			HttpStatusException e = (HttpStatusException) ex;
			result = e.getStatusCode();
		} else if (cause != null && cause instanceof HttpStatusException) {
			HttpStatusException e = (HttpStatusException) cause;
			result = e.getStatusCode();
		} else if (ex instanceof FileNotFoundException ||
				(cause != null && cause instanceof FileNotFoundException)) {
			result = 8;
		} else if (ex instanceof StorageException ||
				(cause != null && cause instanceof StorageException)) {
			result = 7;
		} else if (ex instanceof UnknownHostException || (cause != null && cause instanceof UnknownHostException)) {
			result = 6;
		} else if (ex instanceof HttpHostConnectException || (cause != null && cause instanceof HttpHostConnectException)) {
			result = 601;
		} else if (ex instanceof SocketException || cause != null && cause instanceof SocketException) {
			result = 602;
		} else if (ex instanceof SocketTimeoutException || cause != null && cause instanceof SocketTimeoutException) {
			result = 603;
		} else if (ex instanceof ConnectTimeoutException || cause != null && cause instanceof ConnectTimeoutException) {
			result = 604;
		} else if (ex instanceof NoHttpResponseException || cause != null && cause instanceof NoHttpResponseException) {
			result = 605;
		} else if (ex instanceof ConnectException || cause != null && cause instanceof ConnectException) {
			result = 606;
		} else if (ex instanceof ServerException2 || cause != null && cause instanceof ServerException2) {
			result = 14;
		} else if (ex instanceof IOException || cause != null && cause instanceof IOException) {
			// Client IO Error
			if (containsNoSpaceMessage(ex)) {
				result = 7;
			} else {
				result = 699;
			}
		} else if (ex instanceof NetworkException || cause != null && cause instanceof NetworkException) {
			result = 17;
		} else if (ex instanceof AuthException || cause != null && cause instanceof AuthException) {
			result = 5;
		} else if (ex instanceof SyncException || cause != null && cause instanceof SyncException) {
			// The code carried by the SyncException itself is returned, taken from the outer
			// exception when it matches, else from the cause.
			SyncException e = null;
			if(ex instanceof SyncException){
				e = (SyncException) ex;
			}else if(cause != null && cause instanceof SyncException){
				e = (SyncException) cause;
			}
			if(e != null){
				result = e.getErrorCode();
			}
		}else if (ex instanceof JSONException ||
				(cause != null && cause instanceof JSONException)) {
			result = -2;
		}else if (ex instanceof SyncException2 || cause != null
				&& cause instanceof SyncException2) {
			result = 201;
		} else if (ex instanceof NullPointerException || cause != null && cause instanceof NullPointerException) {
			result = 2;
		}

		return result;
	}

	public static boolean containsNoSpaceMessage(Exception ex) {
		// Matches the toString text, which holds the class name and message, against two
		// out-of-space phrasings; only the given exception's text is examined.
		String s = ex.toString();
		return s.contains("enough space") || s.contains("No space left on device");
	}

    public static boolean isCanceledCode(int resultCode) {
        return resultCode == 1;
    }

	public static boolean isRecoverableCode(int resultCode) {
		// Only 6, 601 to 606 and 699 count as recoverable; cancellation, server, storage and
		// unmatched codes do not.
		return resultCode == 699
				|| resultCode == 6
				|| (resultCode >= 601 && resultCode <= 606);
	}
}
