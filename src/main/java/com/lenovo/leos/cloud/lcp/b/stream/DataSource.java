/*
 * Abstracts a readable byte source with a known length and content type, read in chunks at
 * absolute offsets.
 */
package com.lenovo.leos.cloud.lcp.b.stream;

import com.lenovo.leos.cloud.lcp.file.entity.Entity;

import java.io.IOException;

public interface DataSource<T extends MetaInfo> extends Entity {
    public long getLength();
    public String getContentType();
    public int read(byte[] bucket, long offset) throws IOException;
}
