package com.lenovo.leos.cloud.lcp.sync.modules.wificonf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConf;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;

import org.antlr.runtime.RecognitionException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.cloud.AppConfigService;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class WifiConfSyncTest {
    private static final String HEAD = "ctrl_interface=/data/misc/wifi/sockets\nupdate_config=1\n\n";
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
    }

    private static String network(String ssid, String psk) {
        return "network={\n\tssid=\"" + ssid + "\"\n\tpsk=\"" + psk + "\"\n\tkey_mgmt=WPA-PSK\n}\n\n";
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private int sync() throws Exception {
        new TaskFactory().submit(SyncDataType.SyncTaskType.WIFICONF, listener, null);
        return listener.next().getInt("result");
    }

    @Test
    public void parsesAndRewritesTwoNetworks() throws Exception {
        String text = "# written by the system\n" + HEAD + network("Home", "secret") + network("Office", "work pass");
        WifiConf conf = WifiConf.fromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, conf.groups().size());
        assertEquals("\"Office\"", conf.groups().get(1).get("ssid"));
        assertEquals(HEAD, conf.lineProps2Str());
        assertEquals(network("Home", "secret"), conf.groups().get(0).toString());

        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wpa.conf");
        new WifiConfSync.LocalWifiConf().writeWifiConfFile(conf, out.getPath(), true);
        assertEquals(HEAD + network("Home", "secret") + network("Office", "work pass"), read(out));

        for (String bad : new String[] { "network={\n\tssid=\"x\"\n", "update_config\n" }) {
            try {
                WifiConf.fromStream(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)));
                throw new AssertionError("accepted: " + bad);
            } catch (RecognitionException expected) {
            }
        }
    }

    @Test
    public void newerSideWinsBothWays() throws Exception {
        String user = "wifi" + System.nanoTime();
        System.setProperty("lenovoid.user", user);
        CloudServer server = CloudTestEnv.start();
        File conf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wpa_supplicant.conf");
        WifiConfSync.confPath = conf.getPath();
        long hourAgo = System.currentTimeMillis() - 3600000L;

        // another phone saved a newer password for Home an hour after this one's file was written
        Files.write(conf.toPath(), (HEAD + network("Home", "old") + network("Cafe", "latte")).getBytes(StandardCharsets.UTF_8));
        conf.setLastModified(hourAgo - 3600000L);
        String meta = new JSONObject().put("confMetaLastModify", hourAgo).put("confMetaVersion", 1).toString();
        server.appConfig.put(user, "LeSyWifiKey", "LeSyWifiGroup", meta, network("Home", "new").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, sync());
        assertEquals(HEAD + network("Home", "new") + network("Cafe", "latte"), read(conf));
        List<AppConfigService.Profile> profiles = server.appConfig.profiles(user);
        assertEquals(2, profiles.size());
        assertEquals(network("Home", "new") + network("Cafe", "latte"), new String(profiles.get(1).attachment, StandardCharsets.UTF_8));
        assertEquals(2, new JSONObject(profiles.get(1).dataValue).getInt("confMetaVersion"));

        // nothing changed since: nothing moves
        assertEquals(0, sync());
        assertEquals(2, profiles.size());

        // now this phone changes Home after an older cloud change by another phone
        Files.write(conf.toPath(), (HEAD + network("Home", "mine")).getBytes(StandardCharsets.UTF_8));
        conf.setLastModified(System.currentTimeMillis() + 60000L);
        meta = new JSONObject().put("confMetaLastModify", hourAgo).put("confMetaVersion", 3).toString();
        server.appConfig.put(user, "LeSyWifiKey", "LeSyWifiGroup", meta,
                (network("Home", "theirs") + network("Park", "free")).getBytes(StandardCharsets.UTF_8));
        assertEquals(0, sync());
        assertEquals(HEAD + network("Home", "mine") + network("Park", "free"), read(conf));
        String cloud = new String(profiles.get(profiles.size() - 1).attachment, StandardCharsets.UTF_8);
        assertEquals(network("Home", "mine") + network("Park", "free"), cloud);
        assertTrue(new JSONObject(profiles.get(profiles.size() - 1).dataValue).getInt("confMetaVersion") > 3);
    }
}
