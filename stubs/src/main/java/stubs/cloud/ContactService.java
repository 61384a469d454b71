package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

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
    }

    static class UserData {
        long version;
        long nextSid = 1001;
        final Map<Long, Contact> contacts = new TreeMap<Long, Contact>();
        final Map<Long, String> groups = new TreeMap<Long, String>();
        final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();
        /** crc and adler of each cid in the last contact checksum request. */
        final Map<Integer, String[]> reported = new HashMap<Integer, String[]>();
    }

    private final Map<String, UserData> users = new HashMap<String, UserData>();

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
            call.reply(200, new JSONObject().put("result", 0).put("count", String.valueOf(u.contacts.size())).toString());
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
                reply.put("ct", revertContacts(u, req.getJSONArray("ct")));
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
                u.photos.put(Long.valueOf(part.getKey()), part.getValue());
                u.version++;
            }
            call.reply(200, "{\"result\":0}");
        } else if (call.path.equals("stream/photorevert.action")) {
            photoRevert(call, u, new JSONObject(call.text()).optJSONArray("pt"));
        } else {
            throw new CloudServer.HttpError(404, call.path);
        }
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
                out.put(new JSONObject().put("op", "delete").put("sid", sid));
            } else {
                long sid = op.has("sid") ? op.getLong("sid") : u.nextSid++;
                Contact c = new Contact();
                c.fields = arr(op.optJSONArray("fs"));
                c.starred = op.optBoolean("st");
                c.groups = arr(op.optJSONArray("cg"));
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

    private JSONArray revertContacts(UserData u, JSONArray sids) throws Exception {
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
                    .put("fs", c.fields).put("cg", groups));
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
