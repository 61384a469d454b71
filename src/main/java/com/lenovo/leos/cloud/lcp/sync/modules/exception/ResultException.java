/*
 * Sync exception that carries a numeric error code along with its message.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.exception;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;

public class ResultException extends SyncException{
    public ResultException(int code,String message){
        super(message);
        this.errorCode = code;
    }
}
