/*
 * Base for the contact photo network tasks. execute builds an HttpRequest2 from the PIM server
 * addresses, getUrl and the current LenovoId, and lets the subclass send it. The status is then
 * mapped: 401 throws UnauthorizedException, any other non-200 status logs the body and throws
 * SyncException, and 200 goes to handleResponse. The finished flag lets managers poll worker
 * threads: markUnfinished is called before a thread starts, and execute sets the flag back in its
 * finally block. Payload bytes are passed on by sid through visitStream or visitBytes to the
 * DataVisitor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.exception.UnauthorizedException;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public abstract class NetTask implements HttpRequestMachine.RequestInterceptor {
    /**
     * Only shouldRetry writes this field, keeping the last request the helper asked about.
     */
    private HttpRequestBase request;

    /**
     * Subclasses read this through isCancelled between items to stop early.
     */
    protected boolean cancelled;
    /**
     * Starts true. markUnfinished sets it to false and execute sets it to true again.
     */
    protected boolean finished = true;
    private DataVisitor visitor = null;
    protected Context context = ContextUtil.getContext();
    protected HttpRequestMachine httpHelper;

    public NetTask() {
        assert context != null;
        // Registering this task as interceptor makes httpHelper ask shouldRetry and report
        // onResponse here.
        this.httpHelper = new HttpRequestMachine();
        this.httpHelper.setInterceptor(this);
    }
    public void markUnfinished() {
        this.finished = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    abstract protected String getUrl();
    abstract protected HttpResponse sendRequest(HttpRequest2 roller) throws IOException;
    protected void handleResponse(HttpResponse response) throws IOException, SyncException {
    }

    public void execute() throws SyncException {
        long startupload = System.currentTimeMillis();
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPimAddresses(), getUrl(), lenovoId, "addressbook.sync.example");
        HttpResponse response = null;
        int respCode = 0;
        try {
            response = sendRequest(roller);
            // A null response skips all status handling and leaves respCode at 0.
            if(response != null){
                StatusLine status = response.getStatusLine();
                respCode = status.getStatusCode();
                if(respCode != 200) {//默认为非200
                    if(respCode == 401) {
                        throw new UnauthorizedException();//401状态检测
                    } else {
                        String html = EntityUtils.toString(response.getEntity());
                        Log.d("NetTaskExecutor", ""+html);
                        throw new SyncException();
                    }
                }else{
                    handleResponse(response);
                }
            }
        } catch (IOException e) {
            // Every IOException, including ones from handleResponse, reaches callers as a
            // SyncException.
            throw new SyncException(e);
        } finally {
            // Whenever the status was not 200, including when an exception happened before the
            // status was read, the response is passed to readResponseText. A 200 response is left
            // to handleResponse.
            if(respCode != 200) {//默认为非200
                try {
                    HttpRequestMachine.readResponseText(response);
                } catch (IOException e) {
                    Log.e("NetTaskExecutor", "Unexcepted IOException when recyle httpResponse", e);
                }
            }
            // This is set in finally so pollers stop waiting even when execute throws.
            this.finished = true;
        }
        Log.d("DEBUG_TAG", "uploadTask.execute:"+(System.currentTimeMillis() - startupload));
    }

    @Override
    public boolean shouldRetry(HttpRequestBase request, Exception e) {
        this.request = request;
        // Always declining means httpHelper never retries a request for this task.
        return false;
    }

    @Override
    public void onResponse(HttpRequestBase request, HttpResponse httpResponse) {
        
    }
    
    public static interface DataVisitor {
        public void onData(String sid, byte[] bytes);
    }

    public void setVisitor(DataVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * The stream is shared between items: each call takes its bytes from the current position for
     * the given length, so calls must follow the stream's item order.
     */
    public void visitStream(String sid,
            InputStream inStream, int length) throws IOException {
        // setVisitor must be called first, because the field starts null.
        visitor.onData(sid, IoUtil.readBytes(inStream, length, false));
    }

    public void visitBytes(String sid,
            byte[] bytes) throws IOException, SyncException{
        visitor.onData(sid, bytes);
    }
}
