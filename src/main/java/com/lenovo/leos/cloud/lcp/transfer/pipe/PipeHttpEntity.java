package com.lenovo.leos.cloud.lcp.transfer.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * An HTTP entity that sends a segment of an InputPipe, with a known content length.
 */
public class PipeHttpEntity extends AbstractHttpEntity {

	private PipeStreamer pipeContent;

	/**
	 * @param inputPipe
	 *            the pipe to read from
	 * @param offset
	 *            the offset to read from in the inputPipe, generally the start of segment in the content.
	 * @param length
	 *            the length of the sub-steam in the inputPipe
	 */
	public PipeHttpEntity(InputPipe inputPipe, long offset, long length) {
		// Asserts run only when enabled. The length is reported as the content length, so it must
		// match the bytes written.
		assert (inputPipe != null);
		assert (offset >= 0);
		assert (length > 0);
		pipeContent = new PipeStreamer(inputPipe, offset, length);
	}

	@Override
	public InputStream getContent() throws IOException {
		return pipeContent.openStream();
	}

	@Override
	public long getContentLength() {
		return pipeContent.getLength();
	}

	@Override
	public boolean isRepeatable() {
		// writeTo may run again: non-random-access pipes replay the first pass from PipeStreamer's
		// cache.
		return pipeContent.isRepeatable();
	}

	@Override
	public boolean isStreaming() {
		// Not streaming, since the content length is known in advance.
		return pipeContent.isStreaming();
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		pipeContent.writeTo(outstream);
	}
}
