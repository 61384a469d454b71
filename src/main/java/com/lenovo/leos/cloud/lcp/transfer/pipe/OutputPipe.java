/*
 * Takes downloaded bytes at given offsets into a target, tracks the parts through a ReadOdometer,
 * and completes the download.
 */
package com.lenovo.leos.cloud.lcp.transfer.pipe;

import com.lenovo.leos.cloud.lcp.transfer.segment.ReadOdometer;

import java.io.IOException;

public interface OutputPipe<Target> {

	Target getTarget();

	void write(byte[] buffer, long offsetInPipe, int size) throws IOException;
	
	void flush();

	ReadOdometer initSegments(int threadCount);

	boolean finishDownload();
}
