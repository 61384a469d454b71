/*
 * Keeps a local table of SMS state rows (signature, address, thread id, lock flag) so that later
 * backups can tell which threads are already recorded. One shared instance is created on first use
 * and dropped by reset. checkIncremental uses a preference flag and a server call to decide
 * whether the stored rows can be kept; when they cannot, it wipes the table and the in-memory map.
 * getSmsUids then returns either the reloaded map or the empty one. saveConversations loads the
 * messages of threads not yet recorded and replaces their rows by deleting by signature and then
 * saving in one batch.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.task.backup;

import android.database.DatabaseUtils;

import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsStateDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsStateDbDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsState;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IncrementalBackupManage {
    private static final String TAG = "IncrementalBackupManage";
     
    private boolean isIncremental = false;
    private SmsStateDao smsDao;
    private HashMap<String, Integer> threadIdMap = new HashMap<String, Integer>();
    private static IncrementalBackupManage insatnce = null;
    
    private IncrementalBackupManage(){
    	smsDao = new SmsStateDbDao();
    }
    
    public static IncrementalBackupManage getInstance(){
        if(insatnce == null)
        	insatnce = new IncrementalBackupManage();
        return insatnce;
    }
    
    /**
     * The result is incremental only when the version flag was already set on an earlier call, a
     * server time is stored, and the server reports no deletion. The very first call only sets the
     * flag. Any network or JSON failure leaves the result false, so every uncertain case falls
     * back to a full reset.
     */
    public void checkIncremental(){
    	long t1 = System.currentTimeMillis();
        //不是增量备份
        this.isIncremental = false;
        //用于标识客户端版本是否升级过
        boolean hasUpdatedVersion = Prefs.getBoolean("SMS_VERSION_UPDATED", false);
        if(!hasUpdatedVersion){//未升级
            Prefs.putBoolean("SMS_VERSION_UPDATED", true);
            LogUtil2.logDebug(TAG, "A New Version Updated!");
        }
        //判断云端备份数据是否被删除过
        long lastBackupTime = Prefs.getLong("SMS_BACKUP_SERVER_TIME", 0L);
        if(lastBackupTime != 0 && hasUpdatedVersion){
        	String url = "pcs/v3/checkdelete?update_time=" + lastBackupTime;
            HttpRequest2 requestManager = SmsUtils.createRoller(url);
        	try {
                UriRoller roller = requestManager;
                String response = new HttpRequestMachine().getText(roller);
				JSONObject respJson = new JSONObject(response);
				boolean isDelete = respJson.getBoolean("delete");
				//如果改变了，就不是增量，否则就是增量
				isIncremental = !isDelete;
			} catch (IOException e) {
				LogUtil2.logError("checkIncremental Network error:" + e);
			} catch (JSONException e) {
				LogUtil2.logError("checkIncremental JSON error:" + e);
			}
        }
        //如果不是增量，则清空数据库并清空内存中数据
        if(!isIncremental){
        	threadIdMap = new HashMap<String, Integer>();
        	smsDao.clearAll();
        	LogUtil2.logDebug(TAG, "All Backup, delete all SmsSate");
        }
        long t2 = System.currentTimeMillis();
        LogUtil2.logDebug(TAG, "checkIncremental cost:"+(t2-t1) + "--isIncremental:" + isIncremental);
    }

	public HashMap<String, Integer> getSmsUids() {
	  long pre = System.currentTimeMillis();
  	  // When not incremental the returned map is always empty: it starts empty, and
  	  // checkIncremental replaces it with a new one whenever it chooses a full backup.
  	  if(isIncremental)
  		  threadIdMap = smsDao.getStateMap("");
  	  LogUtil2.logDebug(TAG, "getSmsUids size:" + threadIdMap.size() + " cost:" + (System.currentTimeMillis() - pre));
	  return threadIdMap;
    }
    
	/**
	 * Dropping the instance discards isIncremental and the cached map; the next getInstance starts
	 * again with both cleared.
	 */
	public static void reset(){
		insatnce = null;
	}

	/**
	 * 批量保存
	 */   
    private void saveSmsStates(List<SmsMessage> smsList,List<Integer> excludesIds) {
    	if(smsList == null) return;
    	long pre = System.currentTimeMillis();
    	List<SmsState> modelList = new ArrayList<SmsState>();
    	List<String> smsUidList = new ArrayList<String>();
    	// Messages whose id is in excludesIds get no row. For the others, existing rows with the
    	// same signature are deleted before saving, so saving again replaces rows instead of
    	// duplicating them.
    	for(SmsMessage sms : smsList) {
    		if(excludesIds.size() >0 && excludesIds.contains(sms.getId())){
    			continue;
    		}
    		SmsState model = new SmsState();
    		model.smsUid = SmsUtils.signatureOf(sms);
    		model.address = SmsUtils.formatAddress(sms.getAddress());
    		model.threadId = sms.getThreadId();
    		model.type = sms.getLocked();
    		modelList.add(model);
    		smsUidList.add(model.smsUid);
    	}
        deleteSmsStates(smsUidList);
      	smsDao.saveStates(modelList);
        LogUtil2.logDebug(TAG, "batchSaveSmsState cost:" + (System.currentTimeMillis() - pre) + " size:" + modelList.size());

    }
      
    public void saveSmsList(List<SmsMessage> smsList) {
		saveSmsStates(smsList, new ArrayList());
	}
    
    /**
   	 * 如果有，则更新，如果没有，插入
   	 */
   	public void saveConversations(List<SmsConversation> convers, List<Integer> excludesIds, boolean isAllSave){
		if(convers == null || convers.size()==0) return;
   		if(excludesIds == null)
   			excludesIds = new ArrayList<Integer>();
   		long pre = System.currentTimeMillis();
   		List<SmsMessage> saveList = new ArrayList<SmsMessage>();
   		List<Integer> threadIds;
   		// With isAllSave the known-thread list is empty, so the messages of every conversation are
   		// loaded; otherwise only threads missing from the state table are loaded. Example: with
   		// stored threads 3 and 5 and conversations 3 and 7, only thread 7 is loaded. Thread id 0
   		// is always skipped.
   		if(isAllSave)
   			threadIds = new ArrayList<Integer>();
   		else
   			threadIds = smsDao.getThreadIds();
   		SmsDao smsProvider = new SmsProviderDao();
   		for (SmsConversation smsConversation : convers) {
   			int threadId = smsConversation.getThreadId();

   			if(threadId == 0) continue;
   			if(threadIds.size() == 0 || !threadIds.contains(threadId)){
   					List<SmsMessage> smsList = smsProvider.getSmsByThread(threadId);
   					if(saveList != null && smsList.size() > 0){
   						saveList.addAll(smsList);
   					}
   			}
   		}
   			saveSmsList(saveList);

   		LogUtil2.logDebug(TAG, "saveSmsConversationList cost:" + (System.currentTimeMillis() - pre) 
   				+ "---insert:" + saveList.size() + "--isAllSave:" + isAllSave);
   	}

      
    public void deleteSmsStates(List<String> smsUidList) {
    	// The early return also stops substring from running on an empty string. Each uid is
    	// quoted by sqlEscapeString and the last comma is cut off, giving for example sms_uid in
    	// ('a','b').
    	if(smsUidList == null || smsUidList.size() <=0) return;
    	long pre = System.currentTimeMillis();
    	
    	StringBuffer buf = new StringBuffer();
    	for(String smsUid : smsUidList) {
    		buf.append(DatabaseUtils.sqlEscapeString(String.valueOf(smsUid))).append(",");
    	}
    	
    	String where = buf.toString();
    	where = where.substring(0, where.length()-1);
    	where = "sms_uid in (" + where + ")";
    	
    	smsDao.deleteStates(where);
    	
    	LogUtil2.logDebug(TAG, "asyncDeleteSmsState：" + (System.currentTimeMillis() - pre) + " size:" + smsUidList.size());
    }
}
