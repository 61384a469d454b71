package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's contact cloud service (/pimapi/v4/, not available): per user it keeps
 * the contacts (fields, star, group sids), groups (titles) and contact photos that devices back
 * up, under sids it hands out. The checksum call compares what a device lists with what it holds:
 * a contact's checksum is the one its device reported in the last checksum request when it was
 * backed up; groups compare by title, photos by length. A data version counts every change.
 */
public class ContactService implements CloudServer.Service {

    /** One stored contact. */
    static class Contact {
        JSONArray fields = new JSONArray();
        boolean starred;
        JSONArray groups = new JSONArray();
        String crc = "";
        String adler = "";
        /** The data version of the last change to the contact, and to its groups. */
        long changed;
        long groupsChanged;
    }

    static class UserData {
        long version;
        long nextSid = 1001;
        final Map<Long, Contact> contacts = new TreeMap<Long, Contact>();
        final Map<Long, String> groups = new TreeMap<Long, String>();
        final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();
        /** The data version of the last change to each photo. */
        final Map<Long, Long> photoChanged = new HashMap<Long, Long>();
        /** crc and adler of each cid in the last contact checksum request. */
        final Map<Integer, String[]> reported = new HashMap<Integer, String[]>();
    }

    private final Map<String, UserData> users = new HashMap<String, UserData>();
    /** Photos handed out for download by an unguessable path, as a file server would. */
    private final Map<String, byte[]> downloads = new HashMap<String, byte[]>();

    private synchronized UserData user(String name) {
        UserData u = users.get(name);
        if (u == null) {
            u = new UserData();
            users.put(name, u);
        }
        return u;
    }

    /** The user's contacts as stored, by sid: {"fs":[{t,f,v}],"st","cg":[group sid]}. */
    public synchronized Map<Long, JSONObject> contacts(String user) throws Exception {
        Map<Long, JSONObject> map = new TreeMap<Long, JSONObject>();
        for (Map.Entry<Long, Contact> e : user(user).contacts.entrySet()) {
            map.put(e.getKey(), new JSONObject().put("fs", e.getValue().fields).put("st", e.getValue().starred)
                    .put("cg", e.getValue().groups));
        }
        return map;
    }

    /** A change made on the server (as by another device): the contact's fields and group titles. */
    public synchronized void edit(String user, long sid, JSONArray fields, String... groupTitles) throws Exception {
        UserData u = user(user);
        Contact c = u.contacts.get(sid);
        c.fields = fields;
        c.groups = groupSids(u, Arrays.asList(groupTitles));
        c.changed = c.groupsChanged = ++u.version;
    }

    /** A contact added on the server (as by another device) under a sid of the test's choosing. */
    public synchronized void add(String user, long sid, JSONArray fields, String... groupTitles) throws Exception {
        user(user).contacts.put(sid, new Contact());
        edit(user, sid, fields, groupTitles);
    }

    /** A photo set on the server (as by another device) for a contact. */
    public synchronized void setPhoto(String user, long sid, byte[] photo) {
        UserData u = user(user);
        u.photos.put(sid, photo);
        u.photoChanged.put(sid, ++u.version);
    }

    /** The user's group titles by sid. */
    public synchronized Map<Long, String> groups(String user) {
        return new TreeMap<Long, String>(user(user).groups);
    }

    /** The user's photo of a contact sid, or null. */
    public synchronized byte[] photo(String user, long sid) {
        return user(user).photos.get(sid);
    }

