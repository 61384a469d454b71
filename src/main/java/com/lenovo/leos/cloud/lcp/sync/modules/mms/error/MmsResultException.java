/*
 * Unchecked exception that holds an MMS result code and error message in private fields, with no
 * getters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.error;

public class MmsResultException extends RuntimeException {
    private int resultCode;
    private String errorMsg;

    public MmsResultException(int result, String errorMsg) {
        this.resultCode = result;
        this.errorMsg = errorMsg;
    }
}
