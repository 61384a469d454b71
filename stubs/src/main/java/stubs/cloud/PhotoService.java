package stubs.cloud;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's photo service (/photoapi/, not available), over the object store's
 * "gallery" bucket and the callback fields sent with each upload. v4/backupcheck tells for each
 * fingerprint whether the user already stores a photo with it (value 1); v4/photoquery lists an
 * album's photos (by callback_albumid), a page of them when offset and limit are given.
 */
class PhotoService implements CloudServer.Service {
    private final ObjectStore store;

    PhotoService(ObjectStore store) {
        this.store = store;
    }

    @Override
    public void handle(CloudServer.Call call) throws Exception {
        Map<String, ObjectStore.StoredObject> gallery = store.list(call.requireUser(), "gallery");
        if (call.path.equals("v4/backupcheck")) {
            JSONArray asked = new JSONArray(call.text());
            JSONArray data = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                String origin = asked.getJSONObject(i).optString("origin");
                int held = 0;
                for (ObjectStore.StoredObject o : gallery.values()) {
                    if (origin.equals(o.callback.get("callback_originAdlerKey"))) {
                        held = 1;
                    }
                }
                data.put(new JSONObject().put("origin", origin).put("value", held));
            }
            call.reply(200, new JSONObject().put("result", 0).put("data", data).toString());
        } else if (call.path.equals("v4/photoquery")) {
            JSONObject req = new JSONObject(call.text());
            int offset = req.optInt("offset", 0);
            int limit = req.optInt("limit", Integer.MAX_VALUE);
            JSONArray photos = new JSONArray();
            int index = 0;
            for (Map.Entry<String, ObjectStore.StoredObject> e : gallery.entrySet()) {
                Map<String, String> cb = e.getValue().callback;
                if (!req.optString("albumid").equals(cb.get("callback_albumid")) || index++ < offset
                        || photos.length() >= limit) {
                    continue;
                }
                String url = store.url("gallery", e.getKey());
                photos.put(new JSONObject().put("id", e.getValue().id).put("name", cb.get("callback_photo"))
                        .put("mediaType", Integer.parseInt(cb.get("callback_mediatype"))).put("url", url)
                        .put("thumbnail", url).put("downurl", url).put("size", e.getValue().data.length)
                        .put("cacheKey", cb.get("callback_cacheKey")).put("origin", cb.get("callback_originAdlerKey"))
                        .put("compressed", cb.get("callback_realAdlerKey")));
            }
            call.reply(200, new JSONObject().put("result", 0).put("photolist", photos).toString());
        } else {
            throw new CloudServer.HttpError(404, call.path);
        }
    }
}
