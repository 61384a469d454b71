package com.lenovo.leos.cloud.lcp.sync.modules.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.impl.NormalAlbumQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserRegistry;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoCacheLoader;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;
import com.lenovo.leos.cloud.lcp.util.ExternalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import host.HostStandIns;

@RunWith(RobolectricTestRunner.class)
public class PhotoSyncTest {
    private static final String ALBUM = "4711";
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();
    private final List<Long> picked = new ArrayList<Long>();
    private File camera;

    @Before
    public void setUp() throws Exception {
        System.setProperty("lenovoid.user", "photos" + System.nanoTime());
        HostStandIns.register();
        CloudTestEnv.start();
        camera = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Travel");
        camera.mkdirs();
    }

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
    }

    /** A noisy PNG (large enough for the media filter) in the album, as the media scanner lists it. */
    private File addImage(String name, int seed) throws Exception {
        BufferedImage image = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 80; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File file = new File(camera, name);
        ImageIO.write(image, "png", file);
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("title", name);
        v.put("mime_type", "image/png");
        v.put("bucket_id", ALBUM);
        v.put("bucket_display_name", "Travel");
        v.put("_size", file.length());
        v.put("date_modified", file.lastModified() / 1000);
        picked.add(ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)));
        return file;
    }

    /** What the album screens hand on: the chosen album with its checked items, loaded for the task. */
    private Bundle run(SyncDataType id, int albumType, List<Long> checked) throws Exception {
        Album album = new Album();
        album.albumId = ALBUM;
        ImageChooser chooser = new ImageChooser(album);
        chooser.setCheckedIds(new ArrayList<Long>(checked));
        ChooserRegistry.register(chooser);
        PhotoCacheLoader.getInstance(albumType, true).startLoad();
        new TaskFactory().submit(id, listener, (name, values) -> "PROBLEM_RESOVLER_ALBUM_ID".equals(name) ? ALBUM : null);
        Bundle done = listener.next();
        assertNotNull("task finished", done);
        return done;
    }

    private List<ImageInfo> cloudAlbum() throws Exception {
        Album album = new Album();
        album.albumId = ALBUM;
        return NormalAlbumQuery.getInstance().listMedia(album, 0, 0);
    }

    @Test
    public void backsUpOnlyTheImagesTheCloudLacks() throws Exception {
        addImage("beach.png", 1);
        addImage("hill.png", 2);
        Bundle first = run(SyncDataType.SyncDataCategory.PHOTO, 0, picked);
        assertEquals(0, first.getInt("result"));
        assertEquals(2, first.getInt("countOfAdd"));
        assertEquals(0, first.getInt("countOfFast"));
        assertEquals(2, cloudAlbum().size());

        addImage("lake.png", 3);
        Bundle second = run(SyncDataType.SyncDataCategory.PHOTO, 0, picked);
        assertEquals(0, second.getInt("result"));
        assertEquals(second.toString(), 3, second.getInt("countOfAdd"));
        assertEquals(2, second.getInt("countOfFast"));
        List<ImageInfo> cloud = cloudAlbum();
        assertEquals(3, cloud.size());
        assertEquals("lake.png", cloud.get(2).originalName);
    }

    @Test
    public void restoresTheAlbumIntoAnEmptyFolder() throws Exception {
        File beach = addImage("beach.png", 1);
        File hill = addImage("hill.png", 2);
        assertEquals(0, run(SyncDataType.SyncDataCategory.PHOTO, 0, picked).getInt("result"));
        List<ImageInfo> cloud = cloudAlbum();
        List<Long> cloudIds = new ArrayList<Long>();
        for (ImageInfo info : cloud) {
            cloudIds.add(info.mediaId);
        }
        ShadowStatFs.registerStats("/", 10000, 10000, 10000); // the device's free space
        File target = new File(ExternalStorage.getDownloadDirectory(), "Photo");
        assertTrue(!target.exists() || target.list().length == 0);

        Bundle restored = run(SyncDataType.SyncDataKind.PHOTO, 1, cloudIds);
        assertEquals(0, restored.getInt("result"));
        assertEquals(2, restored.getInt("countOfAdd"));
        for (ImageInfo info : cloud) {
            File original = info.originalName.equals("beach.png") ? beach : hill;
            String restoredName = info.originalName.replace(".png", "-" + info.mediaId + ".png");
            assertArrayEquals(Files.readAllBytes(original.toPath()),
                    Files.readAllBytes(new File(target, restoredName).toPath()));
        }
    }
}
