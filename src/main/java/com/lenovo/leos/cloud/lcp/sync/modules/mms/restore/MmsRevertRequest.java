/*
 * Downloads one MMS message from the server's "revert" endpoint. execute posts the JSON body
 * through the supplied HttpRequestMachine. parseResponse then splits the reply, un-gzipped if
 * needed: the first metadata-length bytes are JSON, filled into a RequestMmsEntity. The remaining
 * bytes are written to a temp file whose absolute path is stored on the entity, so MmsRestoreTask
 * can unzip it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.restore;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.MmsFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsRevertRequest {

    protected HttpRequestMachine httpMachine;
    private JSONObject body;
    /**
     * This counts the bytes read by parseResponse on this instance, metadata plus file data.
     */
    private long totalBytes = 0;
    private Context context = ContextUtil.getContext();

    public MmsRevertRequest(JSONObject body, HttpRequestMachine httpMachine) {
        assert (context != null);
        this.body = body;
        this.httpMachine = httpMachine;
    }

    public RequestMmsEntity execute() throws IOException {
        String downloadUrl = "revert";
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        HttpRequest2 roller = new HttpRequest2(ServerAddresses.getMmsAddresses(), downloadUrl, lenovoId, "contacts.sync.example");
        HttpResponse response = httpMachine.sendPostText(roller, body.toString(), "UTF-8");
        RequestMmsEntity entity = parseResponse(response, RequestMmsEntity.class);
        return entity;
    }

    /**
     * Every checked error is caught and printed here. The caller may then get null, if
     * instantiation failed, or an entity with no temp path set.
     */
    private RequestMmsEntity parseResponse(HttpResponse response, Class<? extends RequestMmsEntity> resultType) {
        RequestMmsEntity result = null;
        FileOutputStream out = null;
        InputStream input = null;
        try {
            result = resultType.newInstance();
            int jsonSize = Integer.valueOf(response.getHeaders("metadata-length")[0].getValue());
            // A negative length is rejected before any body is read.
            if (jsonSize < 0) {
                throw new IOException("Invalid metadata-length: " + jsonSize);
            }
            HttpEntity entity = response.getEntity();
            input = AndroidHttpClient.getUngzippedContent(entity); // 流式读取
            ByteArrayOutputStream jsonBuffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Exactly jsonSize bytes are read, at most 1024 at a time. A length of 2500 reads
            // 1024, 1024, then 452. The loop stops early if the stream ends.
            int remaining = jsonSize;
            while (remaining > 0) {
                int read = input.read(chunk, 0, Math.min(chunk.length, remaining));
                if (read == -1) {
                    break;
                }
                jsonBuffer.write(chunk, 0, read);
                remaining -= read;
            }
            byte[] jsonByte = jsonBuffer.toByteArray();
            String jsonStr = new String(jsonByte, "UTF8");
            totalBytes += jsonByte.length;
            JSONObject respJson = new JSONObject(jsonStr);
            result.fillFromJson(respJson);
            // Whatever follows the metadata in the same stream is the message archive, saved to
            // the file MmsFileUtil picks for this entity.
            File zipFile = MmsFileUtil.getTmpFile(result);
            out = new FileOutputStream(zipFile);
            byte[] bytes = new byte[1024];
            int size = input.read(bytes, 0, 1024);
            while (size > 0) {
                out.write(bytes, 0, size);
                size = input.read(bytes, 0, 1024);
                totalBytes += size;
            }
            out.flush();
            result.setTmpFilepath(zipFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path, including after a caught exception.
            IoUtil.closeQuietly(out, input);
        }
        return result;
    }

}
