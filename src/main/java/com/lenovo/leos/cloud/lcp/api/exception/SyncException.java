/*
 * A checked exception that can carry an error code. Only the constructor that takes an exception
 * asks ErrorCodeMapper for a code; the empty and message constructors leave it null.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;

public class SyncException extends Exception
{
    protected Integer errorCode;
    private Throwable cause;

    public SyncException()
    {
    }

    public SyncException(Exception e) {
        super(e);
        this.errorCode = ErrorCodeMapper.getErrorCode(e);
        this.cause = e;
    }

    public SyncException(String msg) {
        super(msg);
    }

    public int getErrorCode() {
        // A null code falls back to 2, so new SyncException("x").getErrorCode() returns 2.
        return (this.errorCode != null) ? this.errorCode.intValue() : 2;
    }
}
