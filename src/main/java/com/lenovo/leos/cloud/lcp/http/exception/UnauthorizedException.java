/*
 * Client error fixed at status 401, with or without a message.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

public class UnauthorizedException extends ClientErrorException {
	
	public UnauthorizedException() {
		super(401);
	}
	
	public UnauthorizedException(String message){
		super(message, 401);
	}

}