    @Override
    public synchronized void handle(CloudServer.Call call) throws Exception {
        UserData u = user(call.requireUser());
        if (call.path.equals("count.action")) {
            // read as plain text by every caller, also with ?ys=true
            CloudServer.Call.send(call.exchange, 200, new JSONObject().put("result", 0)
                    .put("count", String.valueOf(u.contacts.size())).toString().getBytes(StandardCharsets.UTF_8), false);
        } else if (call.path.equals("version.action")) {
            call.reply(200, new JSONObject().put("result", 0).put("version", u.version).toString());
        } else if (call.path.equals("checksum.action")) {
            JSONObject req = new JSONObject(call.text());
            JSONArray listed = arr(req.optJSONArray("ct"));
            for (int i = 0; i < listed.length(); i++) {
                JSONObject it = listed.getJSONObject(i);
                u.reported.put(it.getInt("cid"), new String[] { it.optString("crc"), it.optString("adler") });
            }
            call.reply(200, new JSONObject().put("result", 0).put("mcc", 0).put("ct", diff(checksums(u), listed, "crc", "adler"))
                    .put("cg", diff(titles(u), req.optJSONArray("cg"), "n")).put("pt", photoDiff(u, req.optJSONArray("pt"))).toString());
        } else if (call.path.equals("contactbackup.action")) {
            call.reply(200, new JSONObject().put("result", 0)
                    .put("ct", backupContacts(u, new JSONObject(call.text()).optJSONArray("ct"))).toString());
        } else if (call.path.equals("revert.action")) {
            JSONObject req = new JSONObject(call.text());
            JSONObject reply = new JSONObject().put("result", 0);
            if (req.has("ct")) {
                reply.put("ct", revertContacts(u, req.getJSONArray("ct"), true));
            }
            if (req.has("cg")) {
                reply.put("cg", revertGroups(u, req.getJSONArray("cg")));
            }
            call.reply(200, reply.toString());
        } else if (call.path.equals("categorybackup.action")) {
            call.reply(200, new JSONObject().put("result", 0)
                    .put("cg", backupGroups(u, new JSONObject(call.text()).optJSONArray("cg"))).toString());
        } else if (call.path.equals("stream/photobackup.action")) {
            for (Map.Entry<String, byte[]> part : parts(call).entrySet()) {
                // one photo may be sent once for several contacts: "sid1,sid2"
                for (String sid : part.getKey().split(",")) {
                    u.photos.put(Long.valueOf(sid), part.getValue());
                    u.photoChanged.put(Long.valueOf(sid), ++u.version);
                }
            }
            call.reply(200, "{\"result\":0}");
        } else if (call.path.equals("stream/photorevert.action")) {
            photoRevert(call, u, new JSONObject(call.text()).optJSONArray("pt"));
        } else {
            throw new CloudServer.HttpError(404, call.path);
        }
    }

    /** The two-way sync's calls (/pimapi/v5/). */
    public synchronized void v5(CloudServer.Call call) throws Exception {
        if (call.path.startsWith("stream/")) {
            handle(call);
            return;
        }
        if (call.path.startsWith("photofile/")) {
            byte[] photo = downloads.get(call.path.substring(10));
            if (photo == null) {
                throw new CloudServer.HttpError(404, call.path);
            }
            call.reply(200, photo);
            return;
        }
        UserData u = user(call.requireUser());
        JSONObject req = new JSONObject(call.text());
        long since = req.optLong("version");
        JSONObject reply = new JSONObject().put("result", 0);
        if (call.path.equals("checksum.action") && req.has("ct_cg")) {
            reply.put("ct_cg", membershipDiff(u, req.getJSONArray("ct_cg"), since));
        } else if (call.path.equals("checksum.action")) {
            reply.put("ct", syncDiff(u, req.optJSONObject("ct"), since));
        } else if (call.path.equals("photo/checksum.action")) {
            photoSyncDiff(u, req, reply);
        } else if (call.path.equals("batch/photorevert.action")) {
            // each photo by a download path; none by object store key
            JSONArray psids = arr(req.optJSONArray("pt")), nfs = new JSONArray();
            String base = "http://127.0.0.1:" + call.exchange.getLocalAddress().getPort() + "/pimapi/v5/photofile/";
            for (int i = 0; i < psids.length(); i++) {
                byte[] photo = u.photos.get(psids.getLong(i));
                if (photo != null) {
                    String token = UUID.randomUUID().toString();
                    downloads.put(token, photo);
                    nfs.put(new JSONObject().put("sid", psids.getString(i)).put("path", base + token)
                            .put("adler", adler(photo)));
                }
            }
            reply.put("nfs_pt", nfs).put("object_key", new JSONArray());
        } else if (call.path.equals("contactbackup.action")) {
            reply.put("ct", backupContacts(u, req.optJSONArray("ct")));
        } else if (call.path.equals("contactrevert.action")) {
            reply.put("ct", revertContacts(u, arr(req.optJSONArray("ct")), false));
        } else if (call.path.equals("categorybackup.action")) {
            JSONArray items = arr(req.optJSONArray("ct_cg"));
            for (int i = 0; i < items.length(); i++) {
                Contact c = u.contacts.get(items.getJSONObject(i).getLong("sid"));
                if (c != null) {
                    c.groups = groupSids(u, titles(items.getJSONObject(i).optJSONArray("cg")));
                    c.groupsChanged = ++u.version;
                }
            }
            if (req.optBoolean("delete_empty_cg")) {
                Set<Long> used = new HashSet<Long>();
                for (Contact c : u.contacts.values()) {
                    for (int g = 0; g < c.groups.length(); g++) {
                        used.add(c.groups.getLong(g));
                    }
                }
                u.groups.keySet().retainAll(used);
            }
        } else if (call.path.equals("categoryrevert.action")) {
            JSONArray sids = arr(req.optJSONArray("ct_cg")), out = new JSONArray();
            for (int i = 0; i < sids.length(); i++) {
                Contact c = u.contacts.get(sids.getLong(i));
                if (c != null) {
                    out.put(new JSONObject().put("sid", sids.getLong(i)).put("cg", new JSONArray(groupTitles(u, c))));
                }
            }
            reply.put("ct_cg", out);
        } else {
            throw new CloudServer.HttpError(404, call.path);
        }
        call.reply(200, reply.toString());
    }

