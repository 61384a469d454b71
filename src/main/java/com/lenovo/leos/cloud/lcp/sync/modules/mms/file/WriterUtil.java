package com.lenovo.leos.cloud.lcp.sync.modules.mms.file;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public final class WriterUtil {

    private WriterUtil() {
    }

    /**
     * A UTF-8 writer over the stream.
     */
    public static Writer createWriter(OutputStream out) {
        return new OutputStreamWriter(out, Charset.forName("UTF-8"));
    }
}
