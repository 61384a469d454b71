/*
 * Wraps a libsuperuser Interactive su session shared through a static field. Commands are queued
 * with addCommand, and waitForIdle blocks until their callback has run, which makes both execute
 * methods synchronous. The result starts as exit code -1, so a callback that never fires reads as
 * failure. The watchdog timeout is set to Integer.MAX_VALUE so long tar runs are not cut off.
 * isRooted caches SU.available once per process.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.os.Looper;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import eu.chainfire.libsuperuser.Shell.Builder;
import eu.chainfire.libsuperuser.Shell.Interactive;
import eu.chainfire.libsuperuser.Shell.OnCommandResultListener;
import eu.chainfire.libsuperuser.Shell.SU;

import java.util.List;

public  class SuperuserShell extends Shell {

	/**
	 * Static, so every SuperuserShell instance shares one su session.
	 */
	private static Interactive shell;

	private void runInitCommands() {
		shell.addCommand(new String[]{"id", "date", "ls -l /"}, 0, new OnCommandResultListener() {
			@Override
			public void onCommandResult(int commandCode, int exitCode, List<String> output) {
			}
		});
	}

	/**
	 * A new session runs the init commands from its open callback; an existing one runs them
	 * directly.
	 */
	private void initShell() {
		if(shell != null) {
			runInitCommands();
		} else {
			shell = new Builder().useSU()
					.setWantSTDERR(true)
					.setWatchdogTimeout(Integer.MAX_VALUE)
					.setMinimalLogging(true)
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
				// The list variant keeps only the exit code; output is just logged.
				result[0] = new CommandResult(exitCode, null, null);
				LogUtil2.logInfo("commandCode:" + commandCode + ",exitCode:" + exitCode);
				if (output != null && output.size() > 0) {
					LogUtil2.logInfo(output.toString());
				}
			}
		});

		shell.waitForIdle();
		return result[0];
	}
	private static Boolean rooted;
	/**
	 * On the main thread false is cached in the static field, and stays for the rest of the
	 * process.
	 */
	public synchronized boolean isRooted() {
		if (rooted == null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				rooted = false;
			} else {
				rooted = SU.available();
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
				// The single-command variant keeps the output lines in the result.
				result[0] = new CommandResult(exitCode, output);
				LogUtil2.logInfo("commandCode:" + commandCode + ",exitCode:" + exitCode);
				if (output != null && output.size() > 0) {
					LogUtil2.logInfo(output.toString());
				}
			}
		});

		shell.waitForIdle();
		return result[0];
	}

}
