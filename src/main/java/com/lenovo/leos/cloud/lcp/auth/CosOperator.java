/*
 * Performs the storage operations behind CosClient over HTTP. A multipart upload starts with a
 * POST to the init endpoint, whose JSON reply becomes a CosObject. uploadParts then hands the pipe
 * to the shared TaskExecutor with a CosUploadSource that builds each part's request. batchDownload
 * posts a JSON list of keys and reads one response body that holds a metadata JSON array followed
 * by each object's bytes back to back. Each request uses a fresh HttpRequestMachine with an
 * AuthInterceptor bound to the shared Session.
 */
package com.lenovo.leos.cloud.lcp.auth;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.AuthException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HostedRequestUri;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine.RequestInterceptor;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.http.exception.ForbiddenException;
import com.lenovo.leos.cloud.lcp.http.exception.ServerErrorException;
import com.lenovo.leos.cloud.lcp.http.exception.UnauthorizedException;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.transfer.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskExecutor;
import com.lenovo.leos.cloud.lcp.transfer.segment.TransferTask;
import com.lenovo.leos.cloud.lcp.transfer.segment.WriteOdometer;
import com.lenovo.leos.cloud.lcp.task.api.FileVisitors.ContentVisitor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CosOperator {
    private Config config;
    private Session connector;
    /**
     * Parallel write threads given to odometers this operator creates; default 3.
     */
    private int threadCount = 3;
    /**
     * The executor singleton is shared with every other user of TaskExecutor, not owned by this
     * operator.
     */
    private TaskExecutor executor;

    public CosOperator(Config config, Session connector) {
        assert config != null;
        assert connector != null;
        this.config = config;
        this.connector = connector;
        this.executor = TaskExecutor.getInstance();
    }

    /**
     * 初始化分片上传 1、 构造分片上传化的请求URI 2、 从响应JSON中解析UploadId
     */
    public CosObject initMultipartUpload(String bucketName)
            throws ServerException, IOException, AuthException {
        try {
            HttpRequestMachine httpMatchine = new HttpRequestMachine();
            RequestInterceptor intercepter = new AuthInterceptor(connector);
            UriRoller createURIRoller = initUri(bucketName);
            httpMatchine.setInterceptor(intercepter);
            // The POST sends no body; the bucket name travels only in the path.
            String responseBody = httpMatchine.postBinaryText(createURIRoller,
                    null);
            // Reached only when the POST returns; on an exception the machine is simply dropped.
            httpMatchine.setInterceptor(null);
            return parseInitResponse(responseBody);
        } catch (JSONException e) {
            // Malformed JSON, or a reply missing one of the expected fields, ends up here as an
            // IOException.
            throw new IOException("Server return non-JSON format content", e);
        }
    }

    private CosObject parseInitResponse(String responseBody)
            throws JSONException {
        // All four fields are required; getString throws JSONException when any one is absent.
        JSONObject responseJson = new JSONObject(responseBody);
        CosObject cosObject = new CosObject();
        cosObject.setBucket(responseJson.getString("bucket_name"));
        cosObject.setKey(responseJson.getString("key"));
        cosObject.setLocation(responseJson.getString("location"));
        cosObject.setUploadId(responseJson.getString("upload_id"));
        return cosObject;
    }

    /**
     * 并发上传文件分片
     * <ol>
     * <li>构造任务拦截器</li>
     * <li>并发上传文件或文件块</li>
     * </ol>
     */
    public List<TransferTask> uploadParts(InputPipe inputPipe,
            CosObject cosObject, WriteOdometer uploadOdometer) {
        long totalLength = inputPipe.getLength();
        // A zero or negative length is rejected before any task is created, because segments are
        // planned from the total length.
        if (totalLength <= 0) {
            throw new IllegalArgumentException("inputPipe  contentLength() must >0");
        }
        if (uploadOdometer == null) {
            uploadOdometer = createOdometer(cosObject, inputPipe, totalLength);
        }
        CosUploadSource taskAssitant = new CosUploadSource(connector,
                cosObject, uploadOdometer);
        // The content type is copied onto every part request through PartUploadInterceptor.
        taskAssitant.setContentType(inputPipe.getContentType());
        return executor.createWriteTasks(inputPipe, taskAssitant, uploadOdometer);
    }

    /**
     * 获得并发上传操作的进度对象
     */
    private WriteOdometer createOdometer(Serializable cosObject,
            InputPipe inputPipe, long totalLength) {
        // Both size arguments are 1048576 bytes, that is 1 MiB, and threadCount is read at this
        // moment.
        WriteOdometer odo = WriteOdometer.create(cosObject, threadCount,
                totalLength, 1048576L,
                1048576L);
        return odo;
    }

    public void batchDownload(List<String> keyList,String bucketName,SyncListener listener,ContentVisitor visitor) throws IOException, SyncException {
        try {
            HttpRequestMachine httpMatchine = new HttpRequestMachine();
            UriRoller getObjectURIRoller = batchDownloadUri(bucketName);
            AuthInterceptor intercepter = new AuthInterceptor(connector);
            httpMatchine.setInterceptor(intercepter);
            // The body is the key list as JSON, e.g. keys a and b become {"keys":["a","b"]}.
            HttpResponse response = httpMatchine.sendPostEntity(getObjectURIRoller,
                    new StringEntity(buildKeysJson(keyList)));
            
            httpMatchine.setInterceptor(null);
            readBatchResponse(response,listener,visitor);
        } catch (UnauthorizedException he401) {
            throw new AuthException(he401);
        } catch (ForbiddenException he403) {
            throw new ServerException(he403);
        } catch (ServerErrorException he50x) {
            throw new ServerException(he50x);
        } 
    }
    
    private String buildKeysJson(List<String> keyList) {
        JSONObject json = new JSONObject();
        try {
            json.put("keys", new JSONArray(keyList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
    /**
     * The response layout: a header gives the byte length of a leading UTF-8 JSON array of key and
     * length entries, and the body then holds each object's bytes in the same order. E.g. header
     * 40 with [{"key":"a","length":3},...] reads 40 bytes of metadata, then 3 bytes for a, and so
     * on.
     */
    private void readBatchResponse(HttpResponse response,SyncListener listener,ContentVisitor visitor) throws SyncException {
        InputStream is = null;
        try {
            is = AndroidHttpClient.getUngzippedContent(response.getEntity());
            Header[] headers = response.getHeaders("X-Lenovows-OSS-Meta-Length");
            // Without the header, or with a value that is not all digits, nothing is read and the
            // listener gets no callbacks.
            if(headers!=null&&headers.length>0)
            {
                String header = headers[0].getValue();
                if(TextUtils.isDigitsOnly(header))
                {
                    byte[] responseByte = readLength(is, parseLength(header));
                    String responseString = new String(responseByte,"UTF-8");
                    JSONArray jmetas = new JSONArray(responseString);
                    int photoSize = jmetas.length();
                    // Entries must be consumed strictly in order, because every read advances the
                    // one shared stream.
                    for(int i=0;i<photoSize;i++)
                    {
                        JSONObject meta = jmetas.optJSONObject(i);
                        readObjectEntry(meta, is,visitor);
                        // Progress uses the zero-based index, so for 5 entries the calls pass 0
                        // through 4 with total 5.
                        listener.onProgress(i, photoSize, null);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new AuthException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AuthException(e);
        } finally {
            // The stream is closed whether reading succeeded or failed.
            IoUtil.closeQuietly(new Closeable[]{is});
        }
    }
    
    private void readObjectEntry(JSONObject meta ,InputStream is,ContentVisitor visitor) throws FileNotFoundException, IOException, SyncException
    {
        String objectKey = meta.optString("key");
        // A missing length reads as 0 through optInt, so nothing is consumed and the visitor
        // receives an empty array.
        int  length = meta.optInt("length");
        byte[] singleBytes = readLength(is, length);
        visitor.accept(objectKey, singleBytes);
    }

    /**
     * Digits-only text can still exceed int range, e.g. 3000000000, which throws
     * NumberFormatException and is rethrown as IOException.
     */
    private static int parseLength(String value) throws IOException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid content length: " + value, e);
        }
    }

    /**
     * Reads exactly length bytes, looping because read may return fewer than asked; e.g. 20000
     * bytes takes at least three reads of at most 8192, 8192 and 3616. A stream that ends early
     * throws EOFException instead of returning a short array.
     */
    private static byte[] readLength(InputStream is, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid content length: " + length);
        }
        byte[] buffer = new byte[8192];
        // Initial capacity is capped at the buffer size, so a large declared length does not
        // allocate up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            int read = is.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new EOFException("Unexpected end of stream");
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private UriRoller batchDownloadUri(String bucketName) {
        // Both endpoints are built on the same storage host from the config, differing only in
        // this path.
        String subffix = "/v2/object/ops/batch-download/" + bucketName;
        return new HostedRequestUri(config.getIocosUri(), subffix);
    }
    
    /**
     * 组装初始化上传文件的URI
     * <ol>
     * <li>带桶名(保存文件的空间)的URI地址</li>
     * </ol>
     */
    private UriRoller initUri(String bucketName) {
        String subffix = "/v2/object/multipart/init/" + bucketName;
        return new HostedRequestUri(config.getIocosUri(), subffix);
    }

    /**
     * Affects only odometers created after the call.
     */
    public void setThreadCount(int writeThreadCount) {
        threadCount = writeThreadCount;
    }

}
