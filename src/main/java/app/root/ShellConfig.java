package app.root;

/**
 * How the root shell is started: the su command and how long a script may take.
 */
public class ShellConfig {
	public interface ShellConfigFactory {
		ShellConfig createConfig();

		String getName();
	}

	final String suCommand;
	final long timeoutMillis;

	public ShellConfig(String suCommand, long timeoutMillis) {
		this.suCommand = suCommand;
		this.timeoutMillis = timeoutMillis;
	}
}
