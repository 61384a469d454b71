package app.shell.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the scripts that the root shell runs.
 */
public final class ShellCommands {
	public static void writeFile(String path, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Sets read and execute permission; ownerOnly false gives them to everybody, so that a shell
	 * of another user (root) can run the file.
	 */
	public static void setPermissions(File file, boolean readable, boolean executable, boolean ownerOnly) {
		file.setReadable(readable, ownerOnly);
		file.setExecutable(executable, ownerOnly);
	}
}
