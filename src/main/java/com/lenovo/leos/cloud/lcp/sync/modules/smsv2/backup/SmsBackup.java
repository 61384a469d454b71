/*
 * Builds the summary request sent to the server for SMS backup or restore by walking local
 * messages in the selected conversations. backup() creates the request, loads the incremental
 * cache of signatures and locked states when not restoring, then has visitSms traverse messages
 * sorted by date descending and then body. Each message is either dropped as an adjacent
 * duplicate, skipped because the cache already holds it with the same locked state (its id goes
 * into excludedIds), or added to the request and recorded in cachedLocks. After the traversal,
 * duplicate rows and stale cached states are deleted on background threads and the request type
 * and phone list are set.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.BackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.task.backup.IncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRecordHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsBackup {

	private Context context = ContextUtil.getContext();
	private SmsDao dao;
	private List<SmsConversation> conversations;
	private boolean restore;
	private Map<String,Integer> cachedLocks;
	/**
	 * Grows with every skipped message and is not reset by backup, so repeated backups on one
	 * instance accumulate ids unless the caller clears the returned list.
	 */
	private List<Integer> excludedIds;//已在服务器上的短信id
	
	public SmsBackup(SmsDao dao){
		assert context != null;
		this.dao=dao;
		this.cachedLocks=new HashMap<String, Integer>();
		this.excludedIds=new ArrayList<Integer>();
	}
	
	public void setConversations(List<SmsConversation> smsConversation) {
		this.conversations=smsConversation;
	}
	
	public void setRestore(boolean isRestore) {
		this.restore=isRestore;
	}
	public boolean isRestore() {
		return restore;
	}
	public List<Integer> getExcludedIds() {
		return this.excludedIds;
	}
	/**
	 * In restore mode the incremental cache is not read, so smsUids stays empty and no message is
	 * skipped as already backed up.
	 */
	public BackupRequest backup(ProgressListener2 stepProgressListener){
		BackupRequest checksum=buildRequest();
		HashMap<String,Integer> smsUids= new HashMap<String,Integer>();
		if(!restore){
			IncrementalBackupManage incrementalBackupManage = IncrementalBackupManage.getInstance();
			//增量备份先读下缓存
			incrementalBackupManage.checkIncremental();
			//获取插入成功了的短信uid
			smsUids = incrementalBackupManage.getSmsUids();
		}
		
		visitSms(checksum,stepProgressListener,smsUids);
		return checksum;
	}

	private BackupRequest buildRequest() {
		String deviceId=LsfWrapper.getUserId();
		String pid="-1";
		return new BackupRequest(deviceId,pid);
	}

	private void visitSms(final BackupRequest checksum, final ProgressListener2 stepProgressListener, final HashMap<String,Integer> backedUpSmsUids) {
		String where=buildWhere();
		// Counted with the same where clause as the traversal so that the progress total matches
		// the rows the handler will see.
		final int allTotal=dao.countSms(where,null);
		final List<Integer> delSmsList=new ArrayList<Integer>();
		final List<String> delSmsStateList=new ArrayList<String>();
		//用于存储要备份的联系人
		final Set<String> phoneList=new HashSet<String>();
		SmsRecordHandler visitor=new SmsRecordHandler() {
			
			// Duplicate detection compares only with the previous added message, so it relies on
			// the " date DESC,body " ordering to put identical messages next to each other; for
			// example, two rows with the same signature in a row put the second row's id on the
			// delete list.
			String lastUid = "";
			@Override
			public boolean handle(SmsMessage sms, final int cur, final int total, final int offset) {
				String curSmsUid = SmsUtils.signatureOf(sms);
				//去除数据库重复数据，以及完全重复的数据
				if (curSmsUid.equals(lastUid)) {
					delSmsList.add(sms.getId());
				} else {
					// A cached entry with the same locked value means the message is unchanged and
					// is skipped; with a different value the old cached state is queued for
					// deletion and the message is sent again.
					Integer saveLocked = backedUpSmsUids.get(curSmsUid);
					if (saveLocked != null) {
						//增量备份下不用上传并且没修改就不用处理的情况
						if (saveLocked == sms.getLocked()) {
							excludedIds.add(sms.getId());
							// Skipped messages return before lastUid is updated and before any
							// progress callback, so an identical row right after a skipped one is
							// skipped too instead of being deleted.
							return true;
						} else {
							//需要现在删除就数据大的问题
							delSmsStateList.add(curSmsUid);
						}
					}
					checksum.addSms(sms);
					lastUid = curSmsUid;
					//保存联系人
					phoneList.add(sms.getAddress());
					//保存用于增量备份使用的uid及此uid的状态
					recordLock(sms, curSmsUid);
					// Progress is reported as cur plus offset out of allTotal, and the listener's
					// return value is handed back to the traversal.
					return stepProgressListener.onProgress(cur+offset, allTotal,null);
				}
				return true;
			}

			/**
			 * 保存用于增量备份使用的uid及此uid的状态
			 * @param sms
			 * @param curSmsUid
			 */
			private void recordLock(SmsMessage sms, String curSmsUid) {
				// Writes into whichever map cachedLocks holds at that moment, including one
				// supplied through setCachedLocks.
				cachedLocks.put(curSmsUid, sms.getLocked());
			}
		};
		// Duplicate and stale-state deletions below need the finished lists, so they can only run
		// after this traversal returns.
		dao.traverseSms(visitor, where, null,	" date DESC,body ", -1,0);
		if(!delSmsList.isEmpty()){
			//去除完全重复的数据
		deleteDuplicates(delSmsList);
		}
		if(!delSmsStateList.isEmpty()){
			//去除行为相同(内容相同，时间可以不同)的短信假状态数据
			deleteStaleStates(delSmsStateList);
		}
		//增加指定的联系人信息
		addPhoneFilter(checksum,phoneList);
	}

