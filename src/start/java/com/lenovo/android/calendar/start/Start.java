package com.lenovo.android.calendar.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.HostStandIns;
import stubs.cloud.CloudServer;

import com.lenovo.android.calendar.extensions.server.PluginServer;
import com.lenovo.feedback.server.FeedbackServer;
import com.lenovo.lenovoabout.server.UpdateServer;
import com.lenovo.weather.server.WeatherServer;
import com.lenovo.webservice.server.HomepageServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches the app's launcher activity in Robolectric (the app's host here),
 * draws its window to target/start/screen.png and prints the visible text. It is a launcher, not a
 * test, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// The host's clock shows the real time, as a device's would.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		HostStandIns.register();
		CloudServer.start();
		// The other server stand-ins; the holiday and SMS-regex host has none (its callers fall back
		// to their assets), so it points at a closed port on this machine.
		WeatherServer.start(new File("stubs/weather-server.json"));
		FeedbackServer.start();
		UpdateServer.start();
		PluginServer.start();
		HomepageServer.start(new File("target/start/homepage"));
		System.setProperty("com.lenovo.android.calendar.host", "http://127.0.0.1:9");
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass =
				(Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		// The day list loads on a background thread and posts back to the main looper.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start/screen.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Started " + launcher.getComponent().getClassName() + ", window drawn to " + out);
		System.out.println("Title: " + activity.getTitle());
		printText(root);
	}

	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
