/*
 * Base IOException type that the status and abort exceptions in this layer extend.
 */
package com.lenovo.leos.cloud.lcp.http.exception;

import java.io.IOException;

public class HttpIOException extends IOException {
  
  public HttpIOException(String message){
    super(message);
  }

  public HttpIOException(){
    // Default constructor.
  }
}
