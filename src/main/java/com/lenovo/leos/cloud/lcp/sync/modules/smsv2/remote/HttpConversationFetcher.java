/*
 * Fetches the conversation list from the server's pcs/v3/phonelist path through the injected
 * HttpRequestMachine and parses the response text into SmsConversation objects with
 * ConversationListResponse.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.remote;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.ConversationListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;

import java.io.IOException;
import java.util.List;

public class HttpConversationFetcher implements ConversationFetcher {
    /**
     * Read when the instance is created; the constructor's assert requires it to be non-null,
     * checked only when assertions are enabled.
     */
    private Context context = ContextUtil.getContext();
    private HttpRequestMachine httpMachine;

    public HttpConversationFetcher(HttpRequestMachine httpMachine) {

        assert context != null;

        this.httpMachine = httpMachine;
    }

    @Override
    public List<SmsConversation> fetchConversations(int limit, int offset) throws IOException {
        // SmsUtils.createRoller builds the request target for the relative path; an IOException
        // from getText passes straight to the caller.
        UriRoller roller = SmsUtils.createRoller("pcs/v3/phonelist");
        String respStr = httpMachine.getText(roller);
        ConversationListResponse phoneListResponse = new ConversationListResponse(respStr);

        return phoneListResponse.getConversations();
    }
}
