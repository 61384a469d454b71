package com.lenovo.leos.cloud.lcp.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotManager;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileOutputPipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CosClientTest {

    @Test
    public void objectUploadedInPartsReadsBackWholeAndByRange() throws Exception {
        CloudTestEnv.start();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        byte[] data = new byte[(5 << 20) / 2];
        new Random(7).nextBytes(data);
        File source = new File(dir, "photo.bin");
        FileOutputStream out = new FileOutputStream(source);
        out.write(data);
        out.close();

        CosClient bucket = PilotManager.getInstance().openBucket("gallery");
        Map<String, String> callback = new HashMap<String, String>();
        callback.put("callback_albumid", "7");
        UploadFuture.TaskResult result = bucket.upload(new FileInputPipe(source, "image/jpeg"), callback).getResult();
        assertTrue(result.getExceptions().toString(), result.getExceptions().isEmpty());
        URL location = new URL(result.getUrls().get(0));
        assertEquals("callback_albumid=7", location.getQuery());
        String key = location.getPath().substring(location.getPath().lastIndexOf('/') + 1);

        final Map<String, byte[]> whole = new HashMap<String, byte[]>();
        bucket.downloadBatch(Collections.singletonList(key), new CloudTestEnv.FinishedRuns(), (k, bytes) -> whole.put(k, bytes));
        assertArrayEquals(data, whole.get(key));

        File target = new File(dir, "copy.bin");
        FileOutputPipe pipe = new FileOutputPipe(location.toString(), data.length, target.getPath(), null, new CloudTestEnv.FinishedRuns());
        UploadFuture.TaskResult read = bucket.downloadToPipe(pipe).getResult();
        assertTrue(read.getExceptions().toString(), read.getExceptions().isEmpty());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }
}
