package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.os.Looper;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.Shell.Builder;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.Shell.Interactive;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.Shell.OnCommandResultListener;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.Shell.SU;

import java.util.List;

public  class SuperuserShell extends Shell {

	private static Interactive shell;

	private void runInitCommands() {
		shell.addCommand(new String[]{"id", "date", "ls -l /"}, 0, new OnCommandResultListener() {
			@Override
			public void onCommandResult(int commandCode, int exitCode, List<String> output) {
			}
		});
	}

	private void initShell() {
		if(shell != null) {
			runInitCommands();
		} else {
			shell = new Builder().a()
					.a(true)
					.setWatchdogTimeout(Integer.MAX_VALUE)
					.b(true)
					.open(new OnCommandResultListener() {
						@Override
						public void onCommandResult(int commandCode, int exitCode, List<String> output) {
							runInitCommands();
						}
					});
		}
	}

	@Override
	public CommandResult execute(List<String> commands) {
		final CommandResult[] result = new CommandResult[1];
		result[0] = new CommandResult(-1);
		if(shell == null) {
			initShell();
		}
		shell.addCommand(commands, 0, new OnCommandResultListener() {
			@Override
			public void onCommandResult(int commandCode, int exitCode, List<String> output) {
				result[0] = new CommandResult(exitCode, null, null);
				LogUtil2.logInfo("commandCode:" + commandCode + ",exitCode:" + exitCode);
				if (output != null && output.size() > 0) {
					LogUtil2.logInfo(output.toString());
				}
			}
		});

		shell.c();
		return result[0];
	}
	private static Boolean rooted;
	public synchronized boolean isRooted() {
		if (rooted == null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				rooted = false;
			} else {
				rooted = SU.a();
				LogUtil2.logInfo("Shell.SU is rooted:" + rooted);
			}
		}
		return rooted;
	}
	@Override
	public CommandResult execute(String command) {
		final CommandResult[] result = new CommandResult[1];
		result[0] = new CommandResult(-1);
		if(shell == null) {
			initShell();
		}
		shell.addCommand(new String[]{command}, 0, new OnCommandResultListener() {
			@Override
			public void onCommandResult(int commandCode, int exitCode, List<String> output) {
				result[0] = new CommandResult(exitCode, output);
				LogUtil2.logInfo("commandCode:" + commandCode + ",exitCode:" + exitCode);
				if (output != null && output.size() > 0) {
					LogUtil2.logInfo(output.toString());
				}
			}
		});

		shell.c();
		return result[0];
	}

}
