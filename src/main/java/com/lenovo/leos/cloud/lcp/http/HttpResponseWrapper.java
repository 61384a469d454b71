/*
 * Decorates an HttpResponse so that it also carries the request that produced it. Every method
 * except getEntity forwards directly to the wrapped response. getEntity instead returns a
 * ResponseEntityWrapper built around this wrapper and the underlying entity. AbortAwareInputStream
 * takes a wrapper of this type and calls getRequest on it to decide whether a failed read belongs
 * to an aborted request. The request may be absent, and the shown reader treats that case as not
 * aborted.
 */
package com.lenovo.leos.cloud.lcp.http;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpParams;

public class HttpResponseWrapper implements HttpResponse {

  private HttpResponse delegate = null;
  /**
   * May be null, because the constructor only rejects a null delegate; callers of getRequest must
   * check for null.
   */
  private HttpRequestBase request = null;

  public HttpResponseWrapper(HttpResponse delegate, HttpRequestBase httpRequest) {
    if (delegate == null) {
      throw new IllegalArgumentException("Parameter 'HttpResponse delegate' can not be null");
    }
    this.request = httpRequest;
    this.delegate = delegate;
  }

  public void addHeader(Header header) {
    delegate.addHeader(header);
  }

  public void addHeader(String name, String value) {
    delegate.addHeader(name, value);
  }

  public boolean containsHeader(String name) {
    return delegate.containsHeader(name);
  }

  public Header[] getAllHeaders() {
    return delegate.getAllHeaders();
  }

  public Header getFirstHeader(String name) {
    return delegate.getFirstHeader(name);
  }

  public Header[] getHeaders(String name) {
    return delegate.getHeaders(name);
  }

  public Header getLastHeader(String name) {
    return delegate.getLastHeader(name);
  }

  public HttpParams getParams() {
    return delegate.getParams();
  }

  public ProtocolVersion getProtocolVersion() {
    return delegate.getProtocolVersion();
  }

  public HeaderIterator headerIterator() {
    return delegate.headerIterator();
  }

  public HeaderIterator headerIterator(String name) {
    return delegate.headerIterator(name);
  }

  public void removeHeader(Header header) {
    delegate.removeHeader(header);
  }

  public void removeHeaders(String name) {
    delegate.removeHeaders(name);
  }

  public void setHeader(Header header) {
    delegate.setHeader(header);
  }

  public void setHeader(String name, String value) {
    delegate.setHeader(name, value);
  }

  public void setHeaders(Header[] headers) {
    delegate.setHeaders(headers);
  }

  public void setParams(HttpParams params) {
    delegate.setParams(params);
  }

  /**
   * Builds a new entity wrapper on every call and passes this wrapper, so code working through the
   * entity can reach the originating request.
   */
  @Override
  public HttpEntity getEntity() {
    return new ResponseEntityWrapper(this, delegate.getEntity());
  }

  @Override
  public Locale getLocale() {
    return delegate.getLocale();
  }

  @Override
  public StatusLine getStatusLine() {
    return delegate.getStatusLine();
  }

  /**
   * Stores the given entity on the delegate unwrapped, and the next getEntity call wraps it again.
   */
  @Override
  public void setEntity(HttpEntity entity) {
    delegate.setEntity(entity);
  }

  @Override
  public void setLocale(Locale loc) {
    delegate.setLocale(loc);
  }

  @Override
  public void setReasonPhrase(String reason) {
    delegate.setReasonPhrase(reason);
  }

  @Override
  public void setStatusCode(int code) {
    delegate.setStatusCode(code);
  }

  @Override
  public void setStatusLine(StatusLine statusline) {
    delegate.setStatusLine(statusline);
  }

  @Override
  public void setStatusLine(ProtocolVersion ver, int code) {
    delegate.setStatusLine(ver, code);
  }

  @Override
  public void setStatusLine(ProtocolVersion ver, int code, String reason) {
    delegate.setStatusLine(ver, code, reason);
  }

  /**
   * Returns the request given at construction, which may be null.
   */
  public HttpRequestBase getRequest() {
    return request;
  }
}
