package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's app backup service (/appapi/, not available). It keeps every apk that
 * devices upload once (by package, version code and signer key) and, per user, the apps backed
 * up. v3/backupcheck tells for each listed app whether the user backed it up, the service holds
 * it, or neither; v3/applink backs up apps the service holds; v3/block/upload/<id> takes an apk
 * in byte ranges and, once every byte the commit announced (X-Apk-Length) is there, stores it as
 * the app that the user's last check listed with that version code and signer key. Each apk is
 * served under an unguessable link, with byte ranges.
 */
public class AppService implements CloudServer.Service {

    /** One stored apk. */
    public static class Apk {
        public String packageName;
        public int versionCode;
        public String key;
        public String versionName;
        public byte[] data;
        String token;
    }

    private static class Upload {
        final TreeMap<Long, byte[]> parts = new TreeMap<Long, byte[]>();
        Map<String, String> commit;
    }

    private final CloudServer server;
    private final Map<String, Apk> apks = new HashMap<String, Apk>();
    private final Map<String, Apk> links = new HashMap<String, Apk>();
    private final Map<String, Map<String, Apk>> backups = new HashMap<String, Map<String, Apk>>();
    private final Map<String, List<JSONObject>> checked = new HashMap<String, List<JSONObject>>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();

    AppService(CloudServer server) {
        this.server = server;
    }

    /** The apps the user backed up, by package name. */
    public synchronized Map<String, Apk> backups(String user) {
        Map<String, Apk> m = backups.get(user);
        if (m == null) {
            m = new TreeMap<String, Apk>();
            backups.put(user, m);
        }
        return m;
    }

    /** The link an apk is downloaded from. */
    public String url(Apk apk) {
        return server.getUrl() + "/appapi/v3/apk/" + apk.token;
    }

    private static String key(String pn, int vc, String pk) {
        return pn + "|" + vc + "|" + pk;
    }

    @Override
    public synchronized void handle(CloudServer.Call call) throws Exception {
        String path = call.path.startsWith("/") ? call.path.substring(1) : call.path;
        if (path.startsWith("v3/apk/")) {
            download(call, links.get(path.substring("v3/apk/".length())));
            return;
        }
        String user = call.requireUser();
        JSONObject reply = new JSONObject().put("result", 0);
        if (path.equals("v3/backupcheck")) {
            JSONArray list = new JSONObject(call.text()).getJSONArray("applist");
            JSONArray notExist = new JSONArray(), exist = new JSONArray(), backuped = new JSONArray();
            List<JSONObject> asked = new ArrayList<JSONObject>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.getJSONObject(i);
                asked.add(app);
                String k = key(app.getString("pn"), app.optInt("vc"), app.optString("pk"));
                Apk mine = backups(user).get(app.getString("pn"));
                if (mine != null && k.equals(key(mine.packageName, mine.versionCode, mine.key))) {
                    backuped.put(new JSONObject().put("pn", mine.packageName).put("dbt", ""));
                } else if (apks.containsKey(k)) {
                    exist.put(app.getString("pn"));
                } else {
                    notExist.put(app.getString("pn"));
                }
            }
            checked.put(user, asked);
            reply.put("not_exist", notExist).put("exist", exist).put("backuped", backuped).put("datadir", new JSONArray());
        } else if (path.equals("v3/applink")) {
            JSONArray list = new JSONObject(call.text()).getJSONArray("applist");
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.getJSONObject(i);
                Apk apk = apks.get(key(app.getString("pn"), app.optInt("vc"), app.optString("pk")));
                if (apk == null) {
                    reply.put("result", 8);
                } else {
                    backups(user).put(apk.packageName, apk);
                }
            }
        } else if (path.startsWith("v3/block/upload/")) {
            upload(call, user, path.substring("v3/block/upload/".length()));
        } else {
            throw new CloudServer.HttpError(404, path);
        }
        call.reply(200, reply.toString());
    }

    private void upload(CloudServer.Call call, String user, String id) throws Exception {
        Upload upload = uploads.get(id);
        if (upload == null) {
            upload = new Upload();
            uploads.put(id, upload);
        }
        String range = call.header("X-Lenovows-Range");
        upload.parts.put(Long.parseLong(range.substring(0, range.indexOf('-'))), call.body());
        if ("true".equals(call.header("X-Lenovows-Commit"))) {
            upload.commit = new HashMap<String, String>();
            for (String h : new String[] { "X-Apk-Length", "X-Apk-PublicKey", "X-APK-Version-Code", "X-APK-Version-Name" }) {
                upload.commit.put(h, call.header(h));
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<Long, byte[]> part : upload.parts.entrySet()) {
            if (part.getKey() != data.size()) {
                return;
            }
            data.write(part.getValue());
        }
        if (upload.commit == null || data.size() != Long.parseLong(upload.commit.get("X-Apk-Length"))) {
            return;
        }
        uploads.remove(id);
        int vc = Integer.parseInt(upload.commit.get("X-APK-Version-Code"));
        String pk = String.valueOf(upload.commit.get("X-Apk-PublicKey"));
        List<JSONObject> asked = checked.get(user);
        for (int i = 0; asked != null && i < asked.size(); i++) {
            JSONObject app = asked.get(i);
            if (app.optInt("vc") == vc && app.optString("pk").equals(pk) && !apks.containsKey(key(app.getString("pn"), vc, pk))) {
                Apk apk = new Apk();
                apk.packageName = app.getString("pn");
                apk.versionCode = vc;
                apk.key = pk;
                apk.versionName = upload.commit.get("X-APK-Version-Name");
                apk.data = data.toByteArray();
                apk.token = UUID.randomUUID().toString();
                apks.put(key(apk.packageName, vc, pk), apk);
                links.put(apk.token, apk);
                backups(user).put(apk.packageName, apk);
                return;
            }
        }
        throw new CloudServer.HttpError(400, "no checked app matches the upload");
    }

    private void download(CloudServer.Call call, Apk apk) throws Exception {
        if (apk == null) {
            throw new CloudServer.HttpError(404, call.path);
        }
        String range = call.header("Range");
        if (range == null) {
            CloudServer.Call.send(call.exchange, 200, apk.data, false);
            return;
        }
        String[] r = range.substring(range.indexOf('=') + 1).split("-");
        int start = Integer.parseInt(r[0].trim());
        int end = Math.min(Integer.parseInt(r[1].trim()), apk.data.length - 1);
        CloudServer.Call.send(call.exchange, 206, java.util.Arrays.copyOfRange(apk.data, start, end + 1), false);
    }
}
