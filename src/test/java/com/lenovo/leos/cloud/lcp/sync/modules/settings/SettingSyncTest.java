package com.lenovo.leos.cloud.lcp.sync.modules.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileQueryAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import host.HostStandIns;
import stubs.cloud.AppConfigService;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SettingSyncTest {

    private CloudServer server;
    private String user;
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();

    @Before
    public void setUp() throws Exception {
        user = "settings" + System.nanoTime();
        System.setProperty("lenovoid.user", user);
        server = CloudTestEnv.start();
        HostStandIns.register();
    }

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
    }

    @Test
    public void backsUpSettingsAndRingtoneAndRestoresThem() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        File ringtone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bell.ogg");
        Files.write(ringtone.toPath(), new byte[] { 'O', 'g', 'g', 1, 2, 3 });
        ContentValues audio = new ContentValues();
        audio.put("_data", ringtone.getAbsolutePath());
        audio.put("title", "bell");
        audio.put("is_ringtone", 1);
        String bell = cr.insert(Uri.parse("content://media/internal/audio/media"), audio).toString();
        Settings.System.putInt(cr, "volume_ring", 5);
        Settings.System.putInt(cr, "screen_brightness", 120);
        Settings.System.putString(cr, "ringtone", bell);

        new TaskFactory().submit(SyncDataType.SyncDataCategory.SETTING, listener, null);
        assertEquals(0, listener.next().getInt("result"));
        AppConfigService.Profile saved = server.appConfig.profiles(user).get(0);
        JSONObject data = new JSONObject(saved.dataValue).getJSONObject("data");
        assertEquals(120, data.getInt("screen_brightness"));
        assertEquals(ringtone.getAbsolutePath(), data.getString("ringtone"));

        // the phone is reset: other values, the ringtone file gone
        Settings.System.putInt(cr, "volume_ring", 1);
        Settings.System.putInt(cr, "screen_brightness", 10);
        Settings.System.putString(cr, "ringtone", "");
        ringtone.delete();

        // the caller picks the latest cloud copy and hands it to the restore
        final ProfilesBackupInfo latest = ProfilesFileQueryAPI.getInstance(null).queryLatestProfile("settingAppConfig", null);
        assertNotNull(latest);
        new TaskFactory().submit(SyncDataType.SyncDataKind.SETTING, listener, new ConflictResolver() {
            @Override
            public Object resolve(String name, Map<String, Object> values) {
                return "PROBLEM_GET_SETTING_CLOUD_BEAN".equals(name) ? latest : null;
            }
        });
        assertEquals(0, listener.next().getInt("result"));
        assertEquals(5, Settings.System.getInt(cr, "volume_ring"));
        assertEquals(120, Settings.System.getInt(cr, "screen_brightness"));
        assertArrayEquals(new byte[] { 'O', 'g', 'g', 1, 2, 3 }, Files.readAllBytes(ringtone.toPath()));
        assertEquals(bell, Settings.System.getString(cr, "ringtone"));
    }

    @Test
    public void restoreWithoutCloudCopyFailsAndChangesNothing() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(cr, "screen_brightness", 33);
        assertEquals(null, ProfilesFileQueryAPI.getInstance(null).queryLatestProfile("settingAppConfig", null));
        new TaskFactory().submit(SyncDataType.SyncDataKind.SETTING, listener, null);
        assertFalse(listener.next().getInt("result") == 0);
        assertEquals(33, Settings.System.getInt(cr, "screen_brightness"));
    }
}
