/*
 * Base class for JSON bodies. toBytes encodes the subclass's toString as UTF-8 and falls back to
 * the platform default charset.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public abstract class JsonPayload {

	public byte[] toBytes(){
		String val = toString();
		byte[] bytes;
		try {
			bytes = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			try {
				bytes = val.getBytes(Charset.defaultCharset().name());
			} catch (UnsupportedEncodingException e1) {
				throw new IllegalStateException(e1);
			}
		}
		return bytes;
	}
}
