package com.lenovo.lenovoabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.lenovo.lenovoabout.server.UpdateServer;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.update.UpdateStatusTracker;

import host.HostStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LenovoAboutActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		server = UpdateServer.start();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void waitIdle() throws Exception {
		UpdateStatusTracker tracker = UpdateStatusTracker.getInstance(context.getPackageName());
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (tracker.getStatus() == UpdateStatusTracker.STATUS_IDLE) {
				return;
			}
			Thread.sleep(25);
		}
	}

	@Test
	public void aboutOpensFromTheMainScreenWithTheConfiguredContactsAndTheUpdateRow() throws Exception {
		HostStandIns.register();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(type, launcher).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_about);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(LenovoAboutActivity.class.getName(), about.getComponent().getClassName());
		LenovoAboutActivity activity = Robolectric.buildActivity(LenovoAboutActivity.class, about).setup().get();
		waitIdle();
		ListItemView summary = (ListItemView) activity.findViewById(R.id.tivContact);
		assertEquals(View.VISIBLE, summary.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tivFeedback).getVisibility());

		summary.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llContacts).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.llCenter).getVisibility());
		ListItemView email = (ListItemView) activity.findViewById(R.id.tivEmail);
		assertEquals(View.VISIBLE, email.getVisibility());
		assertEquals(context.getString(R.string.ab_config_email), email.getSummary().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.tivQQGroup).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tivWebsite).getVisibility());
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llCenter).getVisibility());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.tivCheckUpdate).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llUpdates).getVisibility());
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.llCheckUpdates);
		assertEquals(1, rows.getChildCount());
		ListItemView row = (ListItemView) rows.getChildAt(0);
		assertEquals(context.getString(context.getApplicationInfo().labelRes), row.getTitle().toString());

		activity.findViewById(R.id.tivFeedback).performClick();
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.lenovo.feedback.feedback.FeedbackActivity", feedback.getComponent().getClassName());
		assertEquals("about", feedback.getStringExtra("entry"));
	}

	@Test
	public void updateCheckReportsUpToDateOrANewerVersionWhichDownloads() throws Exception {
		server.addVersion(context.getPackageName(), 1, "1.0", new byte[] {1});
		LenovoAboutActivity activity = Robolectric.buildActivity(LenovoAboutActivity.class).setup().get();
		waitIdle();
		ListItemView row = (ListItemView) ((LinearLayout) activity.findViewById(R.id.llCheckUpdates)).getChildAt(0);

		row.performClick();
		waitIdle();
		assertEquals(context.getString(R.string.ab_up_to_date), ShadowToast.getTextOfLatestToast());
		assertEquals("1.0", row.getSummary().toString());

		server.addVersion(context.getPackageName(), 2, "2.0", new byte[] {'a', 'p', 'k'});
		row.performClick();
		waitIdle();
		assertEquals(context.getString(R.string.ab_new_version, "2.0"), ShadowToast.getTextOfLatestToast());
		assertEquals(context.getString(R.string.lenovo_about_update_now), row.getSummary().toString());

		row.performClick();
		waitIdle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new java.io.File(context.getCacheDir(), "updates/" + context.getPackageName() + "-2.apk").length() == 3);
	}
}