    /**
     * The device lists its contacts as "same" or "diff" (changed on it) since its version, "add"
     * (new, with checksums) and "delete"; the reply names what each side must take from the other.
     */
    private JSONObject syncDiff(UserData u, JSONObject ct, long since) throws Exception {
        ct = ct == null ? new JSONObject() : ct;
        JSONArray cAdd = new JSONArray(), dup = new JSONArray(), cDel = new JSONArray(), cDiff = new JSONArray();
        JSONArray sDel = new JSONArray(), sDiff = new JSONArray();
        Set<Long> seen = new HashSet<Long>();
        JSONArray same = arr(ct.optJSONArray("same")), diff = arr(ct.optJSONArray("diff"));
        JSONArray deleted = arr(ct.optJSONArray("delete")), added = arr(ct.optJSONArray("add"));
        for (int i = 0; i < same.length() + diff.length(); i++) {
            long sid = i < same.length() ? same.getLong(i) : diff.getLong(i - same.length());
            seen.add(sid);
            Contact c = u.contacts.get(sid);
            if (c == null) {
                sDel.put(sid);
            } else if (i >= same.length()) {
                cDiff.put(sid);
            } else if (c.changed > since) {
                sDiff.put(sid);
            }
        }
        for (int i = 0; i < deleted.length(); i++) {
            seen.add(deleted.getLong(i));
            if (u.contacts.containsKey(deleted.getLong(i))) {
                cDel.put(deleted.getLong(i));
            }
        }
        Map<Long, String> held = checksums(u);
        held.keySet().removeAll(seen);
        for (int i = 0; i < added.length(); i++) {
            JSONObject it = added.getJSONObject(i);
            u.reported.put(it.getInt("cid"), new String[] { it.optString("crc"), it.optString("adler") });
            Long match = null;
            for (Map.Entry<Long, String> e : held.entrySet()) {
                if (match == null && e.getValue().equals(key(it, "crc", "adler"))) {
                    match = e.getKey();
                }
            }
            if (match == null) {
                cAdd.put(it.getInt("cid"));
            } else {
                held.remove(match);
                seen.add(match);
                dup.put(new JSONObject().put("cid", it.getInt("cid")).put("sid", match));
            }
        }
        return new JSONObject().put("c_add", cAdd).put("dup", dup).put("c_del", cDel).put("c_diff", cDiff)
                .put("s_add", unseen(u.contacts.keySet(), seen)).put("s_del", sDel).put("s_diff", sDiff);
    }

