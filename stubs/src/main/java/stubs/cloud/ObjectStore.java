package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's object storage service (part of {@link CloudServer}): sessions opened
 * with a service ticket, multipart uploads written by inclusive byte ranges and committed when
 * every byte up to the committed part is there, batch download and ranged reads. Objects are kept
 * in memory per user.
 */
class ObjectStore implements CloudServer.Service {

    private static class Upload {
        String user;
        String bucket;
        String key;
        final TreeMap<Long, byte[]> parts = new TreeMap<Long, byte[]>();
        long length = -1;
    }

    private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong();

    static class StoredObject {
        final String user;
        final byte[] data;
        /** The callback fields the client sent with the upload (callback_name, ...). */
        final Map<String, String> callback;
        /** Numbers the objects in the order they were stored. */
        final long id = NEXT_ID.incrementAndGet();

        StoredObject(String user, byte[] data, Map<String, String> callback) {
            this.user = user;
            this.data = data;
            this.callback = callback;
        }
    }

    private final CloudServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
    /** "bucket/key" to object. */
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<String, StoredObject>();

    /** The user's objects in a bucket, by key, in the order they were stored. */
    Map<String, StoredObject> list(String user, String bucket) {
        TreeMap<Long, String> order = new TreeMap<Long, String>();
        for (Map.Entry<String, StoredObject> e : objects.entrySet()) {
            if (e.getKey().startsWith(bucket + "/") && e.getValue().user.equals(user)) {
                order.put(e.getValue().id, e.getKey().substring(bucket.length() + 1));
            }
        }
        Map<String, StoredObject> found = new java.util.LinkedHashMap<String, StoredObject>();
        for (String key : order.values()) {
            found.put(key, objects.get(bucket + "/" + key));
        }
        return found;
    }

    /** The address a client downloads an object from. */
    String url(String bucket, String key) {
        return server.getUrl() + "/v2/object/" + bucket + "/" + key;
    }

    ObjectStore(CloudServer server) {
        this.server = server;
    }

    long used(String user) {
        long used = 0;
        for (StoredObject o : objects.values()) {
            if (o.user.equals(user)) {
                used += o.data.length;
            }
        }
        return used;
    }

    private String sessionUser(CloudServer.Call call) throws CloudServer.HttpError {
        String id = call.header("X-Lenovows-Authorization");
        String user = id == null ? null : sessions.get(id);
        if (user == null) {
            throw new CloudServer.HttpError(401, "session required");
        }
        return user;
    }

    @Override
    public void handle(CloudServer.Call call) throws Exception {
        String method = call.exchange.getRequestMethod();
        String path = call.path;
        if (path.equals("session/login")) {
            Map<String, String> form = CloudServer.Call.parseQuery(call.text());
            String user = server.userOfTicket(form.get("lpsust"));
            if (user == null) {
                throw new CloudServer.HttpError(401, "bad ticket");
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, user);
            call.reply(200, new JSONObject().put("session_id", id).toString());
        } else if (path.startsWith("object/multipart/init/")) {
            Upload upload = new Upload();
            upload.user = sessionUser(call);
            upload.bucket = path.substring("object/multipart/init/".length());
            upload.key = UUID.randomUUID().toString();
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, upload);
            call.reply(200, new JSONObject().put("bucket_name", upload.bucket).put("key", upload.key)
                    .put("location", server.getUrl() + "/v2/object/" + upload.bucket + "/" + upload.key)
                    .put("upload_id", uploadId).toString());
        } else if (path.startsWith("object/ops/batch-download/")) {
            String user = sessionUser(call);
            String bucket = path.substring("object/ops/batch-download/".length());
            JSONArray keys = new JSONObject(call.text()).getJSONArray("keys");
            JSONArray meta = new JSONArray();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < keys.length(); i++) {
                StoredObject o = objects.get(bucket + "/" + keys.getString(i));
                byte[] bytes = o != null && o.user.equals(user) ? o.data : new byte[0];
                meta.put(new JSONObject().put("key", keys.getString(i)).put("length", bytes.length));
                data.write(bytes);
            }
            byte[] head = meta.toString().getBytes("UTF-8");
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(head);
            data.writeTo(all);
            call.exchange.getResponseHeaders().set("X-Lenovows-OSS-Meta-Length", String.valueOf(head.length));
            call.reply(200, all.toByteArray());
        } else if (path.startsWith("object/") && "PUT".equals(method)) {
            putPart(call, path.substring("object/".length()));
        } else if (path.startsWith("object/") && "GET".equals(method)) {
            StoredObject o = objects.get(path.substring("object/".length()));
            if (o == null) {
                throw new CloudServer.HttpError(404, path);
            }
            String range = call.header("X-Lenovows-Range");
            byte[] data = o.data;
            if (range != null) {
                long[] r = parseRange(range);
                int end = (int) Math.min(r[1], data.length - 1);
                data = java.util.Arrays.copyOfRange(data, (int) r[0], end + 1);
            }
            call.reply(200, data);
        } else {
            throw new CloudServer.HttpError(404, path);
        }
    }

    private static long[] parseRange(String range) throws CloudServer.HttpError {
        int dash = range.indexOf('-');
        try {
            long[] r = { Long.parseLong(range.substring(0, dash).trim()), Long.parseLong(range.substring(dash + 1).trim()) };
            if (r[0] < 0 || r[1] < r[0]) {
                throw new CloudServer.HttpError(416, range);
            }
            return r;
        } catch (RuntimeException e) {
            throw new CloudServer.HttpError(400, range);
        }
    }

    private void putPart(CloudServer.Call call, String bucketKey) throws Exception {
        String user = sessionUser(call);
        Upload upload = uploads.get(String.valueOf(call.header("X-Lenovows-UploadId")));
        if (upload == null || !upload.user.equals(user) || !bucketKey.equals(upload.bucket + "/" + upload.key)) {
            throw new CloudServer.HttpError(404, "no such upload");
        }
        long[] range = parseRange(String.valueOf(call.header("X-Lenovows-Range")));
        byte[] data = call.body();
        if (data.length != range[1] - range[0] + 1) {
            throw new CloudServer.HttpError(400, "range and body differ");
        }
        JSONObject reply = new JSONObject().put("part", call.header("X-Lenovows-Part-Number"));
        synchronized (upload) {
            upload.parts.put(range[0], data);
            if ("true".equals(call.header("X-Lenovows-Commit"))) {
                upload.length = range[1] + 1;
            }
            if (upload.length > 0) {
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                for (Map.Entry<Long, byte[]> p : upload.parts.entrySet()) {
                    if (p.getKey() != whole.size()) {
                        break;
                    }
                    whole.write(p.getValue());
                }
                if (whole.size() == upload.length) {
                    objects.put(bucketKey, new StoredObject(user, whole.toByteArray(), call.query));
                    uploads.remove(call.header("X-Lenovows-UploadId"));
                    reply.put("key", upload.key).put("length", upload.length).put("callback", new JSONObject(call.query));
                }
            }
        }
        call.reply(200, reply.toString());
    }
}
