package com.lenovo.leos.cloud.lcp.sync.modules.appv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Parcel;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.cache.AppInfoCache;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.download.RestoreFiles;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.Version;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.StoragePaths;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.cloud.AppService;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AppSyncTest {
    private static final String PKG = "com.example.notes";
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
        System.clearProperty("app.root.su");
    }

    /** A small apk: a zip with a manifest and code entry. */
    private File makeApk() throws Exception {
        File apk = new File(context.getFilesDir(), "notes.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        for (String name : new String[] { "AndroidManifest.xml", "classes.dex" }) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write((name + " of " + PKG).getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        return apk;
    }

    private static PackageInfo packageInfo(File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = 3;
        info.versionName = "1.2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        return info;
    }

    /** The cloud app as a screen would hand it over: parcelled. */
    private static CloudAppInfo cloudApp(AppService.Apk stored, String url) {
        Version version = new Version();
        version.setVersionCode(stored.versionCode);
        version.setVersionName(stored.versionName);
        version.setSize(stored.data.length);
        version.setUrl(url);
        Parcel p = Parcel.obtain();
        p.writeString("Notes");
        p.writeString(stored.packageName);
        p.writeString(null);
        p.writeString(null);
        p.writeLong(0);
        p.writeLong(0);
        p.writeSerializable(null);
        p.writeString(null);
        p.writeInt(0);
        p.writeParcelable(version, 0);
        p.writeList(new ArrayList<Version>());
        p.setDataPosition(0);
        CloudAppInfo app = CloudAppInfo.CREATOR.createFromParcel(p);
        p.recycle();
        return app;
    }

    @Test
    public void backsUpTheApkAndRestoresItThroughTheInstallers() throws Exception {
        String user = "apps" + System.nanoTime();
        System.setProperty("lenovoid.user", user);
        System.setProperty("app.root.su", "/nonexistent/su"); // a phone without root
        CloudServer server = CloudTestEnv.start();
        File apk = makeApk();
        shadowOf(context.getPackageManager()).installPackage(packageInfo(apk));
        // the device's storage: mounted, with room for the download and the install
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        sdcard.mkdirs();
        ShadowStatFs.registerStats(sdcard, 100000, 100000, 100000);
        ShadowStatFs.registerStats(StoragePaths.getDefaultPath(), 100000, 100000, 100000);
        final List<Map<String, Object>> installStates = new ArrayList<Map<String, Object>>();
        ConflictResolver resolver = new ConflictResolver() {
            @Override
            public Object resolve(String name, Map<String, Object> values) {
                if ("PROBLEM_RETURN_INSTALL_STATE".equals(name)) {
                    installStates.add(values);
                }
                return null;
            }
        };

        AppInfoCache.setApps(Arrays.asList(LocalAppUtils.loadAppInfo(context, PKG)));
        new TaskFactory().submit(SyncDataType.SyncDataCategory.APP, listener, resolver);
        assertEquals(0, listener.next().getInt("result"));
        AppService.Apk stored = server.apps.backups(user).get(PKG);
        assertNotNull(stored);
        assertEquals(3, stored.versionCode);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), stored.data);
        assertEquals(0, AppInfoCache.getApps().size());

        // backing up again only links the apk the server holds: nothing is uploaded twice
        AppInfoCache.setApps(Arrays.asList(LocalAppUtils.loadAppInfo(context, PKG)));
        new TaskFactory().submit(SyncDataType.SyncDataCategory.APP, listener, resolver);
        assertEquals(0, listener.next().getInt("result"));
        assertSame(stored, server.apps.backups(user).get(PKG));

        // a new phone: the app is gone; the restore downloads it and tries each installer
        shadowOf(context.getPackageManager()).removePackage(PKG);
        File download = RestoreFiles.getApkTempFile(PKG);
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(download.getPath(), packageInfo(download));
        CloudAppInfo cloud = cloudApp(stored, server.apps.url(stored));
        AppInfoCache.setApps(Arrays.asList(cloud));
        new TaskFactory().submit(SyncDataType.SyncDataKind.APP, listener, resolver);
        // no system installer permission, no root and no app store here: nothing installs it, the
        // run says so (the installers' code, one app not installed) and keeps the apk for the user
        android.os.Bundle done = listener.next();
        assertEquals(0, done.getInt("result"));
        assertEquals(1, done.getInt("countOfNotInstall"));
        assertEquals(-999, done.getInt("APP_INSTALLER_RESULT_CODE"));
        assertEquals(1, installStates.size());
        assertEquals(PKG, ((CloudAppInfo) installStates.get(0).get("APP_INSTALLER_CLOUD_INFO")).getPackageName());
        assertArrayEquals(stored.data, Files.readAllBytes(download.toPath()));
    }
}
