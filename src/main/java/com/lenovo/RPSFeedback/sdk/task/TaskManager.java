package com.lenovo.RPSFeedback.sdk.task;

import android.content.Context;

import com.lenovo.RPSFeedback.sdk.callbacklistener.OnSendMessageListener;
import com.lenovo.RPSFeedback.sdk.model.local.HardEnvironment;
import com.lenovo.RPSFeedback.sdk.model.local.LocalCfgMgr;
import com.lenovo.RPSFeedback.sdk.model.local.ServerConfig;
import com.lenovo.RPSFeedback.sdk.model.local.SoftEnvironment;

/**
 * Holds the SDK's state (configuration, device and app description, the send listener) and runs
 * the tasks. init(Context) comes first.
 */
public final class TaskManager {
	private static LocalCfgMgr sLocalCfgMgr;
	private static HardEnvironment sHardEnvironment;
	private static SoftEnvironment sSoftEnvironment;
	private static final ServerConfig sServerConfig = new ServerConfig();
	private static OnSendMessageListener sSendMessageListener;

	public static synchronized void init(Context context) {
		if (sLocalCfgMgr == null) {
			Context app = context.getApplicationContext();
			sLocalCfgMgr = new LocalCfgMgr(app);
			sHardEnvironment = new HardEnvironment(app);
			sSoftEnvironment = new SoftEnvironment(app);
		}
	}

	public static void execute(AbstractHttpRequestTask task) {
		new Thread(task, task.getClass().getSimpleName()).start();
	}

	public static LocalCfgMgr getLocalCfgMgr() {
		return sLocalCfgMgr;
	}

	public static HardEnvironment getHardEnvironment() {
		return sHardEnvironment;
	}

	public static SoftEnvironment getSoftEnvironment() {
		return sSoftEnvironment;
	}

	public static ServerConfig getServerConfig() {
		return sServerConfig;
	}

	public static OnSendMessageListener getSendMessageListener() {
		return sSendMessageListener;
	}

	public static void setSendMessageListener(OnSendMessageListener listener) {
		sSendMessageListener = listener;
	}
}
