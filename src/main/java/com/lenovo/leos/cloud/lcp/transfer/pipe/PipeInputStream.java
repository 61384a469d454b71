/*
 * Exposes a window of an InputPipe, from a start offset for a given length, as an InputStream.
 * Each read is forwarded to the pipe at the current absolute offset, and -1 is returned once the
 * window is used up.
 */
package com.lenovo.leos.cloud.lcp.transfer.pipe;

import java.io.IOException;
import java.io.InputStream;

public class PipeInputStream extends InputStream {
	private InputPipe pipeline;
	private final long startOffset;
	private final long length;
	private long currentOffset;

	public PipeInputStream(InputPipe pipeline, long offset, long length) {
		super();
		this.pipeline = pipeline;
		this.startOffset = offset;
		this.length = length;
		currentOffset = offset;
	}

	@Override
	public int read() throws IOException {
		int result;
		int sizeToRead = computeReadSize(1);
		if (sizeToRead > 0) {
			byte[] buffer = new byte[1];
			long size = pipeline.read(buffer, currentOffset, sizeToRead);
			if (size != 1)
				throw new IOException("Pipline should have data, but can't read more!");
			currentOffset += size;
			result = buffer[0] & 0xFF;
		} else {
			result = -1;
		}
		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int result = -1;
		int sizeToRead = computeReadSize(buffer.length);
		if (sizeToRead > 0) {
			result = (int) pipeline.read(buffer, currentOffset, sizeToRead);
			if (result > 0) {
				currentOffset += result;
			}
		}
		return result;
	}

	private int computeReadSize(int bufferSize) {
		// Bytes left in the window, capped at the caller's buffer; e.g. start 100, length 50 and
		// current 130 give 20, so a 4096-byte buffer reads only 20.
		int sizeToRead = (int) (length - currentOffset + startOffset);
		if (sizeToRead > bufferSize)
			sizeToRead = bufferSize;
		return sizeToRead;
	}

}
