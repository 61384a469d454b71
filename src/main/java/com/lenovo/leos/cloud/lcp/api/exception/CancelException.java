/*
 * A SyncException with no extra state, so getErrorCode returns the default 2.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

public class CancelException extends SyncException
{
}
