package app.shell.util;

import android.content.Context;

import java.io.File;

/**
 * The package's own files and cache folders, where the root scripts and their output live.
 */
public class PathProvider {
	private final Context context;

	public PathProvider(Context context) {
		this.context = context;
	}

	public File getFilesDir() {
		return context.getFilesDir();
	}

	public File getCacheDir() {
		return context.getCacheDir();
	}
}
