/*
 * Returned by AbortAwareInputStream in place of a read's IOException once the request is found to
 * be aborted.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

public class RequestAbortedException extends HttpIOException {

  public RequestAbortedException(String message){
    super(message);
  }

  public RequestAbortedException(){
    // Default constructor.
  }
}
