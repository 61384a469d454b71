/*
 * Defines how a request is moved between candidate URIs after failures. FaultyUriRegistry keeps
 * one static list of URI strings marked as failed, shared by every roller in the process. Nothing
 * shown here removes entries from that list. RollingUriRoller walks its array from the last
 * element towards the first, marks the current URI faulty on each failure, and skips URIs that are
 * already marked. rerouteRequest applies the chosen URI to the request and also records it in
 * CurrentUriHolder for the calling thread.
 */
package com.lenovo.leos.cloud.lcp.http;

import android.util.Log;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;

public interface UriRoller extends Serializable{

  public URI rollUri(Exception reason);
  
  public void rerouteRequest(HttpRequestBase reroute, Exception reason);
  
  public void recordFailure(Exception reason);
  
  class FaultyUriRegistry {
    
    private static List<String> faultyUris = new ArrayList<String>();
    
    /**
     * Returns true for an empty array, because the loop never clears the flag.
     */
    private static boolean allFaulty(URI[] inUri){
    	boolean allFault = true;
      for (URI uri : inUri){
        if (!faultyUris.contains(uri.toString())){
        	allFault = false;
        	break;
        }
      }
      return allFault;
    }

    private static boolean isFaulty(URI uri){
      return faultyUris.contains(uri.toString());
    }
    
    private static void markFaulty(URI uri){
     if (uri != null && !faultyUris.contains(uri.toString())){
       faultyUris.add(uri.toString());
     }
    }
  }

  public class RollingUriRoller implements UriRoller {
    
    /**
     * Counts steps back from the end of the array; currentIndex maps 0 to the last element.
     */
    protected int index = 0;
    
    protected URI[] uris = null;
    
    /**
     * Malformed strings are logged and dropped, and the rest keep their order. If nothing is given
     * or nothing parses, uris stays null and rollUri returns null.
     */
    public RollingUriRoller(String... uris) {
      if (uris == null || uris.length == 0) return;
      
      URI[] tmpUriArray = new URI[uris.length];
      int j = 0;
      for (int i = 0, len = uris.length; i < len; i++) {
        try {
          tmpUriArray[j] =  new URI(uris[i]);
          j++;
        } catch (URISyntaxException e) {
          Log.d("DefaultURIRoller", "URI Format error. " + uris[i], e);
        }
      }
      if (j > 0){
    	this.uris = new URI[j];
        System.arraycopy(tmpUriArray, 0, this.uris, 0, j);
      }
    }
    
    @Override
    public synchronized void rerouteRequest(HttpRequestBase httpReq, Exception reason){
      if (httpReq != null){
        URI rolledUri = rollUri(reason);
        httpReq.setURI(rolledUri);

        CurrentUriHolder.setCurrentUri(rolledUri);
      }
    }
    
    @Override
    public synchronized URI rollUri(Exception reason) {
      URI uri = null;
      
      if (uris != null && uris.length != 0){
        // A non-null reason marks the current URI faulty and moves one step on; a null reason
        // keeps the position.
        if (reason != null){
          FaultyUriRegistry.markFaulty(uris[currentIndex()]);
          index++;
        }
        // Wraps the step count around the array. For example, with 3 URIs and index 2, a failure
        // makes index 3, which wraps to 0, so currentIndex returns 2 again, the last element.
        index %= uris.length;
        int uriIndex = currentIndex();
        // When every URI is faulty, the loop is skipped and the URI at the current position is
        // returned anyway, so callers still get a URI.
        if (!FaultyUriRegistry.allFaulty(uris)){
          while(FaultyUriRegistry.isFaulty(uris[uriIndex]) && !FaultyUriRegistry.allFaulty(uris)){
            index++;
            index %= uris.length;
            uriIndex = currentIndex();
          }
        }
        uri = uris[uriIndex];
      }
      
      return uri;
    }
    
    /**
     * Requires uris to be non-null. For example, with a length of 3 and index 0, it returns 2.
     */
    private synchronized int currentIndex(){
      return uris.length - index - 1;
    }
    
    @Override
    public void recordFailure(Exception reason) {
        if (reason != null){
          FaultyUriRegistry.markFaulty(uris[currentIndex()]);
        }
    }
  }

}
