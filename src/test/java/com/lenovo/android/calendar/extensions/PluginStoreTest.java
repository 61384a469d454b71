package com.lenovo.android.calendar.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.server.PluginServer;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import host.HostStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PluginStoreTest {
	private static final byte[] NOTES_APK = {'P', 'K', 3, 4, 1, 2, 3, 4, 5, 6};

	private final Context context = RuntimeEnvironment.getApplication();
	private PluginServer server;

	@Before
	public void serve() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = PluginServer.start();
		// Picasso's own loader would install a JVM-wide HTTP cache that other tests' requests go through
		try {
			Picasso.setSingletonInstance(new Picasso.Builder(context).downloader(new Downloader() {
				@Override
				public Response load(Uri uri, int networkPolicy) throws IOException {
					HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
					return new Response(conn.getInputStream(), false, conn.getContentLength());
				}

				@Override
				public void shutdown() {
				}
			}).build());
		} catch (IllegalStateException setByAnEarlierTest) {
		}
		server.add("com.example.notes", "Notes", 1, NOTES_APK, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		server.add("com.example.moon", "Moon phases", 2, new byte[] {'P', 'K', 9}, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty(PluginServer.HOST_PROPERTY);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PluginActivity openStore() throws Exception {
		HostStandIns.register();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(type, launcher).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_plugins);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(PluginActivity.class.getName(), store.getComponent().getClassName());
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class, store).setup().get();
		await(() -> activity.findViewById(R.id.myProgressBar).getVisibility() == View.GONE);
		return activity;
	}

	private static View row(PluginActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static AlertDialog latestDialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return dialog;
	}

	@Test
	public void storeListsPluginsDownloadsOneWithProgressThenOffersInstallAndLaunchesAnInstalledOne() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.moon";
		installed.versionCode = 1;
		shadowOf(context.getPackageManager()).installPackage(installed);
		PluginActivity activity = openStore();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Notes", text(row(activity, 0), R.id.title));
		assertEquals(context.getString(R.string.plugin_uninstall), text(row(activity, 0), R.id.state));
		assertEquals("Moon phases", text(row(activity, 1), R.id.title));
		assertEquals(context.getString(R.string.plugin_install), text(row(activity, 1), R.id.state));

		// an installed plugin opens through the plugin action
		list.performItemClick(null, 1, 1);
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.lenovo.android.calendar.PLUGIN_ACTION", launch.getAction());
		assertEquals(Uri.parse("com.example.moon:"), launch.getData());

		// the server holds a newer version: its options offer the update
		row(activity, 1).findViewById(R.id.state).performClick();
		assertNotNull(latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL));

		// download the other one: the download service fetches it from the server
		list.performItemClick(null, 0, 0);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = context.getSharedPreferences("download_info", Context.MODE_PRIVATE).getLong("com.example.notes", -1);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
		byte[] apk;
		try (InputStream in = conn.getInputStream()) {
			apk = in.readAllBytes();
		}
		assertArrayEquals(NOTES_APK, apk);
		request.setTotalSize(apk.length);
		request.setBytesSoFar(4);
		request.setStatus(DownloadManager.STATUS_RUNNING);
		context.getContentResolver().notifyChange(DownloadHelper.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.plugin_download), text(row(activity, 0), R.id.state));

		File file = new File(request.getDestination().getPath());
		Files.write(file.toPath(), apk);
		request.setBytesSoFar(apk.length);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getAbsolutePath(), install.getData().getPath());
		assertEquals(context.getString(R.string.plugin_uninstall), text(row(activity, 0), R.id.state));

		// the completed download is kept: asked again, it installs from the file without a new download
		context.getContentResolver().notifyChange(DownloadHelper.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(null, 0, 0);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(1, shadowOf(dm).getRequestCount());
	}

	@Test
	public void unreachableServerIsToldAsNoNetwork() throws Exception {
		String url = server.getUrl();
		server.stop();
		server = null;
		System.setProperty(PluginServer.HOST_PROPERTY, url);
		PluginActivity activity = openStore();
		assertEquals(context.getString(R.string.plugin_tips1),
				((TextView) activity.findViewById(R.id.myEmptyTxt)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.myEmptyBtn).getVisibility());
		activity.findViewById(R.id.myEmptyBtn).performClick();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void webPageLoadsTheGivenAddressWithAProgressBar() {
		String page = server.getUrl() + "/bless/calendarplugin/getPlugins";
		WebAdActivity activity = Robolectric.buildActivity(WebAdActivity.class,
				new Intent(context, WebAdActivity.class).putExtra("uri", page)).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
	}
}
