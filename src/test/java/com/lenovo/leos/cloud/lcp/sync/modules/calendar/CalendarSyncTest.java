package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.android.calendar.AllInOneActivity;
import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.account.AccountInfoActivity;
import com.lenovo.android.calendar.account.AccountSyncManager;
import com.lenovo.android.calendar.account.UpdateLastModifiedTimeService;
import com.lenovo.android.calendar.account.AccountAndSyncInfoActivity;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.sync.dao.CalendarSyncDao;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.CalendarAutoSync;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.CalendarAutoSync2;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;
import com.lenovo.leos.cloud.lcp.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.io.File;

import host.HostStandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private static final Uri EVENTS = CalendarContract.Events.CONTENT_URI;
    private CloudServer server;
    private ContentResolver resolver;
    private long calendarId;
    private String user;
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();

    @Before
    public void setUp() throws Exception {
        // an account of its own, so that the server holds only this test's data
        user = "calsync" + System.nanoTime();
        System.setProperty("lenovoid.user", user);
        HostStandIns.register();
        server = CloudTestEnv.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // the SDK's mappings live for the process, as on a device: start each test without them
        CalendarDao.clear();
        CalendarSyncDao.clearAll();
        Prefs.putInt("version", 0);
        ContentValues calendar = new ContentValues();
        calendar.put("account_name", "PC Sync");
        calendar.put("account_type", "LOCAL");
        calendar.put("name", "PC Sync");
        Uri uri = resolver.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build(), calendar);
        calendarId = ContentUris.parseId(uri);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("lenovoid.user");
        BackgroundLoads.endAll();
    }

    private long addEvent(String title, long start) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", title);
        v.put("dtstart", start);
        v.put("dtend", start + 3600000L);
        v.put("eventTimezone", "UTC");
        return ContentUris.parseId(resolver.insert(EVENTS, v));
    }

    private List<String> localTitles() {
        List<String> titles = new ArrayList<String>();
        Cursor c = resolver.query(EVENTS, new String[] { "title" }, "deleted = 0", null, "title");
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    private List<String> cloudTitles() {
        List<String> titles = new ArrayList<String>();
        for (JSONObject event : server.calendar.events(user, "event")) {
            titles.add(event.optString("title"));
        }
        java.util.Collections.sort(titles);
        return titles;
    }

    /** Starts a calendar sync as "sync now" does, once the previous run has let go. */
    private Bundle sync() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                CalendarAutoSync.syncCalendar(listener);
                break;
            } catch (UnsupportedTaskTypeException stillRunning) {
                assertTrue("the last sync is still registered", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        }
        Bundle result = listener.next();
        assertNotNull("sync finished", result);
        return result;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void addBirthday(String name) {
        ContentValues birthday = new ContentValues();
        birthday.put("Name", name);
        birthday.put("year", 1990);
        birthday.put("month", 3);
        birthday.put("day", 5);
        resolver.insert(CalendarContract2.BirthdayUris.APP_BIRTHDAY, birthday);
    }

    @Test
    public void syncsEventsAndBirthdaysBothWays() throws Exception {
        long lunch = addEvent("Lunch", 1700000000000L);
        long dentist = addEvent("Dentist", 1700100000000L);
        addBirthday("Ann");
        Bundle first = sync();
        assertEquals(0, first.getInt("result"));
        assertEquals(0, first.getInt("calendarSupportTaskResult"));
        assertEquals(Arrays.asList("Dentist", "Lunch"), cloudTitles());
        assertEquals(1, server.calendar.rows(user, "birthday").size());
        assertEquals("Ann", server.calendar.rows(user, "birthday").get(0).optString("Name"));

        // a local edit goes up as an update, a local delete as a delete
        ContentValues edit = new ContentValues();
        edit.put("title", "Long lunch");
        resolver.update(ContentUris.withAppendedId(EVENTS, lunch), edit, null, null);
        resolver.delete(ContentUris.withAppendedId(EVENTS, dentist), null, null);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Long lunch"), cloudTitles());

        // a second device: its own event goes up, and what the first one synced comes down
        resolver.delete(EVENTS.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                null, null);
        resolver.delete(CalendarContract2.BirthdayUris.APP_BIRTHDAY, null, null);
        CalendarDao.clear();
        CalendarSyncDao.clearAll();
        Prefs.putInt("version", 0);
        addEvent("Gym", 1700200000000L);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Gym", "Long lunch"), localTitles());
        assertEquals(Arrays.asList("Gym", "Long lunch"), cloudTitles());
        Cursor c = resolver.query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Ann", c.getString(c.getColumnIndexOrThrow("Name")));
        assertFalse(c.moveToNext());
        c.close();
    }

    @Test
    public void eventsComeBackAfterTheLocalCalendarWasRemoved() throws Exception {
        addEvent("Lunch", 1700000000000L);
        assertEquals(0, sync().getInt("result"));
        // the user removes the calendar and its events; the next sync brings them back
        resolver.delete(CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
        CalendarDao.clear();
        CalendarSyncDao.clearAll();
        Prefs.putInt("version", 0);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Lunch"), localTitles());
    }

    @Test
    public void accountScreenSyncsNowAndShowsCloudCounts() throws Exception {
        addEvent("Lunch", 1700000000000L);
        addBirthday("Ann");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountAndSyncInfoActivity.class)
                .putExtra("account_name", user);
        final Activity screen = Robolectric.buildActivity(AccountAndSyncInfoActivity.class, intent).setup().get();
        final TextView status = (TextView) screen.findViewById(R.id.sync_status);
        final TextView eventsInCloud = (TextView) screen.findViewById(R.id.text23);
        final TextView birthdaysInCloud = (TextView) screen.findViewById(R.id.text43);
        waitFor("first counts", () -> "0".equals(eventsInCloud.getText().toString()));
        assertEquals("1", ((TextView) screen.findViewById(R.id.text22)).getText().toString());

        View syncNow = screen.findViewById(R.id.immediately_sync);
        syncNow.performClick();
        syncNow.performClick();
        assertEquals(screen.getString(R.string.sync_ing_already), ShadowToast.getTextOfLatestToast());
        waitFor("sync done", () -> status.getText().toString().endsWith(screen.getString(R.string.sync_ok)));
        waitFor("cloud counts", () -> "1".equals(eventsInCloud.getText().toString())
                && "1".equals(birthdaysInCloud.getText().toString()));
        assertEquals(1, server.calendar.events(user, "event").size());
    }

    @Test
    public void logoutClearsTheSyncMappings() throws Exception {
        addEvent("Lunch", 1700000000000L);
        addBirthday("Ann");
        assertEquals(0, sync().getInt("result"));
        final Context app = RuntimeEnvironment.getApplication();
        final File mappings = app.getFileStreamPath("calendarDatabase.obj");
        assertTrue(mappings.exists());
        assertEquals(1, syncRows());

        LenovoIDApi.logout(app);
        waitFor("mappings cleared", () -> !mappings.exists() && syncRows() == 0);
        assertEquals(0, Prefs.getInt("version", -1));
    }

    private int syncRows() {
        Cursor c = resolver.query(CalendarContract2.SyncUris.APP_SYNC, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void backupOnlyAndRestoreOnly() throws Exception {
        addEvent("Lunch", 1700000000000L);
        addEvent("Gym", 1700200000000L);
        new TaskFactory().submit(SyncDataType.SyncDataCategory.CALENDAR, listener, null);
        assertEquals(0, listener.next().getInt("result"));
        assertEquals(Arrays.asList("Gym", "Lunch"), cloudTitles());
        assertEquals(Arrays.asList("Gym", "Lunch"), localTitles());

        // an empty calendar, as on a new device, restores them
        resolver.delete(EVENTS.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                null, null);
        CalendarDao.clear();
        Prefs.putInt("version", 0);
        Thread.sleep(100); // the backup task lets go of its id after its listener heard the end
        new TaskFactory().submit(SyncDataType.SyncDataKind.CALENDAR, listener, null);
        assertEquals(0, listener.next().getInt("result"));
        assertEquals(Arrays.asList("Gym", "Lunch"), localTitles());
        assertEquals(2, server.calendar.events(user, "event").size());
    }

    /** Sends the unlock broadcast and waits until the auto sync it may start is over. */
    private void unlock() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        final Field syncing = CalendarAutoSync2.class.getDeclaredField("syncing");
        syncing.setAccessible(true);
        waitFor("auto sync over", () -> {
            try {
                return !syncing.getBoolean(CalendarAutoSync2.getInstance());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Moves the last unlock, sync and check two minutes back, as if that time had passed. */
    private static void twoMinutesLater() throws Exception {
        Thread.sleep(100); // the last sync lets go of its task id after its listener heard the end
        long earlier = System.currentTimeMillis() - 120000L;
        for (String key : new String[] { "LAST_SCREEM_OFF_TIME", "SDK_CALENDAR_LAST_SYNC_TIME",
                "SDK_CALENDAR_LAST_CHECK_TIEM_KEY" }) {
            Prefs.putLong(key, earlier);
        }
    }

    @Test
    public void unlockSyncsWhenTheCalendarChanged() throws Exception {
        // the server's default network strategy wants Wi-Fi
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        addEvent("Lunch", 1700000000000L);
        unlock();
        assertTrue("auto sync is off", cloudTitles().isEmpty());

        CalendarAutoSync.setEnabled(true);
        try {
            unlock();
            assertEquals(Arrays.asList("Lunch"), cloudTitles());
            String synced = Prefs.getString("SDK_CALENDAR_LAST_LOCAL_CHECKSUM", "");
            assertFalse(synced.isEmpty());

            twoMinutesLater();
            long lastCheck = Prefs.getLong("SDK_CALENDAR_LAST_CHECK_TIEM_KEY", 0L);
            unlock();
            assertEquals("nothing changed, no sync", lastCheck, Prefs.getLong("SDK_CALENDAR_LAST_CHECK_TIEM_KEY", 0L));

            addEvent("Gym", 1700200000000L);
            twoMinutesLater();
            unlock();
            assertEquals(Arrays.asList("Gym", "Lunch"), cloudTitles());
            assertFalse(synced.equals(Prefs.getString("SDK_CALENDAR_LAST_LOCAL_CHECKSUM", "")));
        } finally {
            CalendarAutoSync.setEnabled(false);
        }
    }

    @Test
    public void unlockDoesNotSyncWhenTheServerTurnsCalendarOff() throws Exception {
        server.setAutoConfig("calendar", false, 0, 0);
        CalendarAutoSync.setEnabled(true);
        try {
            addEvent("Lunch", 1700000000000L);
            unlock();
            assertTrue(cloudTitles().isEmpty());
            assertFalse(Prefs.getBoolean("CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG", true));
        } finally {
            CalendarAutoSync.setEnabled(false);
            server.setAutoConfig("calendar", true, 0, 0);
        }
    }

    @Test
    public void mainMenuOpensTheAccountInfoScreen() throws Exception {
        addEvent("Lunch", 1700000000000L);
        Activity main = BackgroundLoads.watch(Robolectric.buildActivity(AllInOneActivity.class).setup().get());
        shadowOf(main).clickMenuItem(R.id.action_account_info);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), opened.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(AccountInfoActivity.class, opened).setup().get();
        assertEquals(user, ((TextView) info.findViewById(R.id.account_name)).getText().toString());
        // row 1 of the table is the events: name, local count, cloud count
        ViewGroup events = (ViewGroup) ((ViewGroup) ((ViewGroup) info.findViewById(R.id.sync_info_layout))
                .getChildAt(1)).getChildAt(0);
        final TextView local = (TextView) events.getChildAt(1);
        waitFor("local count", () -> "1".equals(local.getText().toString()));
    }

    @Test
    public void loginBroadcastTurnsAutoSyncOnAndStartsTheClockService() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.intent.action.LENOVOUSER_STATUS").putExtra("status", "2"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateLastModifiedTimeService.class.getName(), started.getComponent().getClassName());
        assertTrue(AccountSyncManager.isAutoSyncEnabled(app));
    }

    @Test
    public void mappingOfTheDefaultUserIsKeptUntilTheFlush() {
        BirthdayCacheManager.putBirthdaySid(null, 7L, 70L, null);
        assertEquals(Long.valueOf(70L), BirthdayCacheManager.findBirthdaySid(null, 7L));
    }
}
