package com.lenovo.leos.cloud.lcp.transfer.pipe;

import com.lenovo.leos.cloud.lcp.transfer.segment.WriteOdometer;

import java.io.IOException;

/**
 * A source of content of known length that can be read in parts, used by PipeHttpEntity.
 */
public interface InputPipe {
	
	/**
	 * Reads part of the content into the buffer.
	 * 
	 * @param buffer
	 *            The data buffer to fill
	 * @param offsetInPipe
	 *            The offset, in the whole content stream, not this pipe.
	 * @param size
	 *            The expected amount of data to read.
	 * @return The real amount of data read.
	 * @throws IOException
	 */
	int read(byte[] buffer, long offsetInPipe, int size) throws IOException;

	/**
	 * False makes PipeStreamer cache the first pass so that a segment can be written again.
	 */
	boolean isRandomAccess();

	long getLength();

	String getContentType();

	/**
	 * Records upload progress so that getOdometer can return it for a resume.
	 */
	void setOdometer(WriteOdometer odometer);

	/** Returns the saved odometer for resuming, or null. */
	WriteOdometer getOdometer();

	/**
	 * Discards saved progress, so the next upload cannot resume.
	 */
	void clearBreakpoint();
}
