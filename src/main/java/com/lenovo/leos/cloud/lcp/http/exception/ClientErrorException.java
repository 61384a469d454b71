/*
 * Status exception limited to 4xx codes; any code outside 400–499 makes the constructor throw
 * IllegalArgumentException.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

public class ClientErrorException extends HttpStatusException {

	/**
	 * Shared instances whose stack traces are captured once, when the class is initialized.
	 */
	public static final ClientErrorException UNAUTHORIZED = new ClientErrorException(401);
	
	public static final ClientErrorException FORBIDDEN = new ClientErrorException(403);
	
	public ClientErrorException(int statusCode){
		this(null, statusCode);
	}
	
	public ClientErrorException(String message, int statusCode) {
		super(message, statusCode);
		if (statusCode < 400 || statusCode >= 500){
			throw new IllegalArgumentException("code should between 400 and 499 ");
		}
	}

}
