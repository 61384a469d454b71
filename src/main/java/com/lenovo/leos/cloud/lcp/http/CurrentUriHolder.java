/*
 * Holds one URI per thread, so each thread only sees the value it set itself.
 */
package com.lenovo.leos.cloud.lcp.http;

import android.text.TextUtils;

import java.net.URI;

public class CurrentUriHolder {

  private static final ThreadLocal<URI> currentUri = new ThreadLocal<URI>();

  public static void setCurrentUri(URI currentUri) {
    CurrentUriHolder.currentUri.set(currentUri);
  }

  /**
   * A null or empty string leaves the stored URI untouched, and so does a malformed one, whose
   * error is only printed.
   */
  public static void setCurrentUri(String url){
    if (!TextUtils.isEmpty(url)){
      try {
        currentUri.set(URI.create(url));
      } catch (Exception e){
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Returns null on a thread that has never set a value.
   */
  public static URI getCurrentUri() {
    return currentUri.get();
  }

}