private void deleteDuplicates(final List<Integer> delSmsList) {
	if (delSmsList == null || delSmsList.isEmpty()) {
		return;
	}

	// The delete runs on its own thread and visitSms does not wait for it, so the duplicates may
	// still be in the database when backup returns.
	Thread delThread = new Thread(new Runnable() {

		@Override
		public void run() {
			int deleteCount = dao.deleteSmsByIds(delSmsList);
			Log.d("SmsDaoImpl", "应该删除：" + delSmsList.size() + ",-----实际删除重复短信个数：" + deleteCount);
		}
	});
	delThread.start();
}

private void deleteStaleStates(final List<String> delSmsStateList) {
	if (delSmsStateList == null || delSmsStateList.isEmpty()) {
		return;
	}

	Thread delThread = new Thread(new Runnable() {

		@Override
		public void run() {
			IncrementalBackupManage.getInstance().deleteSmsStates(delSmsStateList);
		}
	});
	delThread.start();
}

	/**
	 * Restore selects messages by the conversations' addresses, backup by their thread ids.
	 */
	private String buildWhere() {
		String conversWhere;
		if(restore){
			conversWhere = SmsUtils.addressInClause(conversations);
		}else{
			conversWhere = SmsUtils.threadIdInClause(conversations);
		}
		return conversWhere;
	}

	/**
	 * 在这里判断Type
	 * @param requestBody
	 * @param phoneList 
	 */
	private void addPhoneFilter(BackupRequest requestBody, Set<String> phoneList) {
		if(restore){
			addConversationPhones(requestBody);
		}else{
			addPhonesOrAll(requestBody,phoneList);
		}
	}

	private void addPhonesOrAll(BackupRequest requestBody, Set<String> phoneList) {
		// The type is "all" only when no message was added and none was skipped; for example, a
		// selection whose messages were all skipped as unchanged still gets "phone" with an empty
		// list.
		if(phoneList.size()==0 && this.excludedIds.size()==0){
			requestBody.setType("all");
		}else{
			requestBody.setType("phone");
			for (String phoneNum : phoneList) {
				requestBody.addPhone(phoneNum);
			}
		}
	}

	private void addConversationPhones(BackupRequest requestBody) {
		// Without a conversation selection the restore request asks for everything; otherwise each
		// conversation address is appended, with no deduplication.
		if(conversations==null){
			requestBody.setType("all");
			return;
		}
		requestBody.setType("phone");
		for(int i=0;i<conversations.size();i++) {
			SmsConversation conversation=conversations.get(i);
				requestBody.addPhone(conversation.getAddress());
		}
	}

	/**
	 * Replaces the map rather than merging, so it has to be called before backup for the recorded
	 * locks to land in the caller's map.
	 */
	public void setCachedLocks(Map<String,Integer> cacheSmsKey2Locks) {
		this.cachedLocks=cacheSmsKey2Locks;
	}
}
