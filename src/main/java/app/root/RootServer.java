package app.root;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps one su process open and runs scripts in it through a ShellResponseReader. It counts as
 * running once the root test has passed.
 */
final class RootServer extends RootAccessTester {
	private final File cacheDir;
	private final ShellConfig config;
	private Process process;
	private ShellResponseReader reader;
	private boolean running;

	RootServer(String pkgName, File filesDir, File cacheDir, ShellConfig.ShellConfigFactory factory) {
		super(pkgName, filesDir, cacheDir);
		this.cacheDir = cacheDir;
		this.config = factory.createConfig();
		try {
			process = new ProcessBuilder(config.suCommand).redirectErrorStream(true).start();
			testRoot();
		} catch (IOException e) {
			Log.w("sampleroot-svc", factory.getName() + " shell not started: " + e.getLocalizedMessage());
		}
	}

	boolean isRunning() {
		return running;
	}

	@Override
	protected void onTestResult(boolean ok) {
		running = ok;
	}

	@Override
	protected boolean runScript(String testScriptFile) {
		try {
			execute(testScriptFile);
			return true;
		} catch (IOException e) {
			Log.w("sampleroot-svc", "Run script: Error[" + e.getLocalizedMessage() + "]");
			return false;
		}
	}

	/**
	 * Wraps the command in its script and has the shell run that script.
	 */
	void execute(String cmd) throws IOException {
		if (process == null) {
			throw new IOException("no shell");
		}
		if (reader != null) {
			reader.cleanup();
		}
		reader = new ShellResponseReader(cmd, cacheDir);
		OutputStream in = process.getOutputStream();
		in.write(("sh " + reader.getInputPath() + "\n").getBytes("UTF-8"));
		in.flush();
	}

	/**
	 * The next output line of the last command, waiting for it until the timeout; "Finished"
	 * once its end line is read or nothing more comes.
	 */
	String readResponse() {
		String line = nextLine();
		return (line == null || line.endsWith("] Response Finished")) ? "Finished" : line;
	}

	/**
	 * Reads the last command's output up to its end line; it succeeded when that line came.
	 */
	@Override
	protected CommandResponse readScriptResponse() {
		if (reader == null) {
			return null;
		}
		String line;
		boolean finished = false;
		while ((line = nextLine()) != null) {
			if (line.endsWith("] Response Finished")) {
				finished = true;
				break;
			}
		}
		reader.cleanup();
		reader = null;
		final boolean success = finished;
		return new CommandResponse() {
			@Override
			public boolean isSuccess() {
				return success;
			}
		};
	}

	private String nextLine() {
		if (reader == null) {
			return null;
		}
		long deadline = System.currentTimeMillis() + config.timeoutMillis;
		String line;
		while ((line = reader.readLine()) == null && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return line;
	}

	void shutdown() {
		running = false;
		if (reader != null) {
			reader.cleanup();
			reader = null;
		}
		if (process != null) {
			process.destroy();
			process = null;
		}
	}
}