    /** Group titles of each listed contact against the held ones: changed on the device or here. */
    private JSONObject membershipDiff(UserData u, JSONArray items, long since) throws Exception {
        JSONArray cDiff = new JSONArray(), sDiff = new JSONArray(), sAdd = new JSONArray();
        Set<Long> seen = new HashSet<Long>();
        for (int i = 0; i < items.length(); i++) {
            long sid = items.getJSONObject(i).getLong("sid");
            Contact c = u.contacts.get(sid);
            seen.add(sid);
            if (c != null && !new HashSet<String>(groupTitles(u, c)).equals(
                    new HashSet<String>(titles(items.getJSONObject(i).optJSONArray("cg"))))) {
                (c.groupsChanged > since ? sDiff : cDiff).put(sid);
            }
        }
        for (Map.Entry<Long, Contact> e : u.contacts.entrySet()) {
            if (!seen.contains(e.getKey()) && e.getValue().groups.length() > 0) {
                sAdd.put(e.getKey());
            }
        }
        return new JSONObject().put("c_diff", cDiff).put("s_add", sAdd).put("s_diff", sDiff);
    }

    /**
     * Contact photos, each held under its contact's sid (which is also the photo's sid) and
     * compared by adler32: the device lists its photos of synced contacts ("pt") and of new ones
     * ("cpt"). A photo the device changed or the server lacks is "c_diff", one changed here since
     * the device's version "s_diff"; held photos of contacts it did not list are "s_add".
     */
    private void photoSyncDiff(UserData u, JSONObject req, JSONObject reply) throws Exception {
        JSONArray pt = arr(req.optJSONArray("pt")), cpt = arr(req.optJSONArray("cpt"));
        JSONArray cDiff = new JSONArray(), cAdd = new JSONArray(), sDiff = new JSONArray(), sAdd = new JSONArray();
        long since = req.optLong("version");
        Set<Long> seen = new HashSet<Long>();
        for (int i = 0; i < pt.length(); i++) {
            long sid = pt.getJSONObject(i).getLong("sid");
            byte[] photo = u.photos.get(sid);
            seen.add(sid);
            if (!u.contacts.containsKey(sid) || (photo != null && adler(photo).equals(pt.getJSONObject(i).optString("adler")))) {
                continue;
            }
            if (photo != null && u.photoChanged.get(sid) > since) {
                sDiff.put(new JSONObject().put("psid", String.valueOf(sid)).put("csid", String.valueOf(sid)));
            } else {
                cDiff.put(String.valueOf(sid));
            }
        }
        for (int i = 0; i < cpt.length(); i++) {
            cAdd.put(cpt.getJSONObject(i).optString("cid"));
        }
        for (Long sid : u.photos.keySet()) {
            if (!seen.contains(sid) && u.contacts.containsKey(sid)) {
                sAdd.put(new JSONObject().put("psid", String.valueOf(sid)).put("csid", String.valueOf(sid)));
            }
        }
        reply.put("c_diff", cDiff).put("c_add", cAdd).put("s_del", new JSONArray()).put("s_add", sAdd).put("s_diff", sDiff)
                .put("exist", new JSONArray()).put("cexist", new JSONArray());
    }

    private static String adler(byte[] data) {
        Adler32 adler = new Adler32();
        adler.update(data);
        return String.valueOf(adler.getValue());
    }

