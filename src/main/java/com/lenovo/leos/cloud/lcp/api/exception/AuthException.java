/*
 * A SyncException that can wrap a cause, whose error code SyncException then maps.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

public class AuthException extends SyncException
{
    private int code = 1;

    public AuthException()
    {
    }

    public AuthException(Exception e) {
        super(e);
    }
}
