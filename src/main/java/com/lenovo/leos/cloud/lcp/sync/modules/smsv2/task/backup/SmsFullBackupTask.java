/*
 * Runs a checksum-driven SMS backup and keeps the local state table in step with it. performWork
 * gathers the conversations and the excluded message ids, taken from the problem resolver or else
 * all conversations from the provider. It indexes thread ids by formatted phone, sends a checksum,
 * and adds any ids the server excludes. If the server reports no new conversations and no
 * differences, nothing is uploaded. Otherwise RequestBodyVisitor goes through the added and
 * differing phone-month pairs and adds matching messages to one SmsUploadRequest. Afterwards,
 * threads not yet recorded are saved and the state manager singleton is reset.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.task.backup;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SmsUploadRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRecordHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsFullBackupTask extends SmsTaskAdapter {

    private List<SmsConversation> conversations;
    private List<Integer> excludeIds;
    private Map<String, List<Integer>> phoneThreadIds = new HashMap<String, List<Integer>>();

    public SmsFullBackupTask() {
        super(SyncDataType.SyncDataCategory.SMS);
    }

    @Override
    protected void performWork() throws SyncException, IOException {
        startTimeMillis = System.currentTimeMillis();
        
      //填入conversation等参数
        prepareInputs();  
        
      //获取服务器端CheckSum的过程---start
        ProgressListener2 checksumListener = createChecksumListener();
        // false marks this as a backup, so an empty month list finishes the checksum without a
        // request.
        SyncResponse smsChecksumResp = doChecksum(conversations,checksumListener, false);
        if (smsChecksumResp.getExcludedIds() != null && smsChecksumResp.getExcludedIds().size() > 0) {
            if (excludeIds == null)
                excludeIds = new ArrayList<Integer>();
            excludeIds.addAll(smsChecksumResp.getExcludedIds());
        }
        long end = System.currentTimeMillis();
        LogUtil2.logDebug("IncrementalBackupManage", "Get Checksum time:" + (end - startTimeMillis));
        checkCancelled();
        boolean needBackup = needBackup(smsChecksumResp);
      //获取服务器端CheckSum的过程---end
        //执行成功后再存入本地
        if(result == 0 && needBackup){
            IncrementalBackupManage.getInstance().saveConversations(conversations, excludeIds, false);
        }
        // Runs after the save, so the next getInstance builds a fresh manager with no cached
        // incremental state.
        IncrementalBackupManage.reset();
        elapsedMillis = System.currentTimeMillis() - startTimeMillis;
        LogUtil2.logDebug("IncrementalBackupManage", "Start backup Total time:" + elapsedMillis);
    }

    private ProgressListener2 createChecksumListener() {
        ProgressListener2 checksumListener = new ProgressListener2() {
            @Override
            public boolean onProgress(int cur, int total, Bundle params) {
                // Turns checksum progress into a fraction, for example 30 of 120 gives 0.25; it
                // returns false once the task is cancelled.
                updateProgress(cur * 1.0f / total);
                return !isCancelled();
            }
        };
        return checksumListener;
    }

    private void prepareInputs() throws CancelException {
        checkCancelled();
        // Each input is taken from the resolver only if it is not already set and the answer has
        // the expected type. A missing conversation list falls back to every conversation in the
        // provider.
        if (conversations == null) {
            Object param = getProblem("PROBLEM_GET_SMS_CONVERSATION");
            if (param instanceof List<?>) {
                conversations = (List<SmsConversation>) param;
            }
        }

        checkCancelled();
        if (conversations == null) {
            conversations = loadAllConversations();
        }
        checkCancelled();
        if (excludeIds == null) {
            Object param = getProblem("PROBLEM_GET_SMS_EXCLUDE_IDS");
            if (param instanceof List<?>) {
                excludeIds = (List<Integer>) param;
            }
        }
        //索引thread
        indexThreadIds();
    }

    private void indexThreadIds() {
        // Several conversations can share one formatted phone, so each phone keeps a list.
        // Conversations whose address formats to null are left out.
        for (SmsConversation convers : conversations) {
            String conversPhone = SmsUtils.formatAddress(convers.getAddress());
            if (conversPhone == null)
                continue;
            List<Integer> threadIds = phoneThreadIds.get(conversPhone);
            if (threadIds == null) {
                threadIds = new ArrayList<Integer>();
                phoneThreadIds.put(conversPhone, threadIds);
            }
            threadIds.add(convers.getThreadId());
        }
    }

    private List<SmsConversation> loadAllConversations() {
        return smsDao.getConversations(-1, 0);
    }

    private boolean needBackup(SyncResponse smsChecksumResp) throws SyncException, IOException {
        boolean needBackup = true;
        //相等
        if (!smsChecksumResp.hasConversationAdd() && !smsChecksumResp.hasDiff()) {
            result = 0;
            //如果不是增量的，需要保存到本地数据库
            if (!smsChecksumResp.localIncremental) {
                IncrementalBackupManage.getInstance().saveConversations(conversations, excludeIds, true);
            }
            needBackup = false;
        } else {
            runProgressSteps();
            performChecksumBackup(smsChecksumResp);
        }
        return needBackup;
    }

    private void performChecksumBackup(SyncResponse smsChecksumResp) throws CancelException, IOException {
    	checkCancelled();
    	
      // One request body is filled by both visits, added conversations first and then differences,
      // and sendRequestBody is called after both.
      SmsUploadRequest requestBody = createRequestBody();
      RequestBodyVisitor backupContactVisitor = postBackupRequest(requestBody);
		
		smsChecksumResp.visitConversationAdd(backupContactVisitor);
		
	    checkCancelled();
	    smsChecksumResp.visitDiff(backupContactVisitor);
		
	    checkCancelled();
	    sendRequestBody(requestBody);
		
      reportProgress(1f);
    }
	
	private RequestBodyVisitor postBackupRequest(SmsUploadRequest requestBody) {
      RequestBodyVisitor backupContactVisitor = new RequestBodyVisitor();
      
      // The progress total is the count of all messages in the task's conversations, so fractions
      // from every visit use one scale.
      String conversWhere = SmsUtils.threadIdInClause(conversations);
      int allTotal = smsDao.countSms(conversWhere, null);
      backupContactVisitor.setTotalCount(allTotal);
      backupContactVisitor.setRequestBody(requestBody);
      
		return backupContactVisitor;
    }

    public class RequestBodyVisitor implements SyncResponse.DiffVisitor {
        private SmsUploadRequest requestBody;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        private int totalCount = 0;
        /**
         * Messages counted by earlier onDiffItem calls; this is added to cur and offset so
         * progress keeps rising across batches.
         */
        private int processedCount = 0;

        private SmsRecordHandler visitor = new SmsRecordHandler() {
            @Override
            public boolean handle(SmsMessage sms,int cur, int total,int offset) throws IOException {
                //过滤掉不需要在backup的数据
                if(excludeIds == null || !excludeIds.contains(sms.getId())){
                	// Example: 40 already processed, cur 5, offset 0 and totalCount 100 give 0.45.
                	// Excluded messages skip this block but still return true.
                	int realCur = cur+offset+processedCount;
                	updateProgress(realCur*1.0f/totalCount);
                	String address = sms.getAddress() == null ? "":sms.getAddress();
                	String addressString = SmsUtils.formatAddress(address);
    				// Only messages whose address formats to non-empty text are added, but
    				// backupIfNeeded is checked for every message that is not excluded. A false
    				// from it, or a cancellation, returns false.
    				if(!TextUtils.isEmpty(addressString))
                	requestBody.addSms(sms);
                    if(!backupIfNeeded(requestBody))
                    	return false;
                    if(isCancelled()) return false;
    			}
                return true;
            }
        };

		@Override
        public void onDiffItem(float progress, String month, String... phones) {
            if (isCancelled())
                return;
            long st = System.currentTimeMillis();
            //在sql的in之前排序一次
            Arrays.sort(phones);
            String monthDateWhere = monthWhere(month);
            String cWhere = buildWhere(conversations, phones);
            String where = cWhere + monthDateWhere;
            int ontimeTotal = smsDao.countSms(where, null);
            smsDao.traverseSms(visitor, where, null, null,-1,0);
            long e = System.currentTimeMillis();
            LogUtil2.logDebug("IncrementalBackupManage", "construct Requestbody cost:" + (e - st) + " size=" + ontimeTotal);
            // countSms counts every matching message, excluded ones included, so processedCount
            // moves forward by the whole batch.
            processedCount +=ontimeTotal;
        }

        private String buildWhere(List<SmsConversation> conversations, String[] phones) {
            // Produces a clause such as thread_id in ( '3','7' ) with the last comma removed; 1=1
            // matches everything when both inputs are null.
            if (conversations != null || phones != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(" thread_id in ( ");
                for (String phone : phones) {
                    appendThreadIds(conversations, sb, phone);
                }
                if (",".equals(sb.substring(sb.length() - 1, sb.length()))) {
                    sb = sb.delete(sb.length() - 1, sb.length());
                }
                sb.append(" ) ");
                return sb.toString();
            }
            return " 1=1 ";
        }

        private void appendThreadIds(List<SmsConversation> conversations, StringBuilder sb, String phone) {
            if (conversations == null) {
                appendPhoneThreadId(sb, phone);
            } else {
                appendByThreadMap(conversations, sb, phone);
            }
        }

        private void appendByThreadMap(List<SmsConversation> conversations, StringBuilder sb, String phone) {
            boolean isFindThreadId = false;
            // Phones are matched against keys made by formatAddress in indexThreadIds. A phone
            // with no entry falls back to a provider lookup of its thread id, and empty phones add
            // nothing.
            List<Integer> threadIds = phoneThreadIds.get(phone);
            if(threadIds != null){
            	for (Integer threadId : threadIds) {
            		sb.append("'");
            		sb.append(threadId);
            		sb.append("',");
            		isFindThreadId = true;
            	}
            }
            if (!isFindThreadId) {
                appendPhoneThreadId(sb, phone);
            }
        }

        private void appendPhoneThreadId(StringBuilder sb, String phone) {
            if(!TextUtils.isEmpty(phone)){
                int threadId = smsDao.getThreadIdByPhone(phone);
                sb.append("'");
                sb.append(threadId);
                sb.append("',");
            }
        }

        private String monthWhere(String month) {
            // dateFormat parses yyyyMM to the first instant of that month in the default time
            // zone. Adding one month gives the exclusive upper bound, so the range is half-open.
            // If parsing fails, a warning is logged and the range starts from the current time
            // instead.
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(dateFormat.parse(month));
            } catch (ParseException e) {
                Log.w("SmsTaskAdapter", e);
            }
            String beginTime = String.valueOf(cal.getTimeInMillis());
            cal.add(Calendar.MONTH, 1);
            String endTime = String.valueOf(cal.getTimeInMillis());
            return " and date>=" + beginTime + " and date<" + endTime;
        }

        public void setRequestBody(SmsUploadRequest requestBody) {
            this.requestBody = requestBody;
        }

        public void setTotalCount(int allTotal) {
            this.totalCount = allTotal;
        }
    }

}
