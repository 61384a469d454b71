package com.lenovo.leos.cloud.lcp.sync.task.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile String reply;

    /** A task built without an id, as most module tasks are; it asks the server and waits. */
    private class CheckTask extends AbstractSyncTask {
        @Override
        protected void doWork() throws IOException {
            reply = fetchString(new HttpRequest2(ServerAddresses.getPimAddresses(), "checknetwork"), false);
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();

    @Test
    public void sameTaskIsRefusedWhileRunningAndRunsAgainWhenDone() throws Exception {
        CloudTestEnv.start();
        TaskScheduler scheduler = new TaskScheduler() {
            @Override
            protected SyncTask createTask(SyncDataType taskId) {
                return new CheckTask();
            }
        };
        scheduler.submit(SyncDataType.SyncDataCategory.CALENDAR, listener, null);
        try {
            // another type with the same id counts as the same task
            scheduler.submit(SyncDataType.SyncTaskType.CALENDAR, listener, null);
            fail();
        } catch (UnsupportedTaskTypeException expected) {
        }
        release.countDown();
        Bundle result = listener.next();
        assertEquals(0, result.getInt("result"));
        assertEquals("pimapiok", reply);

        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                scheduler.submit(SyncDataType.SyncDataCategory.CALENDAR, listener, null);
                break;
            } catch (UnsupportedTaskTypeException stillRunning) {
                assertTrue("the finished task is still registered", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        }
        assertEquals(0, listener.next().getInt("result"));
    }
}