    private static List<String> titles(JSONArray a) throws Exception {
        List<String> out = new ArrayList<String>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    private static List<String> groupTitles(UserData u, Contact c) throws Exception {
        List<String> out = new ArrayList<String>();
        for (int g = 0; g < c.groups.length(); g++) {
            if (u.groups.containsKey(c.groups.getLong(g))) {
                out.add(u.groups.get(c.groups.getLong(g)));
            }
        }
        return out;
    }

    /** The sids of the titled groups, each made when the user has none of that title. */
    private static JSONArray groupSids(UserData u, List<String> titles) {
        JSONArray out = new JSONArray();
        for (String title : titles) {
            Long sid = null;
            for (Map.Entry<Long, String> e : u.groups.entrySet()) {
                if (sid == null && e.getValue().equals(title)) {
                    sid = e.getKey();
                }
            }
            if (sid == null) {
                sid = u.nextSid++;
                u.groups.put(sid, title);
            }
            out.put(sid);
        }
        return out;
    }

    private static JSONArray arr(JSONArray a) {
        return a == null ? new JSONArray() : a;
    }

    /**
     * The diff of listed entries against the held ones, each held sid with its key (a contact's
     * checksums, a group's title): an entry with a sid is "diff" when its key differs and
     * "s_delete" when not held; one without a sid is "dup" of a held entry with its key, else
     * "c_add"; "s_add" lists the held sids neither listed nor matched.
     */
    private static JSONObject diff(Map<Long, String> held, JSONArray items, String... keyFields) throws Exception {
        JSONArray cAdd = new JSONArray(), dup = new JSONArray(), diff = new JSONArray(), sDelete = new JSONArray();
        Set<Long> seen = new HashSet<Long>();
        List<JSONObject> unmatched = new ArrayList<JSONObject>();
        items = arr(items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (!it.has("sid")) {
                unmatched.add(it);
                continue;
            }
            long sid = it.getLong("sid");
            seen.add(sid);
            if (!held.containsKey(sid)) {
                sDelete.put(String.valueOf(sid));
            } else if (!held.get(sid).equals(key(it, keyFields))) {
                diff.put(String.valueOf(sid));
            }
        }
        for (JSONObject it : unmatched) {
            Long match = null;
            for (Map.Entry<Long, String> e : held.entrySet()) {
                if (match == null && !seen.contains(e.getKey()) && e.getValue().equals(key(it, keyFields))) {
                    match = e.getKey();
                }
            }
            if (match == null) {
                cAdd.put(it.getInt("cid"));
            } else {
                seen.add(match);
                dup.put(new JSONObject().put("cid", it.getInt("cid")).put("sid", String.valueOf(match)));
            }
        }
        return new JSONObject().put("c_add", cAdd).put("dup", dup).put("diff", diff).put("s_delete", sDelete)
                .put("s_add", unseen(held.keySet(), seen));
    }

    private static JSONArray unseen(Set<Long> held, Set<Long> seen) {
        JSONArray out = new JSONArray();
        for (Long sid : held) {
            if (!seen.contains(sid)) {
                out.put(String.valueOf(sid));
            }
        }
        return out;
    }

    private static String key(JSONObject item, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            sb.append(item.optString(f)).append('/');
        }
        return sb.toString();
    }

    private static Map<Long, String> checksums(UserData u) {
        Map<Long, String> held = new TreeMap<Long, String>();
        for (Map.Entry<Long, Contact> e : u.contacts.entrySet()) {
            held.put(e.getKey(), e.getValue().crc + "/" + e.getValue().adler + "/");
        }
        return held;
    }

    private static Map<Long, String> titles(UserData u) {
        Map<Long, String> held = new TreeMap<Long, String>();
        for (Map.Entry<Long, String> e : u.groups.entrySet()) {
            held.put(e.getKey(), e.getValue() + "/");
        }
        return held;
    }

    /** Photos compared by length: diff, s_delete (not held), s_add (held, not listed). */
    private JSONObject photoDiff(UserData u, JSONArray items) throws Exception {
        JSONArray diff = new JSONArray(), sDelete = new JSONArray();
        Set<Long> seen = new HashSet<Long>();
        items = arr(items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            long sid = it.getLong("sid");
            seen.add(sid);
            byte[] photo = u.photos.get(sid);
            if (photo == null) {
                sDelete.put(String.valueOf(sid));
            } else if (photo.length != it.optInt("len")) {
                diff.put(String.valueOf(sid));
            }
        }
        return new JSONObject().put("diff", diff).put("s_delete", sDelete).put("s_add", unseen(u.photos.keySet(), seen));
    }

