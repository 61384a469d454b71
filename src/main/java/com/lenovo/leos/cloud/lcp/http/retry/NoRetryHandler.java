/*
 * Request interceptor that answers no to every retry question, whatever request or exception it is
 * given, and does nothing when a response arrives.
 */
package com.lenovo.leos.cloud.lcp.http.retry;

import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class NoRetryHandler implements HttpRequestMachine.RequestInterceptor{	
	
	@Override
	public boolean shouldRetry(HttpRequestBase httpRequest, Exception retryReasonException) {		
		return false;
	}

	@Override
	public void onResponse(HttpRequestBase httpRequest, HttpResponse httpResponse) {
	}

}
