package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRecordHandler;

import java.util.List;

public interface SmsDao {

    /**
     * The authority of this URI is the one flushBatch passes to applyBatch.
     */
    public static final Uri SMS_URI = Uri.parse("content://sms");

    /**
     * 根据电话获取会话id
     */
    int getThreadIdByPhone(String phoneNumber);

    /**
     * Gets row number satisfying <code>where</code>
     * 根据查询条件，统计记录数
     */
    int countSms(String where, String[] param);

    /**
     * Traverse each row satisfying <code>where</code>
     * 根据查询条件，遍历行数据
     *
     * @param smsVisitor 访问者，对每一行都会做处理
     * @param limit      每一页条数
     * @param offset     偏移量
     */
    boolean traverseSms(SmsRecordHandler smsVisitor, String where, String[] param, String orderBy, int limit, int offset);

    /**
     * 根据线程id,查询短信
     */
    List<SmsMessage> getSmsByThread(int threadId);

    /**
     * 加载会话信息
     */
    List<SmsConversation> getConversations(int limit, int offset);


    /**
     * Deletes by ids
     * 根据id集合，删除短信
     *
     * @param delIds
     */
    int deleteSmsByIds(List<Integer> delIds);

    /**
     * Only appends an insert operation to pendingOps. The caller applies the batch.
     */
    void addInsertOp(List<ContentProviderOperation> pendingOps, SmsMessage sms);

    /**
     * Only appends an update operation to pendingOps. The caller applies the batch.
     */
    void addUpdateOp(List<ContentProviderOperation> pendingOps, SmsMessage sms);
}
