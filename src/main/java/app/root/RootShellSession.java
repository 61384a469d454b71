package app.root;

import android.content.Context;
import android.util.Log;

import app.shell.util.DebugConfig;
import app.shell.util.PathProvider;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A RootShell backed by a RootServer. The server is assigned only in the constructor. The finished
 * flag is set after each response read and cleared by resetFinished.
 */
final class RootShellSession implements RootShell {
	private static final boolean debugEnabled = DebugConfig.isEnabled();
	
	private final PathProvider paths;
	private Context context = null;
	private RootServer server = null;
	private ShellConfig.ShellConfigFactory creator = null;
	private AtomicBoolean finished = new AtomicBoolean(false);
	
	protected RootShellSession(Context context, ShellConfig.ShellConfigFactory creater) {
		this.context = context;
		
		paths = new PathProvider(context);
		creator = creater;
		server = new RootServer(context.getPackageName(), paths.getFilesDir(), paths.getCacheDir(), creator);
	}
	
	@Override
	public boolean isRunning() {
		return server==null ? false : server.isRunning();
	}
	
	@Override public boolean isAvailable() {
		return true;
	}
	
	@Override public String readResponse() throws IOException {
		// With no server this returns "Finished", as if the session had ended.
		return (server != null) ? server.readResponse() : "Finished";
	}
	
	@Override public void execute(String cmd) throws IOException {
		if(server != null) {
			server.execute(cmd);
		} else Log.w("sampleroot-svc", "Ignored Root command: "+ cmd);
	}

	@Override public void flush() throws IOException {}
	@Override public void close() { if(server != null) server.shutdown(); }
	@Override public Context getContext() { return context; }
	@Override public void resetFinished() { finished.set(false); }
	/**
	 * The session is marked finished whether or not the server returned a response.
	 */
	@Override public void onAfterExec() {
		// Process Response from Root Server
		final CommandResponse rs = server.readScriptResponse();
		if(debugEnabled) {
			if(rs == null) Log.i("sampleroot-svc", "onAfterExec: Ignored Root Server Response");
			else Log.i("sampleroot-svc", "onAfterExec: Root Server Response => "+ rs.isSuccess());
		}
		finished.set(true);
	}
}
