package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's MMS cloud service (/mmsapi/, not available): per user it keeps each
 * backed-up message (its metadata and the zip of its parts), keyed by address, date and box. The
 * checksum answers which messages only the device has (c_add), only the server has (s_add) or
 * both hold with another locked flag (diff, the server's); changelocked flips the flag of the
 * listed ones, backup takes a multipart upload ("json" and "file"), phonelist lists what is held
 * and revert sends one message back as its metadata (length in the metadata-length header) and
 * then its zip.
 */
public class MmsService implements CloudServer.Service {

    static class Mms {
        JSONObject meta;
        byte[] zip;
    }

    private final Map<String, List<Mms>> users = new HashMap<String, List<Mms>>();

    private List<Mms> user(String name) {
        return users.computeIfAbsent(name, k -> new ArrayList<Mms>());
    }

    /** The metadata of the messages the user holds. */
    public synchronized List<JSONObject> messages(String user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Mms m : user(user)) {
            list.add(m.meta);
        }
        return list;
    }

    private static String key(JSONObject o) {
        return o.optString("address") + "|" + o.optLong("date") + "|" + o.optInt("type");
    }

    private static Mms find(List<Mms> list, JSONObject like) {
        for (Mms m : list) {
            if (key(m.meta).equals(key(like))) {
                return m;
            }
        }
        return null;
    }

    private static JSONObject entry(JSONObject meta) throws Exception {
        return new JSONObject().put("address", meta.optString("address")).put("date", meta.optLong("date"))
                .put("type", meta.optInt("type")).put("locked", meta.optInt("locked"));
    }

    @Override
    public void handle(CloudServer.Call call) throws Exception {
        String name = call.requireUser();
        synchronized (this) {
            List<Mms> u = user(name);
            if (call.path.equals("checksum")) {
                call.reply(200, checksum(u, new JSONObject(call.text()).optJSONArray("data")).toString());
            } else if (call.path.equals("changelocked")) {
                JSONArray data = new JSONObject(call.text()).optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    Mms m = find(u, data.getJSONObject(i));
                    if (m != null) {
                        m.meta.put("locked", m.meta.optInt("locked") == 0 ? 1 : 0);
                    }
                }
                call.reply(200, "{\"result\":0}");
            } else if (call.path.equals("backup")) {
                Map<String, byte[]> parts = multipart(call);
                Mms m = new Mms();
                m.meta = new JSONObject(new String(parts.get("json"), StandardCharsets.UTF_8));
                m.zip = parts.get("file");
                Mms held = find(u, m.meta);
                if (held != null) {
                    u.remove(held);
                }
                u.add(m);
                call.reply(200, "{\"result\":0}");
            } else if (call.path.equals("phonelist")) {
                JSONArray data = new JSONArray();
                for (Mms m : u) {
                    data.put(entry(m.meta).put("sub", m.meta.opt("subject")).put("body", m.meta.opt("abst")));
                }
                call.reply(200, new JSONObject().put("result", 0).put("data", data).toString());
            } else if (call.path.equals("revert")) {
                Mms m = find(u, new JSONObject(call.text()));
                if (m == null) {
                    throw new CloudServer.HttpError(404, "no such message");
                }
                byte[] meta = m.meta.toString().getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(meta);
                out.write(m.zip);
                call.exchange.getResponseHeaders().set("metadata-length", String.valueOf(meta.length));
                call.reply(200, out.toByteArray());
            } else {
                throw new CloudServer.HttpError(404, call.path);
            }
        }
    }

    private static JSONObject checksum(List<Mms> u, JSONArray device) throws Exception {
        JSONArray cAdd = new JSONArray();
        JSONArray diff = new JSONArray();
        JSONArray sAdd = new JSONArray();
        Map<String, JSONObject> seen = new HashMap<String, JSONObject>();
        for (int i = 0; device != null && i < device.length(); i++) {
            JSONObject e = device.getJSONObject(i);
            seen.put(key(e), e);
            Mms m = find(u, e);
            if (m == null) {
                cAdd.put(e);
            } else if (m.meta.optInt("locked") != e.optInt("locked")) {
                diff.put(entry(m.meta));
            }
        }
        for (Mms m : u) {
            if (!seen.containsKey(key(m.meta))) {
                sAdd.put(entry(m.meta));
            }
        }
        return new JSONObject().put("result", 0).put("c_add", cAdd).put("s_add", sAdd).put("diff", diff);
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(CloudServer.Call call) throws Exception {
        String type = call.header("Content-Type");
        type = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
        byte[] boundary = ("--" + type.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.body();
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
            int headerEnd = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, headerEnd);
            int n = headers.indexOf("name=\"") + 6;
            byte[] content = new byte[next - 2 - (start + headerEnd + 4)];
            System.arraycopy(body, start + headerEnd + 4, content, 0, content.length);
            parts.put(headers.substring(n, headers.indexOf('"', n)), content);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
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
