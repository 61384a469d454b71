package app.root;

/**
 * The default shell: the device's su, or the command that the "app.root.su" setting names.
 */
public final class ShellConfigs {
	public static ShellConfig defaultConfig() {
		return new ShellConfig(System.getProperty("app.root.su", "su"), 10000);
	}
}
