/*
 * Finishes a calendar sync after the server has answered: it links local ids (cid) to server ids
 * (sid) for reminders and birthdays, applies cloud additions, updates and deletions to the local
 * stores, then moves birthday photos up and down on Wi-Fi only. execute runs the steps in a fixed
 * order. The photo steps use two shared maps. The scan and restore steps fill them, and the upload
 * and download steps read them. redundancyRequest gathers duplicate cloud rows during restore and
 * sends them in one request at the end. Counts go into syncResult, and progress is reported at 25,
 * 50, 75 and 100.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.api.http.PhotoPart;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.BirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ContentBirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.SyncMetadataDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.SyncMetadataProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Birthday;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.CalendarEvent;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.support.BaseCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.support.SyncCounts;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.CalendarRequestSender;
import com.lenovo.leos.cloud.lcp.sync.modules.network.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSyncTask implements ResultBuilder {
	private BaseCalendarTask task;
	private CalendarRequestSender netClient;
	private SyncCounts syncResult;
	/**
	 * Photos waiting to be backed up, keyed by local birthday id; linkLocalToCloud looks entries
	 * up by cid.
	 */
	private Map<Long, Birthday> pendingUploads = new HashMap<Long, Birthday>();
	/**
	 * Photos waiting to be fetched from the cloud, keyed by server id; the download step matches
	 * the server's answer against these keys.
	 */
	private Map<Long, Birthday> pendingDownloads = new HashMap<Long, Birthday>();
	private ReminderDao reminderDao;
	private BirthdayDao birthdayDao;
	private String userId;
	/**
	 * Collects "d" rows for cloud items found to duplicate existing local data; sent once by
	 * deleteRedundantCloudData.
	 */
	private SyncRequest redundancyRequest;
	
	/**
	 * The parent task is used both for cancel checks and as the network client; userId scopes
	 * every cache and metadata lookup below.
	 */
	public CalendarSyncTask(BaseCalendarTask superTask) {
		this.task = superTask;
		this.netClient = superTask;
		this.userId = AppIdentity.getHostId();
		this.reminderDao = new ReminderProviderDao();
		this.birthdayDao = new ContentBirthdayDao();
		syncResult = new SyncCounts();
		redundancyRequest = new SyncRequest(userId);
	}
	
	@Override
	public SyncCounts execute(JsonPayload response, final ProgressListener2 stepProgressListener) {
		// The response must be a CalendarResponse, or the cast throws ClassCastException before
		// any step runs.
		CalendarResponse contentSyncResponse = (CalendarResponse)response;
		
		// Birthdays carried by the response are merged into pendingUploads before the scan, so
		// linkLocalToCloud can mark them as locally synced.
		Map<Long, Birthday> uploadBirthPhotoMap = contentSyncResponse.getBirthdayItems();
		if (uploadBirthPhotoMap.size() > 0) {
			this.pendingUploads.putAll(uploadBirthPhotoMap);
		}
		
		// Read once so that the scan and both photo steps agree on the same network state for this
		// run.
		final boolean isWifi = NetworkUtils.isWifiConnected(ContextUtil.getContext());
		// 1-1.CRC优化：扫描待上传、待下载列表
		collectBirthPhotoChanges(isWifi);
		// 1-2.将本地数据与云端数据的sid之间建立起桥梁
		linkLocalToCloud(stepProgressListener, contentSyncResponse);
		
		// 2-1.将云端数据恢复到本地
		restoreCloudData(stepProgressListener, contentSyncResponse);
		
		// 3-1.备份生日头像原始文件
		if (isWifi) {
			// Uploads run before downloads; the redundant-data request below is sent whether or
			// not Wi-Fi is available.
			uploadBirthPhotos(stepProgressListener, contentSyncResponse);
		}
		
		// 3-2.恢复生日头像原始文件
		if (isWifi) {
			downloadBirthPhotos(stepProgressListener);
		}
		
		// 3-3.删除云端冗余数据
		deleteRedundantCloudData();

		return syncResult;
	}
	
	/**
	 * For each cid/sid pair in the response, reloads the local record and stores the link with a
	 * hash of its current content; records no longer found locally are skipped. Reminders go
	 * through putBirthdaySid and birthdays through putCalendarSid, and every find and remove call
	 * in this class keeps that same pairing, so changing one side breaks the lookups.
	 */
	private void linkLocalToCloud(final ProgressListener2 stepProgressListener, final CalendarResponse contentSyncResponse) {
		LogUtil2.logInfoWithTag("LcpCalendarTask", "开始处理备份数据的sid、cid关系");
		contentSyncResponse.forEachReminderAndBirthday(new CalendarResponse.CidSidVisitor() {
			@Override
			public boolean visit(String type, Long cid, Long sid) {
				String contentCrc;
				if (type.equals("reminder")) {
					CalendarEvent newUploadReminder = reminderDao.getById(cid);
					if (newUploadReminder != null) {
						contentCrc = newUploadReminder.toHashString();
						BirthdayCacheManager.putBirthdaySid(userId, cid, sid, contentCrc);
						Log.d("LcpCalendarTask", "提醒数据[cid=" + cid + ", sid=" + sid + "]备份成功，关系已添加");
					}
				} else if (type.equals("birthday")) {
					Birthday newUploadBirthday = birthdayDao.findById(cid);
					if (newUploadBirthday != null) {
						contentCrc = newUploadBirthday.toHashString();
						BirthdayCacheManager.putCalendarSid(userId, cid, sid, contentCrc);
						Birthday hasPhotoObj = pendingUploads.get(cid);
						if (hasPhotoObj != null) {
							BirthdayUtils.markLocalSynced(userId, hasPhotoObj);
						}
						
						Log.d("LcpCalendarTask", "生日数据[cid=" + cid + ", sid=" + sid + "]备份成功，关系已添加");
					}
				}
				// Returns false to the traversal once the task has been cancelled.
				return !task.isCancelled();
			}
		});
		reportProgress(stepProgressListener, 25);
	}
	
	/**
	 * Decides per cloud item: no metadata means a new item; metadata with a positive local id
	 * means delete (op "d") or update (any other op); metadata without a local id is an item just
	 * backed up in this run and is left alone. An exception on one item is logged and the next
	 * item is still visited.
	 */
	private void restoreCloudData(final ProgressListener2 stepProgressListener, final CalendarResponse contentSyncResponse) {
		LogUtil2.logInfoWithTag("LcpCalendarTask", "开始处理云端恢复数据");
		contentSyncResponse.forEachItem(new CalendarResponse.ItemVisitor() {
			@Override
			public boolean visit(String type, String op, Object content, Long sid,
					String time) {
				try {
					SyncMetadata metadata = BirthdayCacheManager.findMetadata(userId, sid);
					if(metadata == null) {
						LogUtil2.logInfoWithTag("LcpCalendarTask", "本地没有[sid=" + sid + ", type=" + type + ", op=" + op + ", modifyTime=" + time + "]的数据，准备新增");
						addNewItem(type, content, sid, time);
					} else if(metadata.getLocalId() > 0) {
						//如果找到，则判断操作，定夺
						Long cid = metadata.getCid();
						if(cid != null) {
							// For deletes the incoming type is replaced by the stored metadata
							// type: 1 reminder, 2 birthday, 3 schedule. deleteLocalItem acts only
							// on the first two.
							if(op.equals("d")) {//删除
								if (metadata.getType() == 1) {
									type = "reminder";
								} else if (metadata.getType() == 2) {
									type = "birthday";
								} else if (metadata.getType() == 3) {
									type = "schedule";
								}
								LogUtil2.logInfoWithTag("LcpCalendarTask", "准备删除本地数据[sid=" + sid + ", type=" + type + ", op=" + op + ", modifyTime=" + time + "]");
								deleteLocalItem(type, cid);
							} else {//修改
								LogUtil2.logInfoWithTag("LcpCalendarTask", "本地存在[sid=" + sid + ", type=" + type + ", op=" + op + ", modifyTime=" + time + "]的数据，准备更新");
								updateLocalItem(type, content, time, cid, sid);
							}
						}
					} else {
						LogUtil2.logInfoWithTag("LcpCalendarTask", "数据[sid=" + sid + ", type=" + type + ", op=" + op + ", modifyTime=" + time + "]刚刚已经备份过，不再处理");
					}
				} catch(Exception e) {
					LogUtil2.logError(e);
				}
				return !task.isCancelled();
			}
		});
		reportProgress(stepProgressListener, 50);
	}
	
	/**
	 * A time that does not parse as a long drops the item before anything is written. Duplicates
	 * are found by signed string: reminders in BirthdayCache.localIds, birthdays in
	 * BirthdayCache.serverIds. On a match the existing record only gets the cloud timestamp. If
	 * that record is already linked to another sid, the incoming sid is queued for cloud deletion.
	 * Example: local cid 7 is linked to sid 100, and the cloud sends sid 205 with the same
	 * checksum, so a delete row for 205 is added. If the link is 205 or absent, nothing is queued.
	 */
	private void addNewItem(String type, Object content, Long sid, String time) {
		if (content != null) {
			long modifyTime = 0l;
			try{
				modifyTime = Long.parseLong(time);
			} catch(Exception e) {
				LogUtil2.logError("服务器传回错误的时间戳:" + time);
				return;
			}
			if (type.equals("reminder")) {
				CalendarEvent leReminder = (CalendarEvent) content;
				leReminder.setLastModifyTime(modifyTime);
				// 用数字指纹检查新增的数据是否重复
				String curChecksum = leReminder.toSignedString();
				if (!TextUtils.isEmpty(curChecksum) && BirthdayCache.localIds.containsKey(curChecksum)) {
					// 本地已有相同的数据，不再添加
					LogUtil2.logInfoWithTag("LcpCalendarTask", "发现在本地已有checksum=" + curChecksum + "的提醒，不再重复添加，考虑删除云端冗余");
					Long cid = BirthdayCache.localIds.get(curChecksum);
					leReminder = reminderDao.getById(cid);
					if (leReminder != null) {
						leReminder.setLastModifyTime(modifyTime);
						reminderDao.update(leReminder);
						// 在删除云端冗余数据的请求中添加一行
						Long existSid = BirthdayCacheManager.findBirthdaySid(userId, cid);
						if (existSid != null && existSid.longValue() != sid.longValue()) {
							try {
								redundancyRequest.addRow(type, "d", sid, null, null);
							} catch (JSONException e) {
								Log.d("LcpCalendarTask", "构建删除云端冗余数据json出错", e);
							}
						}
					}
				} else {
					// 本地没有，新增
					Long cid = reminderDao.insert(leReminder);
					// A non-positive id means the insert did not produce a row, so no link is
					// stored and nothing is counted.
					if (cid > 0) {
						String contentCrc = leReminder.toHashString();
						BirthdayCacheManager.putBirthdaySid(userId, cid, sid, contentCrc);
						syncResult.leReminderAdd++;
					}
				}
			} else if (type.equals("birthday")) {
				Birthday birthDay = (Birthday)content;
				birthDay.setNetLastModifyTime(modifyTime);
		    	birthDay.setLocalLastModifyTime(modifyTime);
				// 用数字指纹检查新增的数据是否重复
				Long cid;
				String curChecksum = birthDay.toSignedString();
				if (!TextUtils.isEmpty(curChecksum) && BirthdayCache.serverIds.containsKey(curChecksum)) {
					// 本地已有相同的数据，不再添加
					LogUtil2.logInfoWithTag("LcpCalendarTask", "发现在本地已有checksum=" + curChecksum + "的生日，不再重复添加，考虑删除云端冗余");
					cid = BirthdayCache.serverIds.get(curChecksum);
					birthDay = birthdayDao.findById(cid);
					if (birthDay != null) {
						birthDay.setNetLastModifyTime(modifyTime);
						birthDay.setLocalLastModifyTime(modifyTime);
						birthdayDao.update(birthDay);
						// 在删除云端冗余数据的请求中添加一行
						Long existSid = BirthdayCacheManager.findCalendarSid(userId, cid);
						if (existSid != null && existSid.longValue() != sid.longValue()) {
							try {
								redundancyRequest.addRow(type, "d", sid, null, null);
							} catch (JSONException e) {
								Log.d("LcpCalendarTask", "构建删除云端冗余数据json出错", e);
							}
						}
					}
				} else {
				    cid = birthdayDao.insert(birthDay);
					// 本地没有，新增
					if (cid > 0) {
						// The new id is set on the object before it is hashed and possibly queued,
						// so later photo steps see the local id.
						birthDay.setLocalId(cid);
						String contentCrc = birthDay.toHashString();
						BirthdayCacheManager.putCalendarSid(userId, cid, sid, contentCrc);
						syncResult.birthdayAdd++;
						// Only birthdays that carry a photo uri are queued for download, keyed by
						// the server id.
						if (!TextUtils.isEmpty(birthDay.getPhotoUri())) {
							pendingDownloads.put(sid, birthDay);
							BirthdayUtils.markRemoteSynced(userId, birthDay);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The cloud object is stamped with the local cid and overwrites the stored record. A time that
	 * is not a number makes Long.valueOf throw, and restoreCloudData's catch then skips the item.
	 */
	private void updateLocalItem(String type, Object content, String time, Long cid, Long sid) throws Exception {
		if (content != null) {
			if (type.equals("reminder")) {
				CalendarEvent leReminder = (CalendarEvent) content;
				leReminder.setLocalId(cid);
				leReminder.setLastModifyTime(Long.valueOf(time));
				reminderDao.update(leReminder);
				
				String contentCrc = leReminder.toHashString();
				BirthdayCacheManager.putBirthdaySid(userId, cid, sid, contentCrc);
				syncResult.leReminderUpdate++;
			} else if (type.equals("birthday")) {
				Birthday birthDay = (Birthday) content;
				birthDay.setLocalId(cid);
				birthDay.setNetLastModifyTime(Long.valueOf(time));
				// Must run before the update below, because photoUriChanged compares against the
				// stored record, which the update would overwrite.
				if (photoUriChanged(birthDay)) {// 如果头像有更新
					LogUtil2.logInfoWithTag("LcpCalendarTask", "生日数据[sid=" + sid + ", cid=" + cid + ", type=" + type + "]需要下载更新头像");
					this.pendingDownloads.put(sid, birthDay);
					BirthdayUtils.markRemoteSynced(userId, birthDay);
				}
				birthdayDao.update(birthDay);
				String contentCrc = birthDay.toHashString();
				BirthdayCacheManager.putCalendarSid(userId, cid, sid, contentCrc);
				syncResult.birthdayUpdate++;
			}
		}
	}
	
	/**
	 * Types other than reminder and birthday are ignored. For birthdays the photo file is removed
	 * first, because its uri is read from the record about to be deleted.
	 */
	private void deleteLocalItem(String type, Long cid) {
		if (type.equals("reminder")) {
			reminderDao.deleteById(cid);
			BirthdayCacheManager.removeBirthdaySid(userId, cid);
			syncResult.leReminderDelete++;
		} else if (type.equals("birthday")) {
			Birthday birthDay = birthdayDao.findById(cid);
			if (birthDay != null && !TextUtils.isEmpty(birthDay.getPhotoUri())) {
				File photoFile = BirthdayUtils.getPhotoFile(birthDay.getPhotoUri());
				if (photoFile != null && photoFile.exists())
					photoFile.delete();
			}
			birthdayDao.deleteById(cid);
			BirthdayCacheManager.removeCalendarSid(userId, cid);
			syncResult.birthdayDelete++;
		}
	}
	
	/**
	 * Sends only when rows were collected; failures are only logged, and the parsed response is
	 * used just for the log line.
	 */
	private void deleteRedundantCloudData() {
		if (!redundancyRequest.hasNoChanges()) {
			try {
				HttpRequest2 request = BirthdayUtils.createRequest("v3/syncmodify");
				String json = task.postBytes(request, redundancyRequest.toBytes(), false);
				CalendarResponse syncResponse = new CalendarResponse(json);
				Log.d("LcpCalendarTask", "删除云端冗余数据结果：" + syncResponse);
			} catch (Exception e) {
				Log.d("LcpCalendarTask", "删除云端冗余数据出错", e);
			}
		}
	}
	
//---------------------------------------------------备份头像---------------------------------------------------
	private void collectBirthPhotoChanges(boolean isWifi) {
		if (SyncMetadata.contentCrcEnabled && isWifi) {
			SyncMetadataDao dao = new SyncMetadataProviderDao();
			List<SyncMetadata> metas = dao.getByUserName(userId);
			if (metas != null) {
				for (SyncMetadata metadata : metas) {
					if (metadata.getType() == 2) {
						String uploadEx = BirthdayUtils.nullToEmpty(metadata.getExtra1());
						String downloadEx = BirthdayUtils.nullToEmpty(metadata.getExtra2());
						if (!uploadEx.equals(downloadEx)) {
							Birthday curItem = birthdayDao.findById(metadata.getCid());
							if (curItem != null && curItem.getIsDeleted() <= 0) {
								String photoUri = curItem.getPhotoUri();
								if (TextUtils.isEmpty(photoUri)) {
									// 本地没有头像，清除数据库中的记录
									metadata.setExtra1("");
									metadata.setExtra2("");
									BirthdayCacheManager.cacheMetadata(metadata);
									continue;
								}
								if (!uploadEx.equals(photoUri)) {
									pendingUploads.put(metadata.getCid(), curItem);
								} else if (!downloadEx.equals(photoUri)) {
									pendingDownloads.put(metadata.getSid(), curItem);
								}
							}
						}
					}
				}
			}
		}
	}
	
	// 2.上传生日头像
	public void uploadBirthPhotos(final ProgressListener2 stepProgressListener, final CalendarResponse contentSyncResponse) {
		if (!pendingUploads.isEmpty()) {
			try {
				uploadBirthPhotoBatches();
			} catch (Exception e) {
				Log.d("LcpCalendarTask", "备份生日头像失败!", e);
			}
			reportProgress(stepProgressListener, 75);
		}
	}
	
	/**
	 * Entries with no linked sid are skipped, because the cloud has no record to attach a photo
	 * to. The sid is looked up through the entry's own local id, not the map key. A missing or
	 * empty file clears the photo uri instead of being sent.
	 */
	private void uploadBirthPhotoBatches() throws IOException, JSONException, SyncException {
		// 五个一批备份
		HttpRequest2 request = BirthdayUtils.createRequest("v3/backbirthphoto");
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		ContentBody inputPart;
		
		int photoCount = 0;
		Map<Long, Birthday> currentUploadMap = new HashMap<Long, Birthday>();
		Set<Long> uploadItems = pendingUploads.keySet();
		for (Long cid : uploadItems) {
			Birthday entry = pendingUploads.get(cid);
			Long sid = BirthdayCacheManager.findCalendarSid(userId, entry.getLocalId());
			if (sid != null) {
				String photoUri = entry.getPhotoUri();
				File photoFile = BirthdayUtils.getPhotoFile(photoUri);
				if (photoFile != null && photoFile.exists() && photoFile.length() > 0) {
					// The batch map is keyed by sid so that sids the server reports as failed can
					// be removed from it.
					currentUploadMap.put(sid, entry);
					FileInputStream photoInputStream = new FileInputStream(photoFile);
					String itemName = sid + "|" + photoFile.getName(); // sid|fileName
					inputPart = new PhotoPart(photoInputStream, itemName);
					multipartEntity.addPart(itemName, inputPart);
					photoCount++;
					// A batch is sent every fifth readable photo. For example, 12 photos go out as
					// 5, then 5, then 2 in the final send below. The request object is reused for
					// every batch; only the multipart body and the batch map are renewed.
					if (photoCount != 0 && photoCount % 5 == 0) {
						sendPhotoBatch(request, multipartEntity, currentUploadMap);
						multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						currentUploadMap.clear();
					}
				} else {
					clearInvalidPhotoUri(entry);
				}
			}
		}
		
		// 最后一批
		if (photoCount % 5 != 0) {
			sendPhotoBatch(request, multipartEntity, currentUploadMap);
		}
	}
	
	/**
	 * Any send or parse exception becomes the logged message and leaves json null, so nothing is
	 * marked synced. With CRC enabled, sids listed in "failed" are removed and all remaining
	 * entries are marked synced in both directions. optLong gives 0 for non-numeric values, which
	 * the positive check ignores. A response without a "failed" array throws, and the catch means
	 * nothing is marked.
	 */
	private void sendPhotoBatch(HttpRequest2 request, MultipartEntity multipartEntity, Map<Long, Birthday> currentUploadMap) {
		long startTime = System.currentTimeMillis();
		JSONObject json = null;
		String responseStr;
		try {
			responseStr = netClient.sendRequest(request, multipartEntity);
			json = BirthdayUtils.parseResponse(responseStr);
		} catch (Exception e) {
			responseStr = e != null ? e.getMessage() : "未知异常";
		}
		Log.d("LcpCalendarTask", "上传生日头像完成，耗时:" + (System.currentTimeMillis()-startTime) + ", 服务器返回:" + responseStr);
		if (SyncMetadata.contentCrcEnabled && json != null) {
			try {
				JSONArray failedSids = json.getJSONArray("failed");
				for (int i = 0, total = failedSids.length(); i < total; i++) {
					Long sid = failedSids.optLong(i);
					if (sid > 0) {
						currentUploadMap.remove(sid);
					}
				}
				for (Birthday item : currentUploadMap.values()) {
					BirthdayUtils.markBothSynced(userId, item);
				}
			} catch (Exception e) {
				Log.d("LcpCalendarTask", "保存生日头像上传成功记录失败", e);
			}
		}
	}
	
	// 3.下载生日头像
	private void downloadBirthPhotos(final ProgressListener2 stepProgressListener) {
		if (!pendingDownloads.isEmpty()) {
			JSONArray respData = fetchBirthPhotoMetadata();
			downloadPhotoList(respData);
			reportProgress(stepProgressListener, 100);
		}
	}
	
	// 请求生日头像url、size
	private JSONArray fetchBirthPhotoMetadata() {
		JSONArray photoMetadata = null;
		JSONObject request = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for (Long sid : pendingDownloads.keySet()) {
			jsonArray.put(sid);
		}
		try {
			request.put("data", jsonArray);
			byte[] requestBody = request.toString().getBytes();
			HttpRequest2 uriRoller = BirthdayUtils.createRequest("v2/querybirthphoto");
			String responseData = netClient.postBytes(uriRoller, requestBody, false);
			photoMetadata = BirthdayUtils.parseResponse(responseData).optJSONArray("data");
		} catch (Exception e) {
			Log.d("LcpCalendarTask", "获取云端生日头像原数据失败!", e);
		}
		return photoMetadata;
	}
	
	// 下载生日头像
	private void downloadPhotoList(JSONArray respData) {
		if (respData != null) {
			for (int i = 0, total = respData.length(); i < total; i++) {
				JSONObject jsonItem = respData.optJSONObject(i);
				if (jsonItem != null) {
					long sid = jsonItem.optLong("sid");
					long size = jsonItem.optLong("size");
					String url = jsonItem.optString("url");
					if (sid > 0) {
						try {
							Birthday birthDay = pendingDownloads.get(sid);
							if (birthDay != null) {
								downloadPhoto(birthDay, url, size);
							}
						} catch (Exception e) {
							Log.d("LcpCalendarTask", "下载sid=" + sid + "生日头像失败!", e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes to a ".part" file beside the target and renames it only after a complete download, so
	 * a failed transfer never replaces the existing photo. The finally delete removes leftovers;
	 * after a successful rename the temp path no longer exists.
	 */
	private void downloadPhoto(Birthday birthDay, String url, long size) throws IOException {
		File f = BirthdayUtils.getPhotoFile(birthDay.getPhotoUri());
		if (f != null) {
			File tmp = new File(f.getPath() + ".part");
			try {
				FileOutputStream os = new FileOutputStream(tmp);
				writePhotoStream(os, birthDay, url, size);
				if (!tmp.renameTo(f)) {
					throw new IOException("rename photo file failed!");
				}
			} finally {
				tmp.delete();
			}
		}
	}
	
	/**
	 * Requires a non-empty url and HTTP 200, then copies the body in 8 KB reads. The byte total
	 * must equal the size the server announced. Example: size 20480 is read as 8192 + 8192 + 4096
	 * and accepted; any other total throws. Both streams are closed in finally, whether or not the
	 * copy succeeds.
	 */
	private void writePhotoStream(FileOutputStream os, Birthday birthDay, String url, long size) throws IOException {
		long start = System.currentTimeMillis();
		InputStream in = null;
		try {
			if (!TextUtils.isEmpty(url)) {
				UriRoller roller = new UriRoller.RollingUriRoller(url);
				HttpResponse response = netClient.execute(roller);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					in = AndroidHttpClient.getUngzippedContent(response.getEntity());
				} else {
					throw new IOException("Network request fail!");
				}
			} else {
				throw new IllegalArgumentException("downUrl is empty!");
			}
			byte[] buf = new byte[2 * 4096];
			int len;
			int writeLen = 0;
			while ((len = in.read(buf)) > -1) {
				os.write(buf, 0, len);
				writeLen += len;
			}
			if (writeLen == size) {
				LogUtil2.logInfoWithTag("LcpCalendarTask", "下载["+ url +"]头像完成，耗时:" + (System.currentTimeMillis()-start) + "毫秒");
				// The entry is marked synced in both directions only after the full size has been
				// written, so a short file stays pending for the next run.
				if (SyncMetadata.contentCrcEnabled) {
					BirthdayUtils.markBothSynced(userId, birthDay);
				}
			}else {
				throw new IOException("download file has not been completed!");
			}
		} finally {
			IoUtil.closeAsync(in);
			IoUtil.closeAsync(os);
		}
	}
	
	// 若传入生日的头像文件不存在，本地做个修正
	private void clearInvalidPhotoUri(Birthday birthDay) {
		try {
			birthDay.setPhotoUri("");
			birthdayDao.update(birthDay);
			SyncMetadata meta = BirthdayCacheManager.findCalendarMetadata(userId, birthDay.getLocalId());
			if (meta != null) {
				meta.setExtra1("");
				meta.setExtra2("");
				BirthdayCacheManager.cacheMetadata(meta);
			}
		} catch (Exception e) {
			LogUtil2.logMessage("去掉生日不存在的photo_uri出错了");
		}
	}
	
	/**
	 * True only when the incoming uri is non-empty, the stored record exists, and the file-name
	 * parts of the two uris differ; directory changes alone do not count.
	 */
	private boolean photoUriChanged(Birthday birthDay) {
		String newPhotoUri = birthDay.getPhotoUri();
		if (!TextUtils.isEmpty(newPhotoUri)) {
			Birthday daoBirthDay = birthdayDao.findById(birthDay.getLocalId());
			if (daoBirthDay != null) {
				String daoPhotoUri = daoBirthDay.getPhotoUri();
				return ! photoFileName(daoPhotoUri).equals(photoFileName(newPhotoUri));//不相等就是需要更新，所以取反
			}
		}
		return false;
	}
	
	/**
	 * Keeps the text from the last separator on, separator included: "/a/b/c.jpg" gives "/c.jpg".
	 * A uri without a separator is returned trimmed, and null gives "".
	 */
	private String photoFileName(String photoUri) {
		if (photoUri == null)
			return "";
		
		int indexOfLast = photoUri.lastIndexOf(File.separator);
		return indexOfLast > -1 ? photoUri.substring(indexOfLast) : photoUri.trim();
	}
	
	/**
	 * Progress is always reported against a fixed total of 100.
	 */
	private void reportProgress(ProgressListener2 stepProgressListener, int cur) {
		stepProgressListener.onProgress(cur, 100, null);
	}
}
