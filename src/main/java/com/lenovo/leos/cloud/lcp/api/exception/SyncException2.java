/*
 * An LcpException subtype, so it is checked and offers the same three constructors.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

public class SyncException2 extends LcpException {
    public SyncException2() {
		super();
	}

	public SyncException2(Exception e) {
		super(e);
	}

	public SyncException2(String msg) {
		super(msg);
	}
}
