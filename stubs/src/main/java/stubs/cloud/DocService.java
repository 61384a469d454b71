package stubs.cloud;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's document service (/docapi/, not available). v1/query?dir= lists the
 * user's documents in the object store's "document" bucket whose upload named that folder, from
 * the callback fields the client sent with each upload.
 */
class DocService implements CloudServer.Service {
    private final ObjectStore store;

    DocService(ObjectStore store) {
        this.store = store;
    }

    @Override
    public void handle(CloudServer.Call call) throws Exception {
        if (!call.path.equals("v1/query")) {
            throw new CloudServer.HttpError(404, call.path);
        }
        String dir = call.query.get("dir");
        JSONArray docs = new JSONArray();
        long id = 0;
        for (Map.Entry<String, ObjectStore.StoredObject> e : store.list(call.requireUser(), "document").entrySet()) {
            Map<String, String> cb = e.getValue().callback;
            if (dir == null || dir.equals(cb.get("callback_folder"))) {
                docs.put(new JSONObject().put("id", ++id).put("name", cb.get("callback_name"))
                        .put("path", cb.get("callback_folder")).put("size", e.getValue().data.length)
                        .put("lastModify", Long.parseLong(cb.get("callback_lastModify")))
                        .put("url", store.url("document", e.getKey())).put("type", cb.get("callback_type")));
            }
        }
        call.reply(200, new JSONObject().put("result", 0).put("doclist", docs).toString());
    }
}
