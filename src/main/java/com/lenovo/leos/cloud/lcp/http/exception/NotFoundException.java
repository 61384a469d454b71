/*
 * Client error fixed at status 404, with or without a message.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

public class NotFoundException extends ClientErrorException {

	public NotFoundException() {
		super(404);
	}
	
	public NotFoundException(String message) {
		super(message, 404);
	}
}
