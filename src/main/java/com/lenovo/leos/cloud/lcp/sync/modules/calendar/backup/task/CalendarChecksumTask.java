/*
 * Builds the upload request for a calendar backup by comparing the server's checksum response with
 * the local reminder, birthday and schedule stores. prepareRequest runs three passes in a fixed
 * order. The first walks the server's sid list and, per sid, either asks for a GetSid, emits a
 * delete row or skips. The second walks the client-modified sids and emits update rows for content
 * whose checksum changed. The last emits create rows for every object queued in BirthdayCache,
 * then empties that queue. Sid-to-cid metadata in BirthdayCacheManager, keyed by the host id, is
 * read and pruned along the way.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayCache;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.BirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ContentBirthdayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ReminderProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ScheduleDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.ScheduleProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Birthday;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.CalendarEvent;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.StringUtil;

import java.util.Map;

import org.json.JSONException;

public class CalendarChecksumTask {
	/**
	 * Host id taken once at construction; every metadata lookup and mapping removal below is keyed
	 * by it.
	 */
	private String requestId;

	private Context appContext = ContextUtil.getContext();
	private SyncTask superTask;
	private ReminderDao reminderStore;
	private BirthdayDao birthdayStore;
	private ScheduleDao scheduleStore;

	public CalendarChecksumTask(SyncTask superTask) {
		// Runs only when assertions are enabled, so it does not stop construction with a null
		// context otherwise.
		assert (appContext != null );
		this.superTask = superTask;
		this.requestId = AppIdentity.getHostId();
		this.reminderStore = new ReminderProviderDao();
		this.birthdayStore = new ContentBirthdayDao();
		this.scheduleStore = new ScheduleProviderDao();
	}

	/**
	 * The order matters: the last pass clears BirthdayCache, and hasContentChanged adds entries to
	 * BirthdayCache.syncMetas during the second pass.
	 */
	public JsonPayload prepareRequest(final ChecksumResponse checkSumResponse,
	                                  final ProgressListener2 stepProgressListener) {
		// 创建一个请求体（SyncRequest）
		final SyncRequest contentModifyRequest = new SyncRequest(requestId);

		// 本地已删除的数据通知云端删除，其余数据发送GetSid指令
		collectDeletedItems(checkSumResponse, contentModifyRequest, stepProgressListener);

		// 收集本地有变化的数据
		collectChangedItems(checkSumResponse, contentModifyRequest, stepProgressListener);

		// 收集云端没有的数据
		addLocalOnlyItems(contentModifyRequest, stepProgressListener);

		// 返回请求体
		return contentModifyRequest;
	}

	/**
	 * 收集本地独有的数据，发送cid给服务器，让服务器给我们生成新的sid
	 */
	private void addLocalOnlyItems(SyncRequest contentModifyRequest, ProgressListener2 stepProgressListener) {
		// Each key pairs a local cid with a type code (1 reminder, 2 birthday, 3 schedule), and
		// its value is the object to upload.
		Map<BirthdayCache.CidKey, Object> clientAddCache = BirthdayCache.getObjectsByKey();
		for (Map.Entry<BirthdayCache.CidKey, Object> entry : clientAddCache.entrySet()) {
			BirthdayCache.CidKey cidKey = entry.getKey();
			Object obj = entry.getValue();
			Long cid = cidKey.getCid();
			int type = cidKey.getType();
			String matchKey = null;
			if (type == 1) {
				matchKey = "reminder";
			} else if (type == 2) {
				matchKey = "birthday";
			} else if (type == 3) {
				matchKey = "schedule";
			}
			try {
				Log.d("LcpCalendarTask", "云端不存在数据[cid=" + cid + ", type=" + type + "]，准备备份到云端");
				// Create rows carry the cid and no sid, so the server can assign a new sid for
				// that cid.
				contentModifyRequest.addRow(matchKey, "c", null, cid, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The whole queue is cleared after the loop, including any entry whose addRow threw.
		BirthdayCache.clearObjects();
	}


	/**
	 * 收集那些在本地被修改过的条目，发送到服务器
	 */
	private void collectChangedItems(final ChecksumResponse checkSumResponse,
	                                 final SyncRequest contentModifyRequest,
	                                 final ProgressListener2 stepProgressListener) {

		// Each visit returns whether to keep scanning. Scanning goes on only while
		// superTask.isCancelled() is false.
		checkSumResponse.visitClientModified(new ChecksumResponse.Visitor() {

			// Called once per sid from the client-modified list; returning false stops the scan.
			@Override
			public boolean visit(Long sid) {
				// 返回true表示继续扫描，否则停止扫描
				boolean confirm = true;

				// 根据sid,通过查询metadata,来查看cid及对应的数据表类型
				SyncMetadata meta = BirthdayCacheManager.findMetadata(requestId, sid);

				// 进一步从本地获取到具体的日程/生日/备忘对象
				if (meta == null) {
					// 元数据不存在时，是否继续仅取决于任务状态
					confirm = !superTask.isCancelled();
					// A sid with no local mapping adds nothing to the request.
					return confirm;
				}

				int type = meta.getType();
				Long cid = meta.getCid();
				Object obj = null;
				String matchKey = null;
				if (type == 1) {// 提醒
					obj = reminderStore.getById(cid);
					matchKey = "reminder";
				} else if (type == 2) {
					obj = birthdayStore.findById(cid);
					matchKey = "birthday";
				} else if (type == 3) {
					obj = scheduleStore.getById(cid);
					matchKey = "schedule";
				}
				try {
					// 本地找不到sid对应的数据，说明该元数据已失效，将其删除
					if (obj == null) {
						Log.d("LcpCalendarTask", "发现一个数据库里面存在相同sid不同cid数据:" + meta.toString());
						BirthdayCacheManager.removeMetadata(meta);// 移除错误的metadata数据
					} else {
						// Besides answering, hasContentChanged may record the new checksum in meta
						// and queue meta in BirthdayCache.syncMetas.
						if (!hasContentChanged(type, obj, meta)) {// 判断内容，而不是sid是否发生改变
							Log.d("LcpCalendarTask", "数据[sid=" + sid + ", cid=" + cid + ", type="
									+ type + "]本地没有更新，不备份到云端");
						} else {
							Log.d("LcpCalendarTask", "数据[sid=" + sid + ", cid=" + cid + ", type="
									+ type + "]本地较新，准备备份到云端");
							// Update rows carry the existing sid and no cid, since the server
							// already knows this item.
							contentModifyRequest.addRow(matchKey, "u", sid, null, obj);
						}
					}
				} catch (Exception e) {
					// Errors are logged per sid so the scan still reaches the cancellation check
					// below.
					LogUtil2.logError(e);
				}
				// 判断继续与否的逻辑
				confirm = superTask.isCancelled() ? false : true;
				return confirm;
			}

		});
	}

	/**
	 * Returns true unless checksums are enabled and a non-empty checksum equals the one stored in
	 * meta's extra3. Only types 1 and 2 compute a checksum, so a schedule (type 3) always counts
	 * as changed. For example, if a stored "abc" meets a new "abd", the method sets extra3 to
	 * "abd", queues meta, and returns true.
	 */
	private boolean hasContentChanged(int type, Object obj, SyncMetadata meta) {
		// 对比内容校验值，判断内容是否改变
		boolean changed = true;
		if (SyncMetadata.contentCrcEnabled) {
			String crc = null;
			if (type == 1) {
				CalendarEvent reminder = (CalendarEvent) obj;
				crc = reminder.toHashString();
			} else if (type == 2) {
				Birthday birthday = (Birthday) obj;
				crc = birthday.toHashString();
			}
			// A null or empty checksum leaves changed at true and leaves meta untouched.
			if (StringUtil.isNotEmpty(crc)) {
				String old = meta.getExtra3();
				if (crc.equals(old)) {
					changed = false;
				} else {
					meta.setExtra3(crc);
					BirthdayCache.syncMetas.add(meta);
				}
			}
		}
		return changed;
	}

	/**
	 * 收集那些在本地被删除过的条目，发送到服务器
	 */
	private void collectDeletedItems(final ChecksumResponse checkSumResponse,
	                                 final SyncRequest contentModifyRequest,
	                                 final ProgressListener2 stepProgressListener) {
		// Per sid, exactly one of these happens: a GetSid is added, a delete row is added, or, for
		// an unreadable schedule, nothing is added.
		checkSumResponse.visitServerModified(new ChecksumResponse.Visitor() {
			@Override
			public boolean visit(Long sid) {
				try {
					// A failure for one sid is logged and does not end the walk.
					uploadOrDelete(contentModifyRequest, sid);
				} catch (Exception e) {
					LogUtil2.logError(e);
				}

				// 判断继续与否的逻辑
				boolean confirm = !superTask.isCancelled();
				return confirm;
			}

			/**
			 * 如果数据在本地被删除，则通知云端删除；否则发送GetSid指令
			 */
			private void uploadOrDelete(final SyncRequest contentModifyRequest,
			                            Long sid) throws JSONException {
				SyncMetadata meta = BirthdayCacheManager.findMetadata(requestId, sid);

				// An unknown sid, or one whose mapping lacks a cid, cannot be checked locally, so
				// the server is asked for it through GetSid.
				if (meta == null) {
					contentModifyRequest.addGetSid(sid);
					return;
				}

				int type = meta.getType();
				Long cid = meta.getCid();
				Object obj = null;
				String matchKey = null;

				if (cid == null) {
					contentModifyRequest.addGetSid(sid);
					return;
				}
				if (type == 1) {// 提醒
					obj = reminderStore.getById(cid);
					matchKey = "reminder";
				} else if (type == 2) {
					obj = birthdayStore.findById(cid);
					matchKey = "birthday";
				} else if (type == 3) {
					obj = scheduleStore.getById(cid);
					matchKey = "schedule";
				}
				// No provider serves the schedule (todo) path, so a schedule that can't be read is
				// skipped rather than deleted on the server.
				if (obj == null && type == 3) {
					return;
				}
				// 本地找到数据则发送GetSid，没有找到意味着本地数据已删除，通知服务器也删除数据;同时，删除本地无效的映射关系
				if (obj == null) {
					LogUtil2.logTagged("LcpCalendarTask", "数据[sid="
							+ sid + ", cid=" + cid + ", type=" + type + "]在本地已被删除，准备删除云端");
					// Delete rows carry only the table key and sid.
					contentModifyRequest.addRow(matchKey, "d", sid, null, null);
					// The local mapping for the cid is dropped along with the remote delete, so
					// later passes no longer find this sid.
					removeLocalMetadata(type, cid);
				} else {
					contentModifyRequest.addGetSid(sid);
				}
			}

			// 同时，删除本地无效的映射关系
			private void removeLocalMetadata(int type, Long cid) {
				if (type == 1) {
					BirthdayCacheManager.removeBirthdaySid(requestId, cid);
				} else if (type == 2) {
					BirthdayCacheManager.removeCalendarSid(requestId, cid);
				} else if (type == 3) {
					BirthdayCacheManager.removeOtherSid(requestId, cid);
				}
			}
		});
	}
}
