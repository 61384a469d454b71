package stubs.cloud;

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
 * Stand-in for the maker's calendar cloud service (/calapi/, not available): per user it keeps the
 * events and sub-events ("partevent") that devices back up, and the birthday, reminder and
 * schedule rows with their photos. A data version counts every change; an entry newer than the
 * version a device last fetched was changed by another device. The checksum calls compute the
 * diffs from the checksums and times it holds; every diff array is always present.
 */
public class CalendarService implements CloudServer.Service {

    /** One stored event, with the checksum its device last reported and the version it changed in. */
    static class Record {
        JSONObject data;
        String checksum = "";
        long version;
    }

    /** One stored birthday, reminder or schedule row. */
    static class Item {
        String type;
        JSONObject row;
        long time;
    }

    static class UserData {
        long version;
        long nextSid;
        final Map<String, Map<Long, Record>> events = new HashMap<String, Map<Long, Record>>();
        /** Checksums of the last checksum request, by "module:cid" and "module:sid". */
        final Map<String, String> reported = new HashMap<String, String>();
        final Map<Long, Item> items = new TreeMap<Long, Item>();
        final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();

        Map<Long, Record> module(String name) {
            Map<Long, Record> m = events.get(name);
            if (m == null) {
                m = new TreeMap<Long, Record>();
                events.put(name, m);
            }
            return m;
        }
    }

    private final Map<String, UserData> users = new HashMap<String, UserData>();

    private UserData user(String name) {
        UserData u = users.get(name);
        if (u == null) {
            u = new UserData();
            users.put(name, u);
        }
        return u;
    }

