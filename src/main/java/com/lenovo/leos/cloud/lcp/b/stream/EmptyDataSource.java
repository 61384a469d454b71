/*
 * A zero-length data source: every read returns 0 bytes, and the content type is never assigned,
 * so it stays null.
 */
package com.lenovo.leos.cloud.lcp.b.stream;

public class EmptyDataSource<T extends MetaInfo> implements DataSource<T> {

	private T metaInfo;
	private String contentType;

	public EmptyDataSource(T metaInfo) {
		this.metaInfo = metaInfo;
	}

	@Override
	public long getLength() {
		return 0L;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public synchronized int read(byte[] bucket, long offset) {
		return 0;
	}
}
