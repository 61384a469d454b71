package app.root;

import android.content.Context;
import android.util.Log;

import app.shell.util.DebugConfig;

/**
 * Root工厂
 */
public final class RootShellFactory {
	private static final boolean debugEnabled = DebugConfig.isEnabled();
	
	/**
	 * Returns null when the server is not running right after construction. The session is closed
	 * before it is dropped.
	 */
	public static RootShell create(Context ctx) {
		RootShell root = new RootShellSession(ctx, new ShellConfig.ShellConfigFactory() {
			@Override public ShellConfig createConfig() {
				return ShellConfigs.defaultConfig();
			}

			@Override public String getName() {
				return "Lns";
			}
		});
		
		if(!root.isRunning()) {
			root.close();
			root = null;
		}
		
		if(debugEnabled) {
			Log.d("sampleroot-svc", "["+ Thread.currentThread().getId() +"] Prepare "
					+(root!=null ? "Successed" : "Failed"));
		}
		return root;
	}
	
}
