package com.lenovo.leos.cloud.lcp.sync.modules.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import host.HostStandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MmsSyncTest {
    private static final Uri MMS = Uri.parse("content://mms");
    private static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H',
            'D', 'R', 1, 2, 3 };
    private CloudServer server;
    private ContentResolver resolver;
    private String user;
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();

    @Before
    public void setUp() throws Exception {
        user = "mms" + System.nanoTime();
        System.setProperty("lenovoid.user", user);
        HostStandIns.register();
        server = CloudTestEnv.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
    }

    private Bundle run(SyncDataType taskId) throws Exception {
        new TaskFactory().submit(taskId, listener, null);
        return listener.next();
    }

    /** A received MMS from the number, as the messaging app stores one: pdu, sender, text and image. */
    private void receiveMms(String from, long seconds) throws Exception {
        ContentValues pdu = new ContentValues();
        pdu.put("thread_id", 1);
        pdu.put("date", seconds);
        pdu.put("msg_box", 1);
        pdu.put("sub", "Holiday");
        pdu.put("m_type", 132);
        Uri message = resolver.insert(MMS, pdu);
        ContentValues addr = new ContentValues();
        addr.put("address", from);
        addr.put("type", 137);
        resolver.insert(Uri.withAppendedPath(message, "addr"), addr);
        ContentValues text = new ContentValues();
        text.put("ct", "text/plain");
        text.put("cid", "<text_0.txt>");
        text.put("text", "See you at the beach");
        resolver.insert(Uri.withAppendedPath(message, "part"), text);
        ContentValues image = new ContentValues();
        image.put("ct", "image/png");
        image.put("cid", "<photo>");
        Uri part = resolver.insert(Uri.withAppendedPath(message, "part"), image);
        OutputStream out = resolver.openOutputStream(part);
        out.write(IMAGE);
        out.close();
    }

    @Test
    public void backsUpAndRestoresOneMmsWithTextAndImage() throws Exception {
        receiveMms("10086", 1700000000L);
        Bundle backup = run(SyncDataType.SyncDataCategory.MMS);
        assertEquals(0, backup.getInt("result"));
        assertEquals(1, backup.getInt("countOfAdd"));
        assertEquals(1, server.mms.messages(user).size());

        resolver.delete(MMS, null, null);
        Bundle restore = run(SyncDataType.SyncDataKind.MMS);
        assertEquals(0, restore.getInt("result"));
        assertEquals(1, restore.getInt("countOfAdd"));

        Cursor pdu = resolver.query(MMS, null, null, null, null);
        assertEquals(1, pdu.getCount());
        pdu.moveToFirst();
        long id = pdu.getLong(pdu.getColumnIndex("_id"));
        assertEquals(1700000000L, pdu.getLong(pdu.getColumnIndex("date")));
        assertEquals(1, pdu.getInt(pdu.getColumnIndex("msg_box")));
        assertEquals("Holiday", pdu.getString(pdu.getColumnIndex("sub")));
        pdu.close();
        Cursor addr = resolver.query(Uri.parse("content://mms/" + id + "/addr"), null, "type=137", null, null);
        addr.moveToFirst();
        assertEquals("10086", addr.getString(addr.getColumnIndex("address")));
        addr.close();
        Cursor parts = resolver.query(Uri.parse("content://mms/" + id + "/part"), null, null, null, "ct");
        assertEquals(2, parts.getCount());
        parts.moveToFirst();
        assertEquals("image/png", parts.getString(parts.getColumnIndex("ct")));
        InputStream in = resolver.openInputStream(Uri.parse("content://mms/part/" + parts.getLong(0)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            bytes.write(b);
        }
        in.close();
        assertArrayEquals(IMAGE, bytes.toByteArray());
        parts.moveToNext();
        assertEquals("text/plain", parts.getString(parts.getColumnIndex("ct")));
        assertEquals("See you at the beach", parts.getString(parts.getColumnIndex("text")));
        parts.close();
    }
}
