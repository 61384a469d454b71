/*
 * Status exception limited to 5xx. Codes outside 500–599 throw IllegalArgumentException after the
 * superclass constructor has run.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

public class ServerErrorException extends HttpStatusException {

	public ServerErrorException(String message, int statusCode) {
		super(message, statusCode);
		if (statusCode < 500 || statusCode >= 600){
			throw new IllegalArgumentException("code should between 500 and 599 ");
		}
	}

}
