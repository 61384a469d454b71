package com.lenovo.leos.cloud.lcp.sync.modules.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentType;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.response.DocumentResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocFileUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocPathManager;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DocSyncTest {
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();
    private File docs;

    @Before
    public void setUp() throws Exception {
        System.setProperty("lenovoid.user", "docs" + System.nanoTime());
        CloudTestEnv.start();
        docs = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "MyDocs");
        docs.mkdirs();
    }

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
    }

    /** A local document as the chooser lists it. */
    private DocumentEntity document(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        Map<DocumentType, List<DocumentEntity>> found = new HashMap<DocumentType, List<DocumentEntity>>();
        DocFileUtils.classifyFile(file, found, null);
        DocumentEntity entity = found.values().iterator().next().get(0);
        entity.setPath(dir.getAbsolutePath());
        entity.setName(name);
        return entity;
    }

    private Bundle run(SyncDataType id, final DocChooseResult choice) throws Exception {
        new TaskFactory().submit(id, listener, (name, values) -> "PROBLEM_GET_DOC_ENTITIES".equals(name) ? choice : null);
        Bundle done = listener.next();
        assertNotNull("task finished", done);
        return done;
    }

    /** Everything on the server except nothing: the download chooser's "select all". */
    private Bundle downloadAll(int count) throws Exception {
        return run(SyncDataType.SyncDataKind.DOC,
                new DocChooseResult(true, Collections.<DocumentEntity>emptyList(), "IMPORTANT_DOCUMENT", count));
    }

    /** The documents on the server as the download chooser lists them. */
    private List<DocumentEntity> cloudDocuments() throws Exception {
        String listing = new HttpRequestMachine().getText(DocUtils.createRequest("v1/query?dir=/.system_lenovo_default/"));
        return new DocumentResponse(new JSONObject(listing)).parseDocuments();
    }

    @Test
    public void uploadsTwoDocumentsAndDownloadsThem() throws Exception {
        List<DocumentEntity> chosen = new ArrayList<DocumentEntity>();
        chosen.add(document(docs, "plan.pdf", "the plan"));
        chosen.add(document(docs, "budget.xls", "numbers"));
        Bundle up = run(SyncDataType.SyncDataCategory.DOC, new DocChooseResult(false, chosen, "IMPORTANT_DOCUMENT", 2));
        assertEquals(0, up.getInt("result"));
        assertEquals(2, up.getInt("countOfAdd"));

        Bundle down = downloadAll(2);
        assertEquals(0, down.getInt("result"));
        assertEquals(2, down.getInt("countOfAdd"));
        String target = DocPathManager.getInstance().getPath();
        assertArrayEquals("the plan".getBytes("UTF-8"), Files.readAllBytes(new File(target, "plan.pdf").toPath()));
        assertArrayEquals("numbers".getBytes("UTF-8"), Files.readAllBytes(new File(target, "budget.xls").toPath()));
    }

    @Test
    public void refusesADocumentNameThatClimbsOutOfTheTargetFolder() throws Exception {
        DocumentEntity escape = document(new File(docs, "sub"), "../escape.pdf", "outside");
        Bundle up = run(SyncDataType.SyncDataCategory.DOC,
                new DocChooseResult(false, Collections.singletonList(escape), "IMPORTANT_DOCUMENT", 1));
        assertEquals(0, up.getInt("result"));

        Bundle down = downloadAll(1);
        assertEquals(699, down.getInt("result"));
        assertEquals(0, down.getInt("countOfAdd"));
        assertFalse(new File(new File(DocPathManager.getInstance().getPath()).getParentFile(), "escape.pdf").exists());
    }

    @Test
    public void downloadsEverythingButADocumentRestoredBefore() throws Exception {
        run(SyncDataType.SyncDataCategory.DOC, new DocChooseResult(false,
                Collections.singletonList(document(docs, "plan.pdf", "the plan")), "IMPORTANT_DOCUMENT", 1));
        run(SyncDataType.SyncDataCategory.DOC, new DocChooseResult(false,
                Collections.singletonList(document(docs, "budget.xls", "numbers")), "IMPORTANT_DOCUMENT", 1));
        List<DocumentEntity> cloud = cloudDocuments();
        DocumentEntity plan = cloud.get(0);
        assertEquals("plan.pdf", plan.getName());

        File target = new File(DocPathManager.getInstance().getPath());
        File[] earlier = target.listFiles();
        for (int i = 0; earlier != null && i < earlier.length; i++) {
            earlier[i].delete();
        }

        // the user restores plan.pdf, then everything except it, with the chooser's same entry
        run(SyncDataType.SyncDataKind.DOC, new DocChooseResult(false, Collections.singletonList(plan), "IMPORTANT_DOCUMENT", 1));
        Bundle down = run(SyncDataType.SyncDataKind.DOC,
                new DocChooseResult(true, Collections.singletonList(plan), "IMPORTANT_DOCUMENT", cloud.size()));
        assertEquals(0, down.getInt("result"));
        assertEquals(new TreeSet<String>(Arrays.asList("budget.xls", "plan.pdf")), new TreeSet<String>(Arrays.asList(target.list())));
    }
}
