package com.lenovo.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.R;
import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.ModuleAppChooseActivity;
import com.lenovo.feedback.feedback.ModuleTypeActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.feedback.server.FeedbackServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private FeedbackServer server;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = FeedbackServer.start();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FeedbackActivity openFeedback(Uri image) {
		Intent intent = new Intent(context, FeedbackActivity.class)
				.putExtra("pkgname", context.getPackageName()).putExtra("entry", "about").putExtra("theme", "light");
		intent.setData(image);
		return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
	}

	@Test
	public void sentReportIsStoredAndShowsInMyFeedbackWithItsReply() throws Exception {
		File image = File.createTempFile("shot", ".png");
		image.deleteOnExit();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
		final FeedbackActivity activity = openFeedback(Uri.fromFile(image));
		((EditText) activity.findViewById(R.id.contentEt)).setText("Alarm rings twice");
		activity.findViewById(R.id.sendBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertTrue(activity.isFinishing());
		assertEquals(1, server.getMessages().size());
		FeedbackServer.StoredMessage stored = server.getMessages().get(0);
		assertEquals("Alarm rings twice", stored.body);
		assertEquals(context.getPackageName(), stored.title);
		assertEquals(image.length(), (long) stored.attachmentSizes.get(0));
		server.reply(stored.messageID, "Fixed in the next version");

		MyFeedbackActivity myFeedback = Robolectric.buildActivity(MyFeedbackActivity.class).setup().get();
		final ListView list = (ListView) myFeedback.findViewById(R.id.messageListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alarm rings twice", ((TextView) row.findViewById(R.id.msgBodyTv)).getText().toString());
		assertEquals("Fixed in the next version", ((TextView) row.findViewById(R.id.msgReplyTv)).getText().toString());
	}

	@Test
	public void emptyReportIsRefusedAndAFailedSendCanBeRetried() throws Exception {
		final FeedbackActivity activity = openFeedback(null);
		activity.findViewById(R.id.sendBtn).performClick();
		assertEquals(context.getString(R.string.fb_content_empty), ShadowToast.getTextOfLatestToast());

		server.stop();
		((EditText) activity.findViewById(R.id.contentEt)).setText("Crash on start");
		activity.findViewById(R.id.sendBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.sendBtn).isEnabled();
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.fb_send_fail)));
		assertFalse(activity.isFinishing());
		assertEquals(0, server.getMessages().size());
		server = FeedbackServer.start();
	}

	@Test
	public void moduleListIsUpdatedFromServerAndAModuleOpensTheReport() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File saved = new File(Environment.getExternalStorageDirectory(), ".modules.json");
		String newer = "{\"version\":\"2\",\"modules\":[{\"name\":\"Calendar\",\"catalog\":\"system\",\"component\":\"calendar\"},"
				+ "{\"name\":\"Notes\",\"catalog\":\"app\",\"component\":\"notes\"}]}";
		server.setModules(newer);
		Intent intent = new Intent(context, ModuleTypeActivity.class).putExtra("pkgname", context.getPackageName());
		ModuleTypeActivity activity = Robolectric.buildActivity(ModuleTypeActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return saved.exists();
			}
		});
		assertEquals(newer, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		ListView list = (ListView) activity.findViewById(R.id.moduleListView);
		// the shipped list's system modules, then "Specific app"
		assertEquals(6, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("calendar", started.getStringExtra("bugModuleType"));
		shadowOf(list).performItemClick(5);
		assertEquals(ModuleAppChooseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
