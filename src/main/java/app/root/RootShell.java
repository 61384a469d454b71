package app.root;

import android.content.Context;

import java.io.IOException;

/**
 * A session with a root shell: commands are script paths whose output is read back line by line.
 */
public interface RootShell {
	boolean isRunning();

	boolean isAvailable();

	String readResponse() throws IOException;

	void execute(String cmd) throws IOException;

	void flush() throws IOException;

	void close();

	Context getContext();

	void resetFinished();

	void onAfterExec();
}
