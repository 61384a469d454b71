/*
 * A checked base exception that carries a wrapped cause, a message, or nothing.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

public class LcpException extends Exception {
    public LcpException() {
		super();
	}

	public LcpException(Exception e) {
		super(e);
	}

	public LcpException(String msg) {
		super(msg);
	}
}
