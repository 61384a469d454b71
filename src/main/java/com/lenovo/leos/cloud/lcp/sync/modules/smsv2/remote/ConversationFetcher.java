/*
 * Declares fetching a page of SmsConversation items, where limit and offset give the page size and
 * start, with network failures surfacing as IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.remote;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.io.IOException;
import java.util.List;

public interface ConversationFetcher {

    /**
     * 获取会话信息
     *
     * @param limit  限制加载多少条
     * @param offset 从查询结果的第几条开始数起
     */
    List<SmsConversation> fetchConversations(int limit, int offset) throws IOException;
}
