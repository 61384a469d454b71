/*
 * Serves a file's bytes at any requested offset for uploads. The file handle is opened lazily on
 * the first read, and it is closed when a read ends at the file length or fails. Each successful
 * read records its span in an UnfinishedRanges counter, which feeds onStart/onProgress before a
 * read and onFinish after it. getOdometer can replace that counter with one built from a saved
 * WriteOdometer, and setOdometer saves the odometer for resuming. read is synchronized, so each
 * seek-and-read pair on the shared handle finishes before another thread seeks.
 */
package com.lenovo.leos.cloud.lcp.transfer.pipe;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.transfer.segment.OdometerStore;
import com.lenovo.leos.cloud.lcp.transfer.segment.UnfinishedRanges;
import com.lenovo.leos.cloud.lcp.transfer.segment.WriteOdometer;
import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * An implementation of InputPipe that reads from a file.
 */
public class FileInputPipe implements InputPipe {
	private UnfinishedRanges progressCounter;
	private long length = -1;
	private String contentType;
	private File file;
	private RandomAccessFile randomAccessFile;
	private OdometerStore<Serializable> breakpointSupport;
	private volatile SyncListener progressListener;

	public FileInputPipe(File file, String contentType, OdometerStore<Serializable> breakpointSupport) {
		assert file != null;
		this.file = file;
		this.contentType = contentType;
		length = file.length();
		progressCounter = new UnfinishedRanges(length);
		this.breakpointSupport = breakpointSupport;
	}

	public FileInputPipe(File file, String contentType) {
		this(file, contentType, null);
	}

	public FileInputPipe(File file) {
		this(file, null);
	}

	public void setProgressListener(SyncListener l) {
		progressListener = l;
	}

	private void notifyProgress() {
		if (progressListener != null) {
			try {
				Bundle bundle = new Bundle();
				long progress = progressCounter.getDoneLength();
				// onStart fires when nothing is counted and no file is open, which is the state
				// before the first read opens the file; it fires again if an error closed the file
				// before any bytes were counted.
				if (progress == 0 && randomAccessFile == null) {
					progressListener.onStart(bundle);
				}
				progressListener.onProgress(progress, this.length, bundle);
			} catch (Exception e) {
				Log.w("FileInputPipe", "Unexcepted Exception in the progressListener", e);
			}
		}
	}

	@Override
	public synchronized int read(byte[] buffer, long offsetInPipe, int size) throws IOException {
		notifyProgress();
		int realSize = 0;
		try {
			if (randomAccessFile == null)
				randomAccessFile = new RandomAccessFile(file, "r");
			randomAccessFile.seek(offsetInPipe);
			realSize = randomAccessFile.read(buffer, 0, size);
			if (realSize > 0)
				progressCounter.addSegment(offsetInPipe, realSize);
			// Closing releases the handle after the last chunk; a later read at a lower offset
			// reopens the file because randomAccessFile is then null.
			if (realSize + offsetInPipe == length)
				closeFile();
			return realSize;
		} catch (IOException ioe) {
			closeFile();
			throw ioe;
		} finally {
			// Checked in finally, so completion is reported even when this read throws.
			if (progressCounter.isComplete()) {
				notifyFinished();
			}
		}
	}

	private void closeFile() {
		IoUtil.closeQuietly(randomAccessFile);
		randomAccessFile = null;
	}

	private void notifyFinished() {
				try {
					if (progressListener != null) {
						Bundle bundle = new Bundle();
						progressListener.onFinish(bundle);
					}
				} catch (Exception e) {
					Log.w("FileInputPipe", "Unexcepted Exception in the progressListener", e);
				}
	}

	@Override
	public boolean isRandomAccess() {
		return true;
	}

	@Override
	public long getLength() {
		return length;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	protected void finalize() throws Throwable {
		IoUtil.closeQuietly(randomAccessFile);
		super.finalize();
	}

	@Override
	public WriteOdometer getOdometer() {
		WriteOdometer odo = null;
		if (breakpointSupport != null) {
			// Rebuilding the counter from the loaded odometer makes getDoneLength include ranges
			// sent before a restart, so progress resumes instead of starting from zero.
			odo = (WriteOdometer) this.breakpointSupport.load();
			if (odo != null)
				progressCounter = new UnfinishedRanges(odo);
		}
		return odo;
	}

	@Override
	public void clearBreakpoint() {
		if (breakpointSupport != null)
			breakpointSupport.delete();
	}

	@Override
	public void setOdometer(WriteOdometer odometer) {
		// A null odometer is ignored; otherwise it is persisted so a later getOdometer can resume
		// from it.
		if (odometer != null) {
			if (progressCounter == null)
				progressCounter = new UnfinishedRanges(odometer);
			if (breakpointSupport != null) {
				breakpointSupport.save(odometer);
			}
		}
	}
}
