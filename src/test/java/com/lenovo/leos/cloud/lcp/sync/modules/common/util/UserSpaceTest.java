package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotManager;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class UserSpaceTest {

    @Test
    public void spaceShowsWhatTheServerStores() throws Exception {
        CloudServer server = CloudTestEnv.start();
        long[] before = UserSpace.getSpaceInfo();
        assertEquals(server.quota, before[0]);

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1000]);
        out.close();
        UploadFuture.TaskResult result = PilotManager.getInstance().openBucket("doc")
                .upload(new FileInputPipe(file), null).getResult();
        assertTrue(result.getExceptions().isEmpty());

        long[] after = UserSpace.getSpaceInfo();
        assertEquals(before[1] - 1000, after[1]);
        Prefs.remove("user_space");
        assertEquals((server.quota - after[1]) + "##" + server.quota, UserSpace.getUserSpace());
    }
}
