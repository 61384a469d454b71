package com.lenovo.leos.cloud.lcp.sync.modules.calllog;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.HostStandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CalllogSyncTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private CloudServer server;
    private ContentResolver resolver;
    private String user;
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();

    @Before
    public void setUp() throws Exception {
        user = "calllog" + System.nanoTime();
        System.setProperty("lenovoid.user", user);
        HostStandIns.register();
        server = CloudTestEnv.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
    }

    private void addCall(String number, long date, int type, long duration) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.DATE, date);
        v.put(Calls.TYPE, type);
        v.put(Calls.DURATION, duration);
        resolver.insert(Calls.CONTENT_URI, v);
    }

    private List<String> localCalls() {
        List<String> calls = new ArrayList<String>();
        Cursor c = resolver.query(Calls.CONTENT_URI, new String[] { "number", "date", "type", "duration" }, null, null,
                "date");
        while (c.moveToNext()) {
            calls.add(c.getString(0) + "@" + c.getLong(1) + "/" + c.getInt(2) + "/" + c.getLong(3));
        }
        c.close();
        return calls;
    }

    private Bundle run(SyncDataType taskId) throws Exception {
        new TaskFactory().submit(taskId, listener, null);
        return listener.next();
    }

    @Test
    public void backsUpThreeCallsAndRestoresThemWithoutDuplicates() throws Exception {
        long now = System.currentTimeMillis();
        addCall("10086", now - 3 * DAY, Calls.INCOMING_TYPE, 30);
        addCall("10086", now - 2 * DAY, Calls.OUTGOING_TYPE, 65);
        addCall("13800138000", now - 40 * DAY, Calls.MISSED_TYPE, 0);
        List<String> before = localCalls();

        Bundle backup = run(SyncDataType.SyncDataCategory.CALLLOG);
        assertEquals(0, backup.getInt("result"));
        assertEquals(3, backup.getInt("countOfAdd"));
        assertEquals(3, server.sms.calls(user).size());

        // one call is still on the phone, the other two were lost
        resolver.delete(Calls.CONTENT_URI, "number=? and type=?", new String[] { "10086", "2" });
        resolver.delete(Calls.CONTENT_URI, "number=?", new String[] { "13800138000" });
        Bundle restore = run(SyncDataType.SyncDataKind.CALLLOG);
        assertEquals(0, restore.getInt("result"));
        assertEquals(2, restore.getInt("countOfAdd"));
        assertEquals(before, localCalls());

        // a second backup finds the server up to date and sends nothing
        assertEquals(0, run(SyncDataType.SyncDataCategory.CALLLOG).getInt("result"));
        assertEquals(3, server.sms.calls(user).size());
    }

    @Test
    public void emptyCallLogAndEmptyServerAreReported() throws Exception {
        // the backup task's own code for "no calls to back up"
        assertEquals(110, run(SyncDataType.SyncDataCategory.CALLLOG).getInt("result"));
        Bundle restore = run(SyncDataType.SyncDataKind.CALLLOG);
        assertEquals(0, restore.getInt("result"));
        assertEquals(0, restore.getInt("countOfAdd"));
        assertEquals(0, localCalls().size());
    }
}
