package com.lenovo.android.calendar;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lenovo.android.calendar.day.EventLoader;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Ends the screens' background loads before a test ends. A query still running after the test
 * would open a provider for the next test with this test's application, and so with this test's
 * database.
 */
public final class BackgroundLoads {
    private static final List<Activity> mainScreens = new ArrayList<Activity>();

    private BackgroundLoads() {
    }

    /** Remembers a started main screen and hands it back. */
    public static <T extends Activity> T watch(T main) {
        mainScreens.add(main);
        return main;
    }

    /**
     * Stops each remembered main screen's day-list loader, as leaving the screen does, and waits
     * for its last load; then waits until the loaders' task pools are idle.
     */
    public static void endAll() throws Exception {
        for (Activity main : mainScreens) {
            Fragment day = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.list_frame);
            if (day == null) {
                continue;
            }
            EventLoader loader = ReflectionHelpers.getField(day, "eventLoader");
            ExecutorService executor = ReflectionHelpers.getField(loader, "executor");
            loader.stop();
            if (executor != null) {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            }
        }
        mainScreens.clear();
        ThreadPoolExecutor framework = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ThreadPoolExecutor support = ReflectionHelpers.getStaticField(
                Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        for (int i = 0; i < 500 && (busy(framework) || busy(support)); i++) {
            Thread.sleep(20);
        }
    }

    private static boolean busy(ThreadPoolExecutor pool) {
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }
}
