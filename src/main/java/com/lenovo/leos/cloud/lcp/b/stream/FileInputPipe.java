/*
 * Adapts a DataSource into a random-access InputPipe, recording which byte ranges have been read
 * in an UnfinishedRanges tracker and reporting progress to an optional listener. Breakpoint state
 * is saved, loaded and deleted through the optional OdometerStore so a transfer can resume, and
 * the stored breakpoint is removed once the done length reaches the total size.
 */
package com.lenovo.leos.cloud.lcp.b.stream;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.transfer.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.OdometerStore;
import com.lenovo.leos.cloud.lcp.transfer.segment.UnfinishedRanges;
import com.lenovo.leos.cloud.lcp.transfer.segment.WriteOdometer;

import java.io.IOException;
import java.io.Serializable;

public class FileInputPipe implements InputPipe{
	private DataSource<? extends MetaInfo> dataSource;
	private SyncListener listener;
	private UnfinishedRanges odometer;
	private OdometerStore<Serializable> breakpointSupport;
	/**
	 * Read from the source once in the constructor, so later changes in length are not seen.
	 */
	private long totalSize = -1;

	public FileInputPipe(DataSource<? extends MetaInfo> entity, OdometerStore<Serializable> breakpointSupport){
		assert entity != null;
		this.dataSource = entity;
		this.totalSize = entity.getLength();
		this.odometer = new UnfinishedRanges(totalSize);
		this.breakpointSupport = breakpointSupport;
	}

	public void setListener(SyncListener progressListener){
		this.listener = progressListener;
	}

	private void notifyProgress(long currentOffset, int size){
		if(listener != null){
			try{
				Bundle bundle = new Bundle();
				listener.onProgress(odometer.getDoneLength(), totalSize, bundle);
				if(odometer.getDoneLength() == totalSize){
					clearBreakpoint();
				}
			}catch(Exception e){
				//ignore
				Log.w("FileInputPipe", "Unexcepted Exception in the progressListener", e);
			}
		}
	}

	@Override
	public synchronized int read(byte[] buffer, long offsetInPipe, int size) throws IOException {
		// The source fills the buffer from index 0 up to buffer.length; the size argument is not
		// passed on.
		int realSize = this.dataSource.read(buffer, offsetInPipe);
		// Only positive reads are recorded, so an end-of-stream -1 or an empty read adds no range
		// but still triggers a progress report.
		if(realSize > 0){
			this.odometer.addSegment(offsetInPipe, realSize);
		}
		
		notifyProgress(offsetInPipe, realSize);
		return realSize;
	}

	@Override
	public boolean isRandomAccess() {
		return true;
	}

	@Override
	public long getLength() {
		return totalSize;
	}

	@Override
	public String getContentType() {
		return dataSource.getContentType();
	}

	@Override
	public WriteOdometer getOdometer() {
		WriteOdometer odo = null;
		// A loaded odometer replaces the in-memory tracker, discarding ranges recorded before this
		// call; null is returned when there is no store or no saved state.
		if(breakpointSupport != null){
			odo = (WriteOdometer) breakpointSupport.load();
			if(odo != null){
				odometer = new UnfinishedRanges(odo);
			}
		}
		return odo;
	}

	@Override
	public void clearBreakpoint() {
		if(breakpointSupport != null){
			this.breakpointSupport.delete();
		}
	}

	@Override
	public void setOdometer(WriteOdometer odometer) {
		if(this.odometer == null){
			this.odometer = new UnfinishedRanges(odometer);
		}
		if(breakpointSupport != null){
			// Persisting casts the odometer to Serializable, so an implementation that is not
			// serializable fails here with a ClassCastException.
			this.breakpointSupport.save((Serializable) odometer);
		}
	}

}
