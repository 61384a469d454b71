/*
 * Status exception fixed at 405. It extends HttpStatusException directly, so it bypasses the 4xx
 * range check.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

public class MethodNotAllowedException extends HttpStatusException {

	public MethodNotAllowedException(){
		super(405);
	}
	
	public MethodNotAllowedException(String message){
		super(message, 405);
	}
	
}
