/*
 * Animates a 0–100 progress value on a background thread so the listener sees smooth movement
 * toward the latest target set through setProgress. On each tick, adjustProgress either advances
 * currentProgress toward maxProgress in planned steps or, once caught up, keeps creeping by 1 with
 * ever longer pauses. run caps that creep at 98 until the target reaches that level. setProgress
 * wakes the thread through progressLock, and the thread's exit signals finishLock, which
 * waitForCompletion waits on.
 */
package com.lenovo.leos.cloud.lcp.util;

public class ProgressController {
	private int maxProgress = 0;
	private int currentProgress = 0;
	private int lastGap = 0;
	private int waitInterval = 1000;
	private volatile int sleepInterval = waitInterval;
	private int stepCounter = 0;
	private int stepSize = 0;
	private Object progressLock = new Object();
	private Object finishLock = new Object();
	private ProgressListener2 listener;
	private ProgressThread progressThread;

	public static interface ProgressListener2 {
		void onProgress(int progress, int by);
	}

	public ProgressController(ProgressListener2 listener) {
		this.listener = listener;
	}

	public synchronized void start() {
		progressThread = new ProgressThread();
		progressThread.start();
	}

	/**
	 * Sets the target to 100 and waits at most three 500 ms rounds for the thread to get there; an
	 * interrupt ends the wait early.
	 */
	public void waitForCompletion() {
		setProgress(100);
		synchronized (finishLock) {
			int count = 3;
			while (count-- > 0) {
				try {
					if (currentProgress < 100) {
						finishLock.wait(500);
					} else
						return;
				} catch (InterruptedException e) {
					return;
				}
			}

		}
	}

	/**
	 * Must follow start(), since progressThread is null before it and after an earlier stop. On
	 * its way out, the thread still reports 100 to the listener.
	 */
	public synchronized void stop() {
		progressThread.cancel();
		progressThread = null;
	}

	private synchronized void adjustProgress() {
		if (maxProgress > currentProgress) {
			// When the current batch is used up, plans a new one. A gap of 50 gives sleepInterval
			// 100 ms and steps of 50/(1000/101+1)=5, so ten ticks cover it. A gap of 4 gives 250
			// ms ticks of 4/(3+1)=1.
			if (stepCounter <= sleepInterval - 1) {
				stepCounter = 1000;
				stepSize = maxProgress - currentProgress;
				if (stepSize < 10)
					sleepInterval = 1000 / stepSize;
				else
					sleepInterval = 100;
			}
			if (stepCounter > sleepInterval - 1) {
				currentProgress += stepSize
						/ (1000 / (sleepInterval + 1) + 1);
			} else {
				currentProgress += 1;
			}
			stepCounter -= sleepInterval;
		} else if (currentProgress >= maxProgress) {
			// Once caught up, progress still advances by 1 and slows as the overshoot grows. For
			// example, max 20 and current 21 give s=1 and sleepInterval 1000*1.3=1300 ms. Past 30,
			// the base wait also grows by a factor of 1.1 every 5 points.
			currentProgress += 1;
			int gap = currentProgress - maxProgress;
			if (currentProgress > 30) {
				waitInterval = (int) (1000 * Math.pow(1.1f,
						(int) ((currentProgress - 30) / 5.0)));
			}

			int s = gap / 5 + 1;
			if (s != lastGap) {
				lastGap = s;
				sleepInterval = (int) (waitInterval * Math.pow(1.3f, s));
			}
		}
	}

	/**
	 * The target only rises, so lower values are ignored. The thread is woken only when the new
	 * target is ahead of the shown value.
	 */
	public synchronized void setProgress(int progress) {
		if (progress > maxProgress) {
			maxProgress = progress;
			if (maxProgress > currentProgress) {
				synchronized (progressLock) {
					progressLock.notify();
				}
			}
		}
	}

	class ProgressThread extends Thread {
		volatile boolean paused = false;
		boolean running = true;

		@Override
		public void run() {
			while (running) {
				if (!paused) {
					adjustProgress();
					// Snaps to the target once both it and the shown value are at least 98, so 100
					// is shown only when the target is 100. A creep past the target is held at 98.
					if (maxProgress >= currentProgress && currentProgress >= 98) {
						currentProgress = maxProgress;
					} else if (currentProgress > maxProgress
							&& currentProgress > 98) {
						currentProgress = currentProgress > 98 ? 98
								: currentProgress;
					}
					notifyListener();
					if (currentProgress >= 100) {
						break;
					}
				}
				synchronized (progressLock) {
					try {
						progressLock.wait(sleepInterval);
					} catch (InterruptedException e) {
					}
				}
			}
			// Reached both by the break at 100 and by cancel, so the listener always ends with 100
			// and waiters on finishLock are released.
			currentProgress = 100;
			notifyListener();
			synchronized (finishLock) {
				finishLock.notify();
			}
		}

		public synchronized void cancel() {
			running = false;

			synchronized (progressLock) {
				progressLock.notify();
			}
		}
	};

	private void notifyListener() {
		if (listener != null)
			listener.onProgress(currentProgress, 100);
	}

}
