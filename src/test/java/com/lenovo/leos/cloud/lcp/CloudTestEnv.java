package com.lenovo.leos.cloud.lcp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.a.d.account.LenovoIdAccountService;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.tracking.AnalyticsReporter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.cloud.CloudServer;

/**
 * Test set-up of the sync SDK: the cloud server stand-in, the SDK's process-wide state pointed at
 * this test's application, and the local account signed in.
 */
public final class CloudTestEnv {
    private static CloudServer server;

    private CloudTestEnv() {
    }

    public static synchronized CloudServer start() throws Exception {
        if (server == null) {
            server = CloudServer.start();
        }
        System.setProperty("lcp.server.url", server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        setStatic(ContextUtil.class, "context", app);
        setStatic(LcpCore.class, "instance", null);
        Field records = LsfWrapper.class.getDeclaredField("realmRecords");
        records.setAccessible(true);
        ((Map<?, ?>) records.get(null)).clear();
        LcpCore.getInstance().setPsService(new LenovoIdAccountService());
        LcpCore.getInstance().setTrackService(AnalyticsReporter.getInstance());
        LsfWrapper.login(Robolectric.buildActivity(Activity.class).get(), "calendar.example");
        return server;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A sync listener that keeps the bundle of each finished run. */
    public static class FinishedRuns implements SyncListener {
        private final LinkedBlockingQueue<Bundle> finished = new LinkedBlockingQueue<Bundle>();

        @Override
        public void onSubProgress(long current, long total, Bundle extras) {
        }

        @Override
        public void onProgress(long current, long total, Bundle extras) {
        }

        @Override
        public void onStart(Bundle extras) {
        }

        @Override
        public void onFinish(Bundle extras) {
            finished.add(extras);
        }

        /** The next finished run's bundle, waited for up to 30 seconds; null if none came. */
        public Bundle next() throws InterruptedException {
            return finished.poll(30, TimeUnit.SECONDS);
        }
    }
}
