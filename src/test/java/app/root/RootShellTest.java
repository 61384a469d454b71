package app.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootShellTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void clearSetting() {
		System.clearProperty("app.root.su");
	}

	@Test
	public void shellWithoutRootIsRefusedAndLeavesNoFiles() {
		System.setProperty("app.root.su", new File("stubs/bin/su").getAbsolutePath());
		assertNull(RootShellFactory.create(context));
		// the script ran (it was deleted) but the marker file is not root's, so it is removed
		assertFalse(new File(context.getFilesDir(), "testa.sh").exists());
		assertFalse(new File(context.getCacheDir(), "testr").exists());
		assertEquals(0, context.getFilesDir().list().length);

		System.setProperty("app.root.su", "/nonexistent/su");
		assertNull(RootShellFactory.create(context));
	}

	@Test
	public void scriptOutputIsFramedAndReadBack() throws Exception {
		System.setProperty("app.root.su", new File("stubs/bin/su").getAbsolutePath());
		RootServer server = new RootServer(context.getPackageName(), context.getFilesDir(), context.getCacheDir(),
				new ShellConfig.ShellConfigFactory() {
					@Override public ShellConfig createConfig() {
						return ShellConfigs.defaultConfig();
					}

					@Override public String getName() {
						return "test";
					}
				});
		File script = new File(context.getFilesDir(), "hello.sh");
		app.shell.util.ShellCommands.writeFile(script.getAbsolutePath(), "echo hello\n");
		app.shell.util.ShellCommands.setPermissions(script, true, true, false);

		server.execute(script.getAbsolutePath() + " &\n");
		assertEquals("[" + script.getAbsolutePath() + " ] Response Started", server.readResponse());
		assertEquals("hello", server.readResponse());
		assertEquals("Finished", server.readResponse());
		server.execute(script.getAbsolutePath());
		assertTrue(server.readScriptResponse().isSuccess());
		assertFalse(new File(script.getAbsolutePath() + "_o").exists());
		server.shutdown();
	}
}
