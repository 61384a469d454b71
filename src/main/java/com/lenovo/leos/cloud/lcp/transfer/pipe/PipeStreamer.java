/*
 * Copies a fixed window of an InputPipe to an OutputStream in chunks of at most 4096 bytes. For a
 * pipe without random access, readAndCache stores the chunks read in order into a window-sized
 * array. A later writeTo then replays those bytes from the cache and reads the pipe only where the
 * cache ends. Random-access pipes are simply read again, and openStream bypasses the cache
 * entirely.
 */
package com.lenovo.leos.cloud.lcp.transfer.pipe;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a segment of an InputPipe to a stream. For pipes without random access the data read the
 * first time is cached, so the segment can be written again.
 */
class PipeStreamer {
	private final long startOffset;
	private final long length;

	private InputPipe inputPipe = null;
	/**
	 * Cleared after the first writeTo ends, even one that stopped early; from then on cached bytes
	 * are replayed where they exist.
	 */
	private boolean firstRead = true;
	private byte[] cache = null;
	private int cacheLength = 0;
	private boolean randomAccess;

	public PipeStreamer(InputPipe inputPipe, long offset, long length) {
		super();
		assert (inputPipe != null);
		assert (offset >= 0);
		assert (length > 0);
		this.inputPipe = inputPipe;
		this.startOffset = offset;
		this.length = length;
		this.randomAccess = inputPipe.isRandomAccess();
	}

	public void writeTo(OutputStream outstream) throws IOException {
		byte[] buffer = new byte[4096];
		long currentOffset = startOffset;
		int sizeToRead = computeChunkSize(currentOffset);
		while (sizeToRead > 0) {
			int size = readChunk(buffer, currentOffset, sizeToRead); // try to read from cache or wrapped stream.
			if (size != sizeToRead) {
				Log.w("InputPipeWriteToSupport", "WARNING: Not excepted data to read from pipeline, there must be some problem.");
			}
			if (size > 0) {
				outstream.write(buffer, 0, size);
				currentOffset += size;
			} else {
				// A zero or negative read ends the copy without an error, leaving the rest of the
				// window unwritten.
				break;
			}
			sizeToRead = computeChunkSize(currentOffset);
		}
		firstRead = false;
	}

	private int readChunk(byte[] buffer, long currentOffset, int sizeToRead) throws IOException {
		int pointerInCache = (int) (currentOffset - startOffset);
		int result;
		if (firstRead || randomAccess ||
				cacheLength == pointerInCache) {
			result = readAndCache(buffer, currentOffset, sizeToRead);
		} else if (cacheLength > pointerInCache) {
			// try to read from cache if there is.
			result = readFromCache(buffer, currentOffset, sizeToRead);
		} else {
			// A position past the cached end can't be served, since the bytes in between were
			// never stored.
			throw new IOException("Read data failed! parameter currentOffset should be wrong!");
		}
		return result;
	}

	private int readAndCache(byte[] buffer, long currentOffset, int sizeToRead) throws IOException {
		int size = (int) inputPipe.read(buffer, currentOffset, sizeToRead);
		if (!randomAccess) {
			// cache it.
			int pointerInCache = (int) (currentOffset - startOffset);
			// Only chunks that continue the cache exactly are stored, so the cache never has gaps.
			if (pointerInCache == cacheLength) {
				if (cache == null) {
					// Sized to the whole window, so length must fit in an int.
					cache = new byte[(int) length];
				}
				System.arraycopy(buffer, 0, cache, pointerInCache, size);
				cacheLength += size;
			}
		}
		return size;
	}

	private int readFromCache(byte[] buffer, long currentOffset, int sizeToRead) {
		int pointerInCache;
		pointerInCache = (int) (currentOffset - startOffset);
		int size = cacheLength - pointerInCache;
		if (size > sizeToRead)
			size = sizeToRead;
		if (size > 0) {
			System.arraycopy(cache, pointerInCache, buffer, 0, size);
		}
		return size;
	}

	private int computeChunkSize(long currentOffset) {
		int sizeToRead = (int) (length - currentOffset + startOffset);
		if (sizeToRead > 4096)
			sizeToRead = 4096;
		return sizeToRead;
	}

	public long getLength() {
		return length;
	}

	public InputStream openStream() throws IOException {
		return new PipeInputStream(inputPipe, startOffset, length);
	}

	public boolean isRepeatable() {
		return true;
	}

	public boolean isStreaming() {
		return false;
	}
}