    /** The events ("event") or sub-events ("partevent") the user holds, as last backed up. */
    public synchronized List<JSONObject> events(String user, String module) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Record r : user(user).module(module).values()) {
            list.add(r.data);
        }
        return list;
    }

    /** The user's rows of one type ("birthday", "reminder", "schedule"). */
    public synchronized List<JSONObject> rows(String user, String type) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Item item : user(user).items.values()) {
            if (item.type.equals(type)) {
                list.add(item.row);
            }
        }
        return list;
    }

    @Override
    public void handle(CloudServer.Call call) throws Exception {
        if (call.path.equals("photo")) {
            byte[] photo;
            synchronized (this) {
                photo = user(call.query.get("u")).photos.get(Long.valueOf(call.query.get("sid")));
            }
            if (photo == null) {
                throw new CloudServer.HttpError(404, "no photo");
            }
            call.reply(200, photo);
            return;
        }
        String name = call.requireUser();
        JSONObject reply;
        synchronized (this) {
            UserData u = user(name);
            if (call.path.equals("v3/checksum.action")) {
                reply = checksum(u, new JSONObject(call.text()));
            } else if (call.path.equals("v3/eventbackup.action")) {
                reply = backup(u, "event", new JSONObject(call.text()));
            } else if (call.path.equals("v1/partbackup.action")) {
                reply = backup(u, "partevent", new JSONObject(call.text()));
            } else if (call.path.equals("v1/eventrevert.action")) {
                reply = revert(u, "event", new JSONObject(call.text()));
            } else if (call.path.equals("v1/partrevert.action")) {
                reply = revert(u, "partevent", new JSONObject(call.text()));
            } else if (call.path.equals("v1/version.action")) {
                reply = ok().put("version", u.version);
            } else if (call.path.equals("v3/synchecksum")) {
                reply = syncChecksum(u, new JSONObject(call.text()));
            } else if (call.path.equals("v3/syncmodify")) {
                reply = syncModify(u, new JSONObject(call.text()));
            } else if (call.path.equals("v3/backbirthphoto")) {
                reply = backPhotos(u, call);
            } else if (call.path.equals("v2/querybirthphoto")) {
                reply = queryPhotos(u, name, call);
            } else if (call.path.equals("v2/querymodifytime")) {
                reply = ok().put("currenttime", String.valueOf(System.currentTimeMillis()));
            } else if (call.path.equals("v2/countinfo")) {
                reply = ok().put("event_version", u.version).put("event_count", u.module("event").size())
                        .put("reminder_count", rows(name, "reminder").size())
                        .put("birthday_count", rows(name, "birthday").size());
            } else {
                throw new CloudServer.HttpError(404, call.path);
            }
        }
        call.reply(200, reply.toString());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", 0);
    }

    private JSONObject checksum(UserData u, JSONObject req) throws Exception {
        long clientVersion = req.optLong("version");
        JSONObject reply = ok();
        for (String module : new String[] { "event", "partevent" }) {
            reply.put(module, diff(u, module, req.optJSONArray(module), clientVersion));
        }
        return reply;
    }

    /** The seven diff arrays of one module, from what the device lists against what is held. */
    private JSONObject diff(UserData u, String module, JSONArray items, long clientVersion) throws Exception {
        Map<Long, Record> store = u.module(module);
        JSONArray cAdd = new JSONArray(), sAdd = new JSONArray(), cDiff = new JSONArray(), sDiff = new JSONArray();
        JSONArray cDelete = new JSONArray(), sDelete = new JSONArray(), dup = new JSONArray();
        Set<Long> listed = new HashSet<Long>();
        List<JSONObject> unsynced = new ArrayList<JSONObject>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long sid = item.optLong("sid");
            String checksum = item.optString("checksum");
            if (sid <= 0) {
                unsynced.add(item);
                continue;
            }
            listed.add(sid);
            u.reported.put(module + ":sid:" + sid, checksum);
            Record r = store.get(sid);
            if (r == null) {
                sDelete.put(sid);
            } else if (!r.checksum.equals(checksum)) {
                (r.version > clientVersion ? sDiff : cDiff).put(sid);
            }
        }
        for (JSONObject item : unsynced) {
            long cid = item.optLong("cid");
            String checksum = item.optString("checksum");
            u.reported.put(module + ":cid:" + cid, checksum);
            Long same = null;
            for (Map.Entry<Long, Record> e : store.entrySet()) {
                if (!listed.contains(e.getKey()) && e.getValue().checksum.equals(checksum)) {
                    same = e.getKey();
                    break;
                }
            }
            if (same != null) {
                listed.add(same);
                dup.put(new JSONObject().put("cid", cid).put("sid", same));
            } else {
                cAdd.put(cid);
            }
        }
        for (Map.Entry<Long, Record> e : store.entrySet()) {
            if (!listed.contains(e.getKey())) {
                (e.getValue().version > clientVersion ? sAdd : cDelete).put(e.getKey());
            }
        }
        return new JSONObject().put("c_add", cAdd).put("s_add", sAdd).put("c_diff", cDiff).put("s_diff", sDiff)
                .put("c_delete", cDelete).put("s_delete", sDelete).put("dup", dup);
    }

    private JSONObject backup(UserData u, String module, JSONObject req) throws Exception {
        Map<Long, Record> store = u.module(module);
        JSONArray done = new JSONArray();
        JSONArray data = req.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            String op = item.optString("op");
            long cid = item.optLong("cid");
            long sid = item.optLong("sid");
            if (op.equals("delete")) {
                store.remove(sid);
            } else {
                String key = op.equals("add") ? module + ":cid:" + cid : module + ":sid:" + sid;
                if (op.equals("add")) {
                    sid = ++u.nextSid;
                }
                Record r = new Record();
                r.data = new JSONObject(item.toString()).put("sid", sid);
                r.data.remove("op");
                r.data.remove("cid");
                String checksum = u.reported.get(key);
                r.checksum = checksum == null ? "" : checksum;
                store.put(sid, r);
            }
            Record r = store.get(sid);
            u.version++;
            if (r != null) {
                r.version = u.version;
            }
            done.put(new JSONObject().put("cid", cid).put("sid", sid).put("op", op));
        }
        return ok().put("data", done);
    }

    private JSONObject revert(UserData u, String module, JSONObject req) throws Exception {
        Map<Long, Record> store = u.module(module);
        JSONArray out = new JSONArray();
        JSONArray sids = req.optJSONArray("sid");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            Record r = store.get(sids.getLong(i));
            if (r != null) {
                out.put(r.data);
            }
        }
        return ok().put("data", out);
    }

    private JSONObject syncChecksum(UserData u, JSONObject req) throws Exception {
        JSONArray serverModify = new JSONArray(), clientModify = new JSONArray();
        Set<Long> listed = new HashSet<Long>();
        JSONArray data = req.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject entry = data.getJSONObject(i);
            long sid = entry.optLong("sid");
            long time = entry.optLong("time");
            listed.add(sid);
            Item item = u.items.get(sid);
            if (item == null || item.time > time) {
                serverModify.put(sid);
            } else if (time > item.time) {
                clientModify.put(sid);
            }
        }
        for (Long sid : u.items.keySet()) {
            if (!listed.contains(sid)) {
                serverModify.put(sid);
            }
        }
        return ok().put("server_modify", serverModify).put("client_modify", clientModify);
    }

    private JSONObject syncModify(UserData u, JSONObject req) throws Exception {
        JSONObject reply = ok();
        for (String type : new String[] { "reminder", "birthday", "schedule" }) {
            reply.put(type, new JSONArray());
        }
        JSONArray data = req.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject row = data.getJSONObject(i);
            String op = row.optString("op");
            long sid = row.optLong("sid");
            if (op.equals("d")) {
                u.items.remove(sid);
                u.photos.remove(sid);
                continue;
            }
            Item item = new Item();
            item.type = row.optString("type");
            item.row = row.optJSONObject("row");
            long time = row.optLong("data_update_time");
            item.time = time > 0 ? time : System.currentTimeMillis();
            if (op.equals("c")) {
                sid = ++u.nextSid;
                reply.getJSONArray(item.type).put(new JSONObject().put("cid", row.optLong("cid")).put("sid", sid));
            }
            u.items.put(sid, item);
        }
        JSONArray out = new JSONArray();
        JSONArray get = req.optJSONArray("get");
        for (int i = 0; get != null && i < get.length(); i++) {
            long sid = get.getLong(i);
            Item item = u.items.get(sid);
            if (item == null) {
                out.put(new JSONObject().put("type", "").put("op", "d").put("sid", sid));
            } else {
                out.put(new JSONObject().put("type", item.type).put("op", "u").put("sid", sid)
                        .put("time", String.valueOf(item.time)).put("row", item.row));
            }
        }
        return reply.put("data", out);
    }

    /** Multipart parts named "sid|file"; a part whose birthday is not held is reported failed. */
    private JSONObject backPhotos(UserData u, CloudServer.Call call) throws Exception {
        String type = call.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(call.body(), StandardCharsets.ISO_8859_1);
        JSONArray failed = new JSONArray();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            long sid = Long.parseLong(name.substring(0, name.indexOf('|')));
            String content = part.substring(headEnd + 4, part.length() - 2);
            if (u.items.containsKey(sid)) {
                u.photos.put(sid, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                failed.put(sid);
            }
        }
        return ok().put("failed", failed);
    }

    private JSONObject queryPhotos(UserData u, String name, CloudServer.Call call) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray sids = new JSONObject(call.text()).optJSONArray("data");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            long sid = sids.getLong(i);
            byte[] photo = u.photos.get(sid);
            if (photo != null) {
                out.put(new JSONObject().put("sid", sid).put("size", photo.length).put("url",
                        "http://" + call.header("Host") + "/calapi/photo?u=" + name + "&sid=" + sid));
            }
        }
        return ok().put("data", out);
    }
}
