/*
 * An unchecked exception with an optional message, so methods may throw it without declaring it.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

public class NetworkException extends RuntimeException {
    public NetworkException() {
    	super();
    }

    public NetworkException(String msg) {
        super(msg);
    }
}
