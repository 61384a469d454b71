/*
 * Client error fixed at status 403, with or without a message.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

public class ForbiddenException extends ClientErrorException {
	
	public ForbiddenException() {
		super(403);
	}
	
	public ForbiddenException(String message){
		super(message, 403);
	}

}
