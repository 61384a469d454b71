package stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the maker's profile service (/appconfig/, not available): per user it keeps the
 * profiles devices upload (key, category, data value and an attached file), answers the latest
 * profile of a key and category and a profile by id, and serves each attachment under an
 * unguessable link.
 */
public class AppConfigService implements CloudServer.Service {

    /** One uploaded profile. */
    public static class Profile {
        public long id;
        public String key;
        public String category;
        public String dataValue;
        public byte[] attachment;
        String token;
    }

    private final CloudServer server;
    private final Map<String, List<Profile>> users = new HashMap<String, List<Profile>>();
    private final Map<String, Profile> attachments = new HashMap<String, Profile>();
    private long nextId = 1;

    AppConfigService(CloudServer server) {
        this.server = server;
    }

    /** The user's profiles in upload order. */
    public synchronized List<Profile> profiles(String user) {
        List<Profile> list = users.get(user);
        if (list == null) {
            list = new ArrayList<Profile>();
            users.put(user, list);
        }
        return list;
    }

    /** Stores a profile for the user, as an upload would, and returns it. */
    public synchronized Profile put(String user, String key, String category, String dataValue, byte[] attachment) {
        Profile p = new Profile();
        p.id = nextId++;
        p.key = key;
        p.category = category;
        p.dataValue = dataValue;
        p.attachment = attachment;
        p.token = UUID.randomUUID().toString();
        profiles(user).add(p);
        attachments.put(p.token, p);
        return p;
    }

    @Override
    public synchronized void handle(CloudServer.Call call) throws Exception {
        if (call.path.startsWith("v1/attachment/")) {
            Profile p = attachments.get(call.path.substring("v1/attachment/".length()));
            if (p == null) {
                throw new CloudServer.HttpError(404, call.path);
            }
            call.reply(200, p.attachment);
            return;
        }
        String user = call.requireUser();
        JSONObject reply = new JSONObject().put("result", 0);
        if (call.path.equals("v1/upload")) {
            Map<String, byte[]> parts = parts(call);
            Profile p = put(user, text(parts.get("key")), text(parts.get("category")), text(parts.get("data_value")),
                    parts.containsKey("file") ? parts.get("file") : new byte[0]);
            reply.put("data_id", p.id);
        } else if (call.path.equals("v1/latest")) {
            Profile latest = null;
            for (Profile p : profiles(user)) {
                if (p.key.equals(call.query.get("key")) && java.util.Objects.equals(p.category, call.query.get("category"))) {
                    latest = p;
                }
            }
            describe(latest, reply);
        } else if (call.path.equals("v1/getdata")) {
            Profile found = null;
            for (Profile p : profiles(user)) {
                if (String.valueOf(p.id).equals(call.query.get("data_id"))) {
                    found = p;
                }
            }
            if (found == null) {
                reply.put("result", 8);
            }
            describe(found, reply);
        } else {
            throw new CloudServer.HttpError(404, call.path);
        }
        call.reply(200, reply.toString());
    }

    private void describe(Profile p, JSONObject reply) throws Exception {
        if (p != null) {
            reply.put("data_id", p.id).put("data_value", p.dataValue).put("size", p.attachment.length)
                    .put("attachment", server.getUrl() + "/appconfig/v1/attachment/" + p.token);
        }
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> parts(CloudServer.Call call) throws Exception {
        String type = call.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String body = new String(call.body(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            parts.put(name, part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
