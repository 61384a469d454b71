/*
 * Carries the target URL and form parameters for one WebServiceTask request, read in its
 * background step.
 */
package com.lenovo.webservice;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
	String url;
	List<BasicNameValuePair> params;

	public List<BasicNameValuePair> getParams() {
		return params;
	}

	public void setParams(List<BasicNameValuePair> params) {
		this.params = params;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
