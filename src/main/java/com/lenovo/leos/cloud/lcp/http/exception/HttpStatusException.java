/*
 * IOException that carries an HTTP status code. The code is stored as given, with no range check
 * at this level, unlike the client and server subclasses.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

public class HttpStatusException extends HttpIOException {

	private int statusCode;
	
	public HttpStatusException(int code) {
		statusCode = code;
	}

	public HttpStatusException(String message, int code) {
		super(message);
		statusCode = code;
	}
	
	public int getStatusCode(){
		return statusCode;
	}

}
