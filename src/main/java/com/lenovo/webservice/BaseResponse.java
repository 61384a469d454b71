/*
 * Base shape of a parsed server reply: status code, result and error text.
 */
package com.lenovo.webservice;

public class BaseResponse {
	public String code;
	public String result;
	public String error;
}
