package com.lenovo.leos.cloud.lcp.api.http;

import com.lenovo.leos.cloud.lcp.util.IoUtil;

import org.apache.http.entity.mime.content.ByteArrayBody;

import java.io.IOException;
import java.io.InputStream;

/**
 * One photo of a multipart upload: the whole stream, read (and closed) at once so that its length
 * is known, sent under the given name as its file name.
 */
public class PhotoPart extends ByteArrayBody {

    public PhotoPart(InputStream in, String name) throws IOException {
        super(IoUtil.readBytes(in), name);
    }
}
