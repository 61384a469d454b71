/*
 * A multipart body that buffers its input stream into a byte array so it can report an exact
 * length. getContentLength reads the stream and stores both the bytes and their count. writeTo
 * then copies from that buffer, so getContentLength must run before writeTo; otherwise writeTo
 * throws IllegalArgumentException. The charset is reported as UTF-8 in every case.
 */
package com.lenovo.leos.cloud.lcp.http;

import android.util.Log;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.InputStreamBody;

import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteInputStreamBody extends InputStreamBody {
    private InputStream inputStream = null;
    private byte[] bytes = null;
    private long length = -1;

    public ByteInputStreamBody(InputStream in, String mimeType) {
        super(in, ContentType.create(mimeType));
        this.inputStream = in;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The checks run in order: a null output is rejected first, then a buffer that
        // getContentLength has not filled.
        if (null == out) {
            throw new IllegalArgumentException("output stream can't be null");
        } else if (null == this.bytes) {
            throw new IllegalArgumentException("input stream can't be null");

        } else {
            InputStream is = new ByteArrayInputStream(this.bytes);
            try {
                IoUtil.copy(is, out);
            } finally {
                is.close();
            }
        }
    }

    @Override
    public String getCharset() {
        return "UTF-8";
    }

    // Reads the whole stream once so the length is known before writing
    @Override
    public long getContentLength() {
        // Only a positive length is kept as a shortcut. A length of 0 from an empty stream sends
        // the next call back to reading the stream.
        if (this.length > 0) {
            return this.length;
        }
        try {
            this.bytes = IoUtil.readBytes(this.inputStream);
        } catch (Exception e) {
            Log.w("ByteInputStreamBody", e);
        }
        // If reading threw, bytes stays null, and the length comes from the superclass instead of
        // the buffer.
        length = (null == this.bytes) ? super.getContentLength()
                : this.bytes.length;
        return this.length;
    }
}
