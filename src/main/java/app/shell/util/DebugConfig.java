package app.shell.util;

import android.util.Log;

/**
 * Turns on the verbose logs of the root shell helper when the "sampleroot-svc" tag is loggable at
 * DEBUG.
 */
public final class DebugConfig {
	public static boolean isEnabled() {
		return Log.isLoggable("sampleroot-svc", Log.DEBUG);
	}
}
