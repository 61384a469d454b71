package com.lenovo.leos.cloud.lcp.sync.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostStandIns;
import stubs.cloud.CloudServer;

/** SMS, MMS and call-log backup and restore, submitted to the task factory as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");
    private static final long DAY = 24 * 3600 * 1000L;
    private static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H',
            'D', 'R', 1, 2, 3 };
    private CloudServer server;
    private ContentResolver resolver;
    private String user;
    private long now;
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();

    @Before
    public void setUp() throws Exception {
        // an account of its own, so that the server holds only this test's data
        user = "messages" + System.nanoTime();
        System.setProperty("lenovoid.user", user);
        HostStandIns.register();
        server = CloudTestEnv.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        now = System.currentTimeMillis() / 1000 * 1000;
    }

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
    }

    private Bundle run(SyncDataType taskId) throws Exception {
        new TaskFactory().submit(taskId, listener, null);
        return listener.next();
    }

    private void addSms(String address, int type, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("type", type);
        v.put("body", body);
        v.put("date", date);
        resolver.insert(SMS, v);
    }

    /** Two conversations: three messages with one number, two with another (one of them sent). */
    private void addFiveMessages() {
        addSms("10086", 1, "Your bill is ready", now - 40 * DAY);
        addSms("10086", 1, "Payment received", now - 3 * DAY);
        addSms("10086", 1, "Data plan renewed", now - 2 * DAY);
        addSms("13800138000", 1, "Lunch tomorrow?", now - 2 * DAY + 60000);
        addSms("13800138000", 2, "Sure, at noon", now - 2 * DAY + 120000);
    }

    private List<String> localMessages() {
        List<String> list = new ArrayList<String>();
        Cursor c = resolver.query(SMS, new String[] { "address", "type", "body", "date" }, null, null, "date");
        while (c.moveToNext()) {
            list.add(c.getString(0) + "/" + c.getInt(1) + "/" + c.getString(2) + "@" + c.getLong(3));
        }
        c.close();
        return list;
    }

    @Test
    public void backsUpFiveMessagesAndRestoresThemIntoAnEmptyInbox() throws Exception {
        addFiveMessages();
        List<String> before = localMessages();
        Bundle backup = run(SyncDataType.SyncDataCategory.SMS);
        assertEquals(0, backup.getInt("result"));
        assertEquals(5, backup.getInt("countOfAdd"));
        assertEquals(5, server.sms.messages(user).size());

        resolver.delete(SMS, null, null);
        Bundle restore = run(SyncDataType.SyncDataKind.SMS);
        assertEquals(0, restore.getInt("result"));
        assertEquals(5, restore.getInt("countOfAdd"));
        assertEquals(before, localMessages());
    }

    @Test
    public void anIncrementalBackupSendsOnlyTheNewMessages() throws Exception {
        addFiveMessages();
        assertEquals(5, run(SyncDataType.SyncDataCategory.SMS).getInt("countOfAdd"));

        addSms("10086", 1, "New offer", now - DAY);
        Bundle second = run(SyncDataType.SyncDataCategory.SMS);
        assertEquals(0, second.getInt("result"));
        assertEquals(1, second.getInt("countOfAdd"));
        // none of the messages already backed up was sent again
        assertEquals(0, second.getInt("countOfUpdate"));
        assertEquals(6, server.sms.messages(user).size());
    }

    /** Submits an SMS task in the given mode, with the caller's choice of messages. */
    private Bundle runSms(SyncDataType taskId, int mode, SmsChooseResult choice) throws Exception {
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("PROBLEM_GET_SMS_OPERATE_TYPE", mode);
        answers.put("PROBLEM_GET_SMS_CHOOSE_RESULT", choice);
        new TaskFactory().submit(taskId, listener, (name, values) -> answers.get(name));
        return listener.next();
    }

    @Test
    public void backsUpTheMessagesMatchingTheCallersChoice() throws Exception {
        addFiveMessages();
        List<SmsMessage> none = new ArrayList<SmsMessage>();
        // every message of the last 30 days with "ed" in it: "Payment received", "Data plan renewed"
        Bundle backup = runSms(SyncDataType.SyncDataCategory.SMS, 2,
                new SmsChooseResult(true, now - 30 * DAY, now, none, "ed", 0));
        assertEquals(0, backup.getInt("result"));
        assertEquals(2, backup.getInt("countOfAdd"));
        assertEquals(2, server.sms.messages(user).size());
    }

    @Test
    public void restoresTheServersMessagesNearATimeAndKeyword() throws Exception {
        addFiveMessages();
        run(SyncDataType.SyncDataCategory.SMS);
        resolver.delete(SMS, null, null);
        Bundle restore = runSms(SyncDataType.SyncDataKind.SMS, 4,
                new SmsChooseResult(true, now - 30 * DAY, now, new ArrayList<SmsMessage>(), "noon", 1));
        assertEquals(0, restore.getInt("result"));
        assertEquals(1, restore.getInt("countOfAdd"));
        assertEquals(1, localMessages().size());
        assertTrue(localMessages().get(0).contains("Sure, at noon"));
    }

    @Test
    public void restoringWithNothingOnTheServerChangesNothing() throws Exception {
        addSms("10086", 1, "Your bill is ready", now - DAY);
        Bundle restore = run(SyncDataType.SyncDataKind.SMS);
        assertEquals(0, restore.getInt("result"));
        assertEquals(0, restore.getInt("countOfAdd"));
        assertEquals(1, localMessages().size());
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

    /** The parts of the one MMS on the phone. */
    private Uri mmsParts() {
        Cursor pdu = resolver.query(MMS, new String[] { "_id" }, null, null, null);
        pdu.moveToFirst();
        Uri parts = MMS.buildUpon().appendPath(pdu.getString(0)).appendPath("part").build();
        pdu.close();
        return parts;
    }

    @Test
    public void restoresAnMmsTextLongerThanOneReadBuffer() throws Exception {
        receiveMms("10086", 1700000000L);
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 3000) {
            longText.append("See you at the beach. ");
        }
        ContentValues text = new ContentValues();
        text.put("text", longText.toString());
        resolver.update(mmsParts(), text, "ct=?", new String[] { "text/plain" });
        assertEquals(0, run(SyncDataType.SyncDataCategory.MMS).getInt("result"));
        resolver.delete(MMS, null, null);
        assertEquals(0, run(SyncDataType.SyncDataKind.MMS).getInt("result"));

        Cursor part = resolver.query(mmsParts(), new String[] { "text" }, "ct=?", new String[] { "text/plain" }, null);
        part.moveToFirst();
        assertEquals(longText.toString(), part.getString(0));
        part.close();
    }

    private int localMmsLocked() {
        Cursor pdu = resolver.query(MMS, new String[] { "locked" }, null, null, null);
        pdu.moveToFirst();
        int locked = pdu.getInt(0);
        pdu.close();
        return locked;
    }

    @Test
    public void aLockedFlagThatDiffersIsTakenOverByTheOtherSide() throws Exception {
        receiveMms("10086", 1700000000L);
        assertEquals(0, run(SyncDataType.SyncDataCategory.MMS).getInt("result"));
        ContentValues locked = new ContentValues();
        locked.put("locked", 1);
        resolver.update(MMS, locked, null, null);
        // backup hands the phone's flag to the server
        Bundle backup = run(SyncDataType.SyncDataCategory.MMS);
        assertEquals(0, backup.getInt("result"));
        assertEquals(1, backup.getInt("countOfUpdate"));
        assertEquals(1, server.mms.messages(user).get(0).getInt("locked"));
        // restore hands the server's flag back to the phone
        locked.put("locked", 0);
        resolver.update(MMS, locked, null, null);
        assertEquals(0, run(SyncDataType.SyncDataKind.MMS).getInt("result"));
        assertEquals(1, localMmsLocked());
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

    @Test
    public void backsUpThreeCallsAndRestoresThemWithoutDuplicates() throws Exception {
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
