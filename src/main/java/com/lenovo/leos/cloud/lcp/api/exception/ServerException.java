/*
 * A SyncException built empty, from a message or from a wrapped exception. Only the wrapped form
 * gets a mapped error code; the other two report 2.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

public class ServerException extends SyncException
{
    public ServerException()
    {
    }

    public ServerException(Exception e)
    {
        super(e);
    }

    public ServerException(String msg) {
        super(msg);
    }
}
