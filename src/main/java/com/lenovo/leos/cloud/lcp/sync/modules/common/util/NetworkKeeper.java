/*
 * Tells callers when connectivity changes or the server becomes reachable. Observers added with
 * startListen share one static Observable. A connectivity broadcast receiver is registered for the
 * first observer and unregistered after the last, and it notifies only when the active network's
 * state string changes. startActiveListen runs a background thread that checks the server every
 * minute and notifies the same observers once it answers. waitForNetwork starts that check, then
 * blocks until notifyWaiters is called after the wait began.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import java.util.Observable;
import java.util.Observer;

public class NetworkKeeper {

	private NetworkKeeper() {
	}

	private Object lock = new Object();
	private long notifyGeneration = 0;
	/**
	 * Starts empty, so the first broadcast always differs from it and notifies.
	 */
	private String lastConnectState = "";
	private static NetworkKeeper instance = null;
	/**
	 * hasChanged always returns true, so notifyObservers reaches observers without a setChanged
	 * call, which a plain Observable requires.
	 */
	private static Observable observers = new Observable() {
		public boolean hasChanged() {
			return true;
		}
	};

	private Thread activeListenThread;

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String curConnectState = currentConnectState(context);
			LogUtil2.logDebug("Alex", "net onReceive:" + lastConnectState + "/"
					+ curConnectState);
			if (!lastConnectState.equals(curConnectState)) {
				lastConnectState = curConnectState;
				observers.notifyObservers();
			}
		}
	};

	private String currentConnectState(Context context) {
		boolean is_con;
		int type;
		int subtype;

		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo net = conMan.getActiveNetworkInfo();
			if (net != null) {
				is_con = net.getState() == NetworkInfo.State.CONNECTED;
				type = net.getType();
				subtype = net.getSubtype();
				// Joins the connected flag, type and subtype, as in true_1_0, so a change in any
				// of the three counts as a new state.
				return is_con + "_" + type + "_" + subtype;
			}
		}
		return "networknotfound";
	}

	public static NetworkKeeper getInstance() {
		if (instance == null) {
			instance = new NetworkKeeper();
		}
		return instance;
	}

	public synchronized void startListen(Observer observer) {
		LogUtil2.logDebug("TaskNetworkKeeper", "startListen");
		if (observers.countObservers() == 0) {
			ContextUtil.getContext().registerReceiver(connectivityReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		observers.addObserver(observer);
	}

	public synchronized void stopListen(Observer observer) {
		LogUtil2.logDebug("TaskNetworkKeeper", "stopListen");
		observers.deleteObserver(observer);
		if (observers.countObservers() == 0) {
			try {
				ContextUtil.getContext().unregisterReceiver(
						connectivityReceiver);
			} catch (IllegalArgumentException e) {
				// unregisterReceiver IllegalArgumentException
				LogUtil2.logWarning(e);
			}
		}
	}

	public synchronized void startActiveListen() {
		LogUtil2.logDebug("TaskNetworkKeeper", "try start active listen");
		// A thread that has returned after a successful check is no longer alive, so a later call
		// starts a new one.
		if (activeListenThread == null || !activeListenThread.isAlive()) {
			activeListenThread = new Thread(new Runnable() {
				public void run() {
					while (true) {
						LogUtil2.logDebug("TaskNetworkKeeper",
								"try to check isServerReachable");
						if (NetworkChecker.isServerReachable() == true) {
							observers.notifyObservers();
							break;
						} else {
							try {
								// Waits a minute between checks; an interrupt is printed and
								// polling carries on.
								Thread.sleep(60000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			activeListenThread.start();
			LogUtil2.logDebug("TaskNetworkKeeper", "start active listen success");
		} else {
			LogUtil2.logDebug("TaskNetworkKeeper",
					"start active listen failed,is listenning");
		}
	}

	public void waitForNetwork() {
		long generation;
		synchronized (lock) {
			generation = notifyGeneration;
		}
		NetworkKeeper.getInstance().startActiveListen();
		synchronized (lock) {
			try {
				// Comparing against the generation read before waiting means a notifyWaiters call
				// that lands before wait() is not lost, and spurious wakeups loop back to wait
				// again.
				while (notifyGeneration == generation) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void notifyWaiters() {
		synchronized (lock) {
			notifyGeneration++;
			lock.notifyAll();
		}
	}
	
}