    private JSONArray backupContacts(UserData u, JSONArray ops) throws Exception {
        JSONArray out = new JSONArray();
        ops = arr(ops);
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            String kind = op.optString("op");
            if (kind.equals("delete")) {
                long sid = op.getLong("sid");
                u.contacts.remove(sid);
                u.photos.remove(sid);
                u.photoChanged.remove(sid);
                out.put(new JSONObject().put("op", "delete").put("sid", sid));
            } else {
                long sid = op.has("sid") ? op.getLong("sid") : u.nextSid++;
                Contact c = new Contact();
                c.fields = arr(op.optJSONArray("fs"));
                c.starred = op.optBoolean("st");
                c.groups = arr(op.optJSONArray("cg"));
                c.changed = c.groupsChanged = u.version + 1;
                String[] sums = u.reported.get(op.getInt("cid"));
                if (sums != null) {
                    c.crc = sums[0];
                    c.adler = sums[1];
                }
                u.contacts.put(sid, c);
                out.put(new JSONObject().put("op", kind).put("cid", op.getInt("cid")).put("sid", sid));
            }
            u.version++;
        }
        return out;
    }

    /** The contacts of the sids; with their group sids for v4 (v5 sends groups by title on their own). */
    private JSONArray revertContacts(UserData u, JSONArray sids, boolean withGroups) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < sids.length(); i++) {
            long sid = Long.parseLong(sids.getString(i));
            Contact c = u.contacts.get(sid);
            if (c == null) {
                out.put(new JSONObject().put("sid", String.valueOf(sid)).put("op", "delete"));
                continue;
            }
            JSONArray groups = new JSONArray();
            for (int g = 0; g < c.groups.length(); g++) {
                groups.put(String.valueOf(c.groups.getLong(g)));
            }
            out.put(new JSONObject().put("sid", String.valueOf(sid)).put("op", "add").put("st", c.starred)
                    .put("fs", c.fields).put("cg", withGroups ? groups : new JSONArray()));
        }
        return out;
    }

    private JSONArray revertGroups(UserData u, JSONArray sids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < sids.length(); i++) {
            long sid = sids.getLong(i);
            String title = u.groups.get(sid);
            out.put(title == null ? new JSONObject().put("sid", String.valueOf(sid)).put("op", "delete")
                    : new JSONObject().put("sid", String.valueOf(sid)).put("n", title).put("op", "add"));
        }
        return out;
    }

    private JSONArray backupGroups(UserData u, JSONArray ops) throws Exception {
        JSONArray out = new JSONArray();
        ops = arr(ops);
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            String kind = op.optString("op");
            JSONObject reply = new JSONObject().put("op", kind).put("cid", op.optInt("cid"));
            if (kind.equals("delete")) {
                long sid = op.getLong("sid");
                u.groups.remove(sid);
                for (Contact c : u.contacts.values()) {
                    for (int g = c.groups.length() - 1; g >= 0; g--) {
                        if (c.groups.getLong(g) == sid) {
                            c.groups.remove(g);
                        }
                    }
                }
                reply.put("sid", sid);
            } else {
                long sid = op.has("sid") ? op.getLong("sid") : u.nextSid++;
                u.groups.put(sid, op.optString("n"));
                reply.put("sid", sid);
            }
            out.put(reply);
            u.version++;
        }
        return out;
    }

    /** Header retLength: the length of the JSON list [{sid,length}] that precedes the photo bytes. */
    private void photoRevert(CloudServer.Call call, UserData u, JSONArray sids) throws Exception {
        JSONArray metas = new JSONArray();
        ByteArrayOutputStream photos = new ByteArrayOutputStream();
        sids = arr(sids);
        for (int i = 0; i < sids.length(); i++) {
            byte[] photo = u.photos.get(sids.getLong(i));
            if (photo != null) {
                metas.put(new JSONObject().put("sid", String.valueOf(sids.getLong(i))).put("length", photo.length));
                photos.write(photo);
            }
        }
        byte[] json = metas.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(json);
        photos.writeTo(body);
        call.exchange.getResponseHeaders().set("retLength", String.valueOf(json.length));
        call.reply(200, body.toByteArray());
    }

    /** The parts of a multipart/form-data body by name; a name "SID:<sid>;ADLER:<adler>" gives the sid. */
    private static Map<String, byte[]> parts(CloudServer.Call call) throws Exception {
        String type = call.header("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back
        String body = new String(call.body(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new TreeMap<String, byte[]>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (head < 0 || nameAt < 0 || nameAt > head) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            if (name.startsWith("SID:")) {
                name = name.substring(4, name.indexOf(';'));
            }
            parts.put(name, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
