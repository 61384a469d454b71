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
            call.reply(200, new JSONObject().put("result", 0).put("mcc", 0).put("ct", contactDiff(u, req.optJSONArray("ct")))
                    .put("cg", groupDiff(u, req.optJSONArray("cg"))).put("pt", photoDiff(u, req.optJSONArray("pt"))).toString());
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

    /** c_add: new cids; dup: new cids whose checksum a stored contact has; diff/s_delete/s_add by sid. */
    private JSONObject contactDiff(UserData u, JSONArray items) throws Exception {
        JSONArray cAdd = new JSONArray(), dup = new JSONArray(), diff = new JSONArray(), sDelete = new JSONArray();
        Set<Long> seen = new HashSet<Long>();
        List<JSONObject> unmatched = new ArrayList<JSONObject>();
        items = arr(items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            u.reported.put(it.getInt("cid"), new String[] { it.optString("crc"), it.optString("adler") });
            if (!it.has("sid")) {
                unmatched.add(it);
                continue;
            }
            long sid = it.getLong("sid");
            Contact c = u.contacts.get(sid);
            seen.add(sid);
            if (c == null) {
                sDelete.put(String.valueOf(sid));
            } else if (!c.crc.equals(it.optString("crc")) || !c.adler.equals(it.optString("adler"))) {
                diff.put(String.valueOf(sid));
            }
        }
        for (JSONObject it : unmatched) {
            Long match = null;
            for (Map.Entry<Long, Contact> e : u.contacts.entrySet()) {
                if (!seen.contains(e.getKey()) && e.getValue().crc.equals(it.optString("crc"))
                        && e.getValue().adler.equals(it.optString("adler"))) {
                    match = e.getKey();
                    break;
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
                .put("s_add", unseen(u.contacts.keySet(), seen));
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

    /** As for contacts, groups compared by title. */
    private JSONObject groupDiff(UserData u, JSONArray items) throws Exception {
        JSONArray cAdd = new JSONArray(), dup = new JSONArray(), diff = new JSONArray(), sDelete = new JSONArray();
        Set<Long> seen = new HashSet<Long>();
        items = arr(items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (it.has("sid")) {
                long sid = it.getLong("sid");
                seen.add(sid);
                String title = u.groups.get(sid);
                if (title == null) {
                    sDelete.put(String.valueOf(sid));
                } else if (!title.equals(it.optString("n"))) {
                    diff.put(String.valueOf(sid));
                }
                continue;
            }
            Long match = null;
            for (Map.Entry<Long, String> e : u.groups.entrySet()) {
                if (!seen.contains(e.getKey()) && e.getValue().equals(it.optString("n"))) {
                    match = e.getKey();
                    break;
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
                .put("s_add", unseen(u.groups.keySet(), seen));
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
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.body();
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, byte[]> parts = new TreeMap<String, byte[]>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(data, delimiter, start);
            if (next < 0) {
                break;
            }
            String head = new String(data, start, Math.min(next - start, 1024), StandardCharsets.ISO_8859_1);
            int headEnd = head.indexOf("\r\n\r\n");
            int nameAt = head.indexOf("name=\"") + 6;
            String name = head.substring(nameAt, head.indexOf('"', nameAt));
            if (name.startsWith("SID:")) {
                name = name.substring(4, name.indexOf(';'));
            }
            int from = start + headEnd + 4;
            byte[] part = new byte[next - from];
            System.arraycopy(data, from, part, 0, part.length);
            parts.put(name, part);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
