/*
 * Runs one worker of a segmented upload. It repeatedly takes a part from the WriteOdometer, sends
 * that byte range of the InputPipe as an HTTP PUT body, and marks the part complete. After each
 * part it saves the odometer for resuming, until the odometer reports complete. When nextPart
 * returns null before completion, the task sleeps a second and checks again. The thread id is
 * registered with HttpRequestMachine so that cancel can disable the thread's requests; cancel also
 * sets a flag checked before each part and cancels the Future given to setFuture.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.http.CurrentUriHolder;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.http.exception.ClientErrorException;
import com.lenovo.leos.cloud.lcp.transfer.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.transfer.pipe.PipeHttpEntity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class UploadTask implements TransferTask {

	private WriteOdometer odometer;
	private TaskAssistant assistant;
	private InputPipe inputPipe;
	private volatile boolean cancelled = false;
	private Long threadId;
	private String result;
	private Future<String> future;

	@Override
	public String call() throws Exception {
		return doUpload();
	}

	public void setFuture(Future<String> future) {
		this.future = future;
	}

	public Long getThreadId() {
		return threadId;
	}

	public UploadTask(TaskAssistant taskAssistant, WriteOdometer uploadOdometer, InputPipe inputPipe) {
		assistant = taskAssistant;
		odometer = uploadOdometer;
		this.inputPipe = inputPipe;
	}

	public String doUpload() throws Exception {
		try {
			Thread currentThread = Thread.currentThread();
			threadId = currentThread.getId();
			HttpRequestMachine.enableThread(threadId);
			// The interrupt flag and cancelled are checked before each part, so cancellation takes
			// effect between parts, while a part in flight is reached through disableThread.
			while (!odometer.isComplete()) {
				if (currentThread.isInterrupted() || cancelled)
					throw new InterruptedException("User cancelled");
				long[] odo = odometer.nextPart();
				if (odo != null) {
					uploadSegment(odo);
				} else
					Thread.sleep(1000);
			}
			if (odometer.isComplete())
				inputPipe.clearBreakpoint();
		} finally {
			// Set in finally, so getResult gives the URI known when the task ended, even after an
			// exception, or an empty string when there is none.
			result = CurrentUriHolder.getCurrentUri()==null? "":CurrentUriHolder.getCurrentUri().toString();
		}
		return result;
	}

	private void uploadSegment(long[] odo) throws Exception {
		long offset = odo[0];
		long segmentLength = odo[1];
		try {
			Log.d("UploadOdometer.acquire", "START-" + odometer.partNumberOf(offset) + "-" + offset + "-" + (offset + segmentLength));
			sendSegment(inputPipe, offset, segmentLength);
			odometer.completeSegment(offset);
			Log.d("UploadOdometer.acquire", "FINISH-" + odometer.partNumberOf(offset) + "-" + offset + "-" + (offset + segmentLength));
			// Saved only after the server accepted the part, so a resumed upload does not skip a
			// part that wasn't sent.
			inputPipe.setOdometer(odometer);
		} catch (Exception e) {
			if (isPipeError(e)) {
				// A ClientErrorException drops the saved breakpoint, so the next attempt starts
				// over instead of resuming.
				inputPipe.clearBreakpoint();
			}
			LogUtil2.logWarning(e);
			Log.d("WriteTask", "sendOneSegement exception", e);
			throw e;
		} finally {
			// Runs whether the send succeeded or threw, so the part taken by nextPart is released
			// in both cases.
			odometer.releasePart(offset);
		}
	}

	private boolean isPipeError(Exception e) {
		return e instanceof ClientErrorException;
	}

	private void sendSegment(InputPipe inputPipe, long offset, long segmentLength) throws IOException {
		HttpRequestMachine httpMatchine = new HttpRequestMachine();
		UriRoller writeURIRoller = assistant.getUriRoller();
		HttpRequestMachine.RequestInterceptor intercepter = assistant.createRequest(offset, segmentLength);
		httpMatchine.setInterceptor(intercepter);
		String response = httpMatchine.putEntityText(writeURIRoller, new PipeHttpEntity(inputPipe, offset, segmentLength));
		httpMatchine.setInterceptor((HttpRequestMachine.RequestInterceptor) null);
		LogUtil2.logTagged("WriteTask", "upload resp:" + response);
		assistant.write(response);
	}

	@Override
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (getThreadId() != null)
			HttpRequestMachine.disableThread(getThreadId());
		// future must have been set through setFuture before cancel, isDone or await is called.
		future.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isDone() {
		return future.isDone();
	}

	@Override
	public String await() throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public String getResult(){
		return result;
	}

}
