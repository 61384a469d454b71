/*
 * Wraps a response entity so that its metadata and writeTo pass straight to the delegate. Each
 * getContent call instead returns a new AbortAwareInputStream built from the response and the
 * delegate's stream.
 */
package com.lenovo.leos.cloud.lcp.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**包装Http响应体，向调用者有限返回{@link AbortAwareInputStream}
 * 的封装
 */
public class ResponseEntityWrapper implements HttpEntity {

    private HttpEntity delegate = null;
    
    private HttpResponseWrapper response = null;
    
    /**
     * Both arguments are required; a null in either fails at construction with
     * IllegalArgumentException instead of later on first use.
     */
    public ResponseEntityWrapper(HttpResponseWrapper httpResponse, HttpEntity delegateHttpEntity){
    	if (delegateHttpEntity == null || httpResponse == null){
    		throw new IllegalArgumentException("Parameter LCPHttpResponse and " +
    				" HttpEntity  can not be null");
    	} else {
    		this.delegate = delegateHttpEntity;
    		this.response = httpResponse;
    	}
    }
    
	/**
	 * consumeContent and writeTo go to the delegate directly, so they bypass the abort-aware
	 * stream.
	 */
	public void consumeContent() throws IOException {
		this.delegate.consumeContent();
	}

	/**
	 * A new wrapper is made on each call, around whatever stream the delegate returns for that
	 * call.
	 */
	public InputStream getContent() throws IOException {
		return new AbortAwareInputStream(this.response, this.delegate.getContent());
	}

	public Header getContentEncoding() {
		return this.delegate.getContentEncoding();
	}

	public long getContentLength() {
		return this.delegate.getContentLength();
	}

	public Header getContentType() {
		return this.delegate.getContentType();
	}

	public boolean isChunked() {
		return this.delegate.isChunked();
	}

	public boolean isRepeatable() {
		return this.delegate.isRepeatable();
	}

	public boolean isStreaming() {
		return this.delegate.isStreaming();
	}

	public void writeTo(OutputStream outstream) throws IOException {
		this.delegate.writeTo(outstream);
	}

}
