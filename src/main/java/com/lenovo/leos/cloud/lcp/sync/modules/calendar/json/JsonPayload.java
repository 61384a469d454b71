/*
 * Base for the request and response wrappers: each subclass supplies its JSON value through
 * buildJson, and toString or toUtf8Bytes serialize it, giving an empty string when that value is
 * null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import java.io.UnsupportedEncodingException;

public abstract class JsonPayload {
	@Override
	public String toString() {
		return (buildJson() == null) ? "" : buildJson().toString();
	}

	public byte[] toUtf8Bytes() {
		String val = toString();
		byte[] bytes = null;
		try {
			bytes = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = val.getBytes();
		}
		return bytes;
	}

	protected abstract Object buildJson();
}
