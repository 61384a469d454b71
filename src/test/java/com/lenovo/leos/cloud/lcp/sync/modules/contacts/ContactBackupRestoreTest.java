package com.lenovo.leos.cloud.lcp.sync.modules.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.lcp.CloudTestEnv;
import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.AdlerChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.local.LocalChangeDetector;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;
import com.lenovo.leos.cloud.lcp.util.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import host.HostStandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ContactBackupRestoreTest {
    private static final byte[] PHOTO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5 };
    private CloudServer server;
    private ContentResolver resolver;
    private String user;
    private final CloudTestEnv.FinishedRuns listener = new CloudTestEnv.FinishedRuns();

    @Before
    public void setUp() throws Exception {
        user = "contacts" + System.nanoTime();
        System.setProperty("lenovoid.user", user);
        HostStandIns.register();
        server = CloudTestEnv.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        contactsChanged();
    }

    /**
     * The SDK keeps a snapshot of the phone's contacts for the process and drops it when told of a
     * change, as its host does when the contacts change.
     */
    private static void contactsChanged() {
        com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactCache.getInstance().clear();
        LocalChangeDetector.getInstance().markDirty();
    }

    @After
    public void tearDown() {
        System.clearProperty("lenovoid.user");
    }

    private long insert(Uri uri, ContentValues v) {
        return ContentUris.parseId(resolver.insert(uri, v));
    }

    private long addGroup(String title) {
        ContentValues v = new ContentValues();
        v.put(Groups.TITLE, title);
        return insert(Groups.CONTENT_URI, v);
    }

    private void addData(long raw, String mimetype, String data1, byte[] blob) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, data1);
        if (blob != null) {
            v.put(Data.DATA15, blob);
        }
        insert(Data.CONTENT_URI, v);
    }

    private long addContact(String name, String phone, long group, byte[] photo) {
        long raw = insert(RawContacts.CONTENT_URI, new ContentValues());
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        v.put(StructuredName.GIVEN_NAME, name.split(" ")[0]);
        v.put(StructuredName.FAMILY_NAME, name.split(" ")[1]);
        insert(Data.CONTENT_URI, v);
        addData(raw, Phone.CONTENT_ITEM_TYPE, phone, null);
        addData(raw, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group), null);
        if (photo != null) {
            addData(raw, Photo.CONTENT_ITEM_TYPE, null, photo);
        }
        return raw;
    }

    /** Three contacts in two groups, Ann with a photo. */
    private long[] addThree() {
        long family = addGroup("Family");
        long work = addGroup("Work");
        return new long[] { addContact("Ann Lee", "5551001", family, PHOTO), addContact("Bob Ray", "5551002", work, null),
                addContact("Cid Moe", "5551003", work, null) };
    }

    private int run(SyncDataType id) throws Exception {
        return run(id, null);
    }

    private int run(SyncDataType id, ConflictResolver resolver) throws Exception {
        new TaskFactory().submit(id, listener, resolver);
        return listener.next().getInt("result");
    }

    /** Each held contact's name with the titles of its groups, e.g. "Ann Lee [Family]". */
    private List<String> cloudContacts() throws Exception {
        Map<Long, String> groups = server.contacts.groups(user);
        List<String> out = new ArrayList<String>();
        for (JSONObject c : server.contacts.contacts(user).values()) {
            String name = null;
            JSONArray fs = c.getJSONArray("fs");
            for (int i = 0; i < fs.length(); i++) {
                if ("NAME".equals(fs.getJSONObject(i).getString("t"))) {
                    JSONObject v = fs.getJSONObject(i).getJSONObject("v");
                    name = v.getString("givenName") + " " + v.getString("familyName");
                }
            }
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < c.getJSONArray("cg").length(); i++) {
                titles.add(groups.get(c.getJSONArray("cg").getLong(i)));
            }
            out.add(name + " " + titles);
        }
        Collections.sort(out);
        return out;
    }

    /** The same view of the phone: each live raw contact's name with its group titles. */
    private List<String> localContacts() {
        Map<Long, String> groups = new TreeMap<Long, String>();
        Cursor g = resolver.query(Groups.CONTENT_URI, new String[] { "_id", "title" }, "deleted=0", null, null);
        while (g.moveToNext()) {
            groups.put(g.getLong(0), g.getString(1));
        }
        g.close();
        List<String> out = new ArrayList<String>();
        Cursor r = resolver.query(RawContacts.CONTENT_URI, new String[] { "_id" }, "deleted=0", null, null);
        while (r.moveToNext()) {
            String name = null;
            List<String> titles = new ArrayList<String>();
            Cursor d = resolver.query(Data.CONTENT_URI, new String[] { "mimetype", "data1", "data2", "data3" }, "raw_contact_id=?",
                    new String[] { r.getString(0) }, null);
            while (d.moveToNext()) {
                if (StructuredName.CONTENT_ITEM_TYPE.equals(d.getString(0))) {
                    name = d.getString(2) + " " + d.getString(3);
                } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(d.getString(0))) {
                    titles.add(groups.get(Long.valueOf(d.getString(1))));
                }
            }
            d.close();
            out.add(name + " " + titles);
        }
        r.close();
        Collections.sort(out);
        return out;
    }

    @Test
    public void backupLeavesContactsGroupsAndPhotoOnTheServer() throws Exception {
        long[] raws = addThree();
        assertEquals(0, run(SyncDataType.SyncDataCategory.CONTACT));
        assertEquals("[Ann Lee [Family], Bob Ray [Work], Cid Moe [Work]]", cloudContacts().toString());
        String annSid = ContactCache.getCachedSid((int) raws[0], user);
        assertArrayEquals(PHOTO, server.contacts.photo(user, Long.parseLong(annSid)));
    }

    @Test
    public void restoreIntoAnEmptyPhoneBringsContactsGroupsAndPhotoBack() throws Exception {
        addThree();
        assertEquals(0, run(SyncDataType.SyncDataCategory.CONTACT));
        // an empty phone: no contacts, no groups, no mapping to the cloud
        Uri.Builder wipe = ContactsContract.AUTHORITY_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true");
        resolver.delete(wipe.path("raw_contacts").build(), null, null);
        resolver.delete(wipe.path("groups").build(), null, null);
        ContactCache.clearCachedSids(user);
        assertEquals(0, localContacts().size());

        assertEquals(0, run(SyncDataType.SyncDataKind.CONTACT));
        assertEquals("[Ann Lee [Family], Bob Ray [Work], Cid Moe [Work]]", localContacts().toString());
        Cursor photo = resolver.query(Data.CONTENT_URI, new String[] { "data15" }, "mimetype=?",
                new String[] { Photo.CONTENT_ITEM_TYPE }, null);
        assertEquals(1, photo.getCount());
        photo.moveToFirst();
        assertArrayEquals(PHOTO, photo.getBlob(0));
        photo.close();
    }

    @Test
    public void ofTwoEqualContactsBackupKeepsTheOneWithAPhoto() throws Exception {
        long family = addGroup("Family");
        addContact("Bob Ray", "5551002", family, null);
        // once the cloud holds contacts, a backup compares checksums and drops local duplicates
        assertEquals(0, run(SyncDataType.SyncDataCategory.CONTACT));
        addContact("Ann Lee", "5551001", family, null);
        long withPhoto = addContact("Ann Lee", "5551001", family, PHOTO);
        contactsChanged();
        assertEquals(0, run(SyncDataType.SyncDataCategory.CONTACT));
        assertEquals("[Ann Lee [Family], Bob Ray [Family]]", localContacts().toString());
        Cursor ann = resolver.query(RawContacts.CONTENT_URI, new String[] { "_id" }, "deleted=0 AND _id=?",
                new String[] { String.valueOf(withPhoto) }, null);
        assertEquals(1, ann.getCount());
        ann.close();
    }

    @Test
    public void aBirthdayWithoutAYearComesBackWhole() throws Exception {
        long raw = addContact("Ann Lee", "5551001", addGroup("Family"), null);
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        v.put(Event.START_DATE, "--03-10");
        v.put(Event.TYPE, Event.TYPE_BIRTHDAY);
        insert(Data.CONTENT_URI, v);
        assertEquals(0, run(SyncDataType.SyncDataCategory.CONTACT));
        Uri.Builder wipe = ContactsContract.AUTHORITY_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true");
        resolver.delete(wipe.path("raw_contacts").build(), null, null);
        resolver.delete(wipe.path("groups").build(), null, null);
        ContactCache.clearCachedSids(user);

        assertEquals(0, run(SyncDataType.SyncDataKind.CONTACT));
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Event.START_DATE }, "mimetype=?",
                new String[] { Event.CONTENT_ITEM_TYPE }, null);
        assertTrue(c.moveToFirst());
        assertEquals("--03-10", c.getString(0));
        c.close();
    }

    @Test
    public void aContactDeletedLocallyIsDeletedOnTheServerAtTheNextBackup() throws Exception {
        long[] raws = addThree();
        assertEquals(0, run(SyncDataType.SyncDataCategory.CONTACT));
        resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raws[1]), null, null);
        assertEquals(0, run(SyncDataType.SyncDataCategory.CONTACT));
        assertEquals("[Ann Lee [Family], Cid Moe [Work]]", cloudContacts().toString());
    }

    @Test
    public void twoWaySyncMergesAServerEditAndALocalAdd() throws Exception {
        long work = addGroup("Work");
        long ann = addContact("Ann Lee", "5551001", work, PHOTO);
        long bob = addContact("Bob Ray", "5551002", work, null);
        // the first sync backs the phone up, Ann's photo with it
        assertEquals(0, run(SyncDataType.SyncTaskType.CONTACT));
        assertEquals("[Ann Lee [Work], Bob Ray [Work]]", cloudContacts().toString());
        assertArrayEquals(PHOTO, server.contacts.photo(user, Long.parseLong(ContactCache.getCachedSid((int) ann, user))));

        // another device renames Bob, moves him to Family and gives him a photo; this phone adds Dan
        long bobSid = Long.parseLong(ContactCache.getCachedSid((int) bob, user));
        server.contacts.edit(user, bobSid, new JSONArray(
                "[{'t':'NAME','f':'-1','v':{'givenName':'Robert','familyName':'Ray'}},{'t':'PHONE','f':'WORK','v':'5551002'}]"),
                "Family");
        byte[] bobPhoto = { 7, 7, 7 };
        server.contacts.setPhoto(user, bobSid, bobPhoto);
        addContact("Dan Fox", "5551004", work, null);
        contactsChanged();
        Prefs.putInt("CONTACT_SYNC_RULE", 0);
        assertEquals(0, run(SyncDataType.SyncTaskType.CONTACT));
        String both = "[Ann Lee [Work], Dan Fox [Work], Robert Ray [Family]]";
        assertEquals(both, localContacts().toString());
        assertEquals(both, cloudContacts().toString());
        Cursor photo = resolver.query(Data.CONTENT_URI, new String[] { "data15" }, "mimetype=? AND raw_contact_id=?",
                new String[] { Photo.CONTENT_ITEM_TYPE, String.valueOf(bob) }, null);
        assertEquals(true, photo.moveToFirst());
        assertArrayEquals(bobPhoto, photo.getBlob(0));
        photo.close();
    }

    /**
     * A contact that another device stored under a sid beyond the int range comes down with the
     * first run, and stays mapped to that sid: the next run doesn't upload it as new.
     */
    private void keepsAServerSidBeyondTheIntRange(SyncDataType first, SyncDataType next) throws Exception {
        long sid = 3000000000L;
        server.contacts.add(user, sid, new JSONArray(
                "[{'t':'NAME','f':'-1','v':{'givenName':'Eve','familyName':'Day'}},{'t':'PHONE','f':'WORK','v':'5551005'}]"),
                "Family");
        assertEquals(0, run(first));
        assertEquals("[Eve Day [Family]]", localContacts().toString());
        contactsChanged();
        assertEquals(0, run(next));
        assertEquals("[" + sid + "]", server.contacts.contacts(user).keySet().toString());
    }

    @Test
    public void restoreKeepsAServerSidBeyondTheIntRange() throws Exception {
        keepsAServerSidBeyondTheIntRange(SyncDataType.SyncDataKind.CONTACT, SyncDataType.SyncDataCategory.CONTACT);
    }

    @Test
    public void twoWaySyncKeepsAServerSidBeyondTheIntRange() throws Exception {
        Prefs.putInt("CONTACT_SYNC_RULE", 0);
        keepsAServerSidBeyondTheIntRange(SyncDataType.SyncTaskType.CONTACT, SyncDataType.SyncTaskType.CONTACT);
    }

    @Test
    public void aLargeDeleteAsksTheResolverAndGoesOnOnlyWhenTold() throws Exception {
        long work = addGroup("Work");
        List<Long> raws = new ArrayList<Long>();
        for (int i = 0; i < 21; i++) {
            raws.add(addContact("Person " + i, "55520" + i, work, null));
        }
        assertEquals(0, run(SyncDataType.SyncTaskType.CONTACT));
        for (long raw : raws.subList(0, 20)) {
            resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw), null, null);
        }
        contactsChanged();
        final List<String> asked = new ArrayList<String>();
        Prefs.putInt("CONTACT_SYNC_RULE", 0);
        assertEquals(1, run(SyncDataType.SyncTaskType.CONTACT, (name, values) -> {
            asked.add(name);
            return null;
        }));
        assertEquals(true, asked.contains("problemSyncRuleContinue"));
        assertEquals(21, cloudContacts().size());

        // told to go on, the sync deletes them on the server
        assertEquals(0, run(SyncDataType.SyncTaskType.CONTACT,
                (name, values) -> "problemSyncRuleContinue".equals(name) ? Boolean.TRUE : null));
        assertEquals("[Person 20 [Work]]", cloudContacts().toString());
    }

    @Test
    public void anotherAccountDoesNotReadThePreviousAccountsPortraits() {
        ContactCache.putContactPortrait(null, AdlerChecksum.create(7, "server", "client"), user);
        assertNull(ContactCache.getContactPortrait(7, "other" + System.nanoTime()));
    }
}
