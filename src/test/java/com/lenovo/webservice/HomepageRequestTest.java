package com.lenovo.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.lenovo.webservice.server.HomepageServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HomepageRequestTest {
	private HomepageServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void headerImageIsFetchedOnceADayAndCached() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = Files.createTempDirectory("homepage").toFile();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		File held = new File(folder, today + ".png");
		Files.write(held.toPath(), image);
		folder.deleteOnExit();
		held.deleteOnExit();
		server = HomepageServer.start(folder);

		assertNull(new HomepageRequest(context).fetchHomepage(null));
		File cached = new File(HomepageImageHandler.sdCardPath + "/LenovoCalendar/Homepage/lenovohomepage_server_" + today + ".png");
		for (int i = 0; i < 200 && cached.length() < image.length; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertArrayEquals(image, Files.readAllBytes(cached.toPath()));

		assertEquals(cached.getAbsolutePath(), new HomepageRequest(context).fetchHomepage(null));
		cached.delete();
		// tried today already: no second request, nothing shown
		assertNull(new HomepageRequest(context).fetchHomepage(null));
		assertEquals(1, server.getListRequests());
	}
}
