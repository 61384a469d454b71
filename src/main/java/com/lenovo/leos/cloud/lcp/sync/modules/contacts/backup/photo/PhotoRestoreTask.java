/*
 * Restores contact photos from one POST. The body is the serialized PortraitSyncRequest, and the
 * reply is a single stream. The retLength header gives the byte length of a JSON array at the
 * start of the stream. Each entry in the array names a sid and a length, and that many photo bytes
 * follow in the same order. Each photo is passed to the DataVisitor through visitStream.
 * setRequest must be called before execute.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.PortraitSyncRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRestoreTask extends NetTask {
    private String url = null;
    private byte[] requestBytes = null;

    public PhotoRestoreTask(String restoreUrl){
        this.url = restoreUrl;
    }

    @Override
    protected String getUrl() {
        return this.url;
    }

    @Override
    protected HttpResponse sendRequest(HttpRequest2 roller) throws IOException {
        // Sends whatever setRequest serialized.
        return httpHelper.sendPost(roller, requestBytes, null);
    }

    @Override
    protected void handleResponse(HttpResponse response) throws IOException, SyncException {
        InputStream inStream = null;
        try {
            inStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            Header lenHeader = response.getFirstHeader("retLength");
            // If the header is missing, empty or not all digits, nothing is read and no error is
            // raised.
            if(lenHeader != null && !TextUtils.isEmpty(lenHeader.getValue())
                    && TextUtils.isDigitsOnly(lenHeader.getValue())) {
                int retLength = Integer.parseInt(lenHeader.getValue());
                // For example, retLength "120" means the first 120 bytes are decoded as UTF-8
                // JSON, and an entry such as {"sid":"a","length":5000} then takes the next 5000
                // bytes.
                byte[] jsonb = IoUtil.readBytes(inStream, retLength, false);
                JSONArray jmetas = new JSONArray(new String(jsonb, "UTF-8"));
                for(int i = 0; i < jmetas.length(); i++) {
                    JSONObject meta = jmetas.optJSONObject(i);
                    restoreMeta(meta, inStream);
                    // A cancel stops after the current photo and leaves the rest of the stream
                    // unread.
                    if(isCancelled()) {
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            throw new SyncException(e);
        } finally {
            // The stream is closed on every path, including a cancel or a failure.
            IoUtil.closeQuietly(inStream);
        }
    }

    private void restoreMeta(JSONObject meta, InputStream inStream) throws IOException {
        String sid = meta.optString("sid");
        // Using org.json's opt getters, a missing sid becomes "" and a missing length becomes 0.
        int length = meta.optInt("length");
        visitStream(sid, inStream, length);

    }

    public void setRequest(PortraitSyncRequest request){
        requestBytes = request.toBytes();
    }
}
