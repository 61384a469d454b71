/*
 * Restores contact groups from the cloud. doWork gets the group checksum diff and builds a
 * GroupIdsRequest from its duplicate, diff, deleted and added server ids. It posts that request to
 * the revert endpoint and applies the returned groups as provider operations. Duplicates get their
 * source id before the request is sent. Inserts are recorded in groupAddInfos so flushGroupBatch
 * can set each new group's source id from the applied results.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.photo;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult.ResultCallback;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.GroupIdsRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.GroupResponseReader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ContactGroupSyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ContactRevertTask extends ContactGroupSyncTask {
	/**
	 * Pairs of {position in the pending ops list, server id}, one for each group insert, cleared
	 * after every flush.
	 */
	private List<Integer[]> groupAddInfos = new ArrayList<Integer[]>();

	/**
	 * A server result of 2 maps to result 699 and any other non-zero result to -2. A null diff, or
	 * a null response because there were no group ids to send, ends the work with result
	 * unchanged. Progress goes to 0.3 after the diff, 0.5 before posting and 0.6 after.
	 */
	@Override
	protected void doWork() throws IOException, SyncException {
		SyncDiffResponse checksumResponse = this.buildTrackType();
		this.reportProgress(0.3f);
		if (checksumResponse == null) {
			return;
		} else if (checksumResponse.getResult() != 0) {
			if (checksumResponse.getResult() == 2) {
				result = 699;
			} else {
				result = -2;
			}
			return;
		}
		
		GroupResponseReader restoreResonse = this.fetchGroupResponse(checksumResponse);
		this.reportProgress(0.6f);
		if (restoreResonse == null) {
			return;
		} else if (restoreResonse.getResult() != 0) {
			if (restoreResonse.getResult() == 2) {
				result = 699;
			} else {
				result = -2;
			}
			return;
		}
		this.applyGroupResponse(restoreResonse);
		return;
	}

	/**
	 * Returns null without sending anything when the diff yields no group ids. A response that is
	 * not valid JSON is rethrown as IOException.
	 */
	private GroupResponseReader fetchGroupResponse(SyncDiffResponse checksumBody) throws IOException {
		String requestUrl = "v4/revert.action?ys=true";
		LenovoId accountId = LcpCore.getInstance().getLenovoId();
		HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPimAddresses(), requestUrl, accountId, "pim.sync.example");

		GroupIdsRequest requestBody = buildGroupRequest(checksumBody);
		GroupResponseReader restoreResonse = null;
		if (requestBody.getGroupCount() == 0) {
			return restoreResonse;
		} else {
			this.reportProgress(0.5F);
		}
		String json = postData(roller, requestBody.toBytes(), true);
		try {
			restoreResonse = new GroupResponseReader(json);
		} catch (JSONException exception) {
			exception.printStackTrace();
			throw new IOException(exception.toString());
		}

		return restoreResonse;
	}

	/**
	 * For add or update, a known server id updates the group title and an unknown one inserts a
	 * group; a delete removes the mapped group. Any exception or error for one entry is swallowed,
	 * so that entry is skipped and the visit goes on. The batch is flushed when more than 50
	 * operations are queued.
	 */
	private void applyGroupResponse(final GroupResponseReader restoreResonse) throws SyncException {
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		restoreResonse.accept(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				try {
					String op = content.getString("op");
					if ("add".equalsIgnoreCase(op) || "update".equalsIgnoreCase(op)) {
						Integer gcid = groupSidMap.get((content.getString("sid")));
						if (gcid == null) {
							addCount++;
							addGroup(ops, content);
						} else {
							updateCount++;
							updateGroupTitle(ops, content);
						}
					} else if ("delete".equalsIgnoreCase(op)) {
						deleteCount++;
						deleteGroup(ops, content);
					}

					if (ops.size() > 50) {
						flushGroupBatch(ops);
					}
				} catch (Exception exception) {
				} catch (Error error) {
				}
				return !isCancelled();
			}
		});

		if (isCancelled()) {
			throw new CancelException();
		}
		flushGroupBatch(ops);
	}

	/**
	 * Reads each new group id from path segment 1 of the result URI at the recorded position and
	 * stores its server id as source id. When applyOperations returns null nothing is stored, but
	 * groupAddInfos is still cleared.
	 */
	private void flushGroupBatch(List<ContentProviderOperation> ops) {
		ContentProviderResult[] groupOperationResult = applyOperations(ops);
		
		if (groupOperationResult != null) {
			for (Integer[] groupAddInfo:groupAddInfos) {
				Integer opPosition = groupAddInfo[0];
				Integer gsid = groupAddInfo[1];

				if (opPosition == null || gsid == null) {
					continue;
				}

				Integer gcid = Integer.valueOf(groupOperationResult[opPosition].uri.getPathSegments().get(1));
				groupStore.setSourceId(gcid, String.valueOf(gsid));
			}
		}
		groupAddInfos.clear();
	}

	/**
	 * The local id mapped from the server id is used for both the delete operation and clearDirty.
	 */
	private void deleteGroup(List<ContentProviderOperation> ops, Bundle content) {
		Integer gcid = groupSidMap.get((content.getString("sid")));
		ContentProviderOperation deleteGroup = groupStore.deleteOperation(gcid);
		ops.add(deleteGroup);
		groupStore.clearDirty(gcid);
	}

	/**
	 * The new title comes from the n value; it is carried in the record's sourceId field and
	 * written to the title column.
	 */
	private void updateGroupTitle(List<ContentProviderOperation> ops, Bundle content) {
		Integer gcid = groupSidMap.get((content.getString("sid")));
		SyncRecord dbContactDetail = new SyncRecord();
		dbContactDetail.id = gcid;
		dbContactDetail.sourceId = content.getString("n");
		ContentProviderOperation updateDeleteGroup = groupStore.updateOperation(dbContactDetail, new String[] { "title" });
		ops.add(updateDeleteGroup);
	}

	private void addGroup(List<ContentProviderOperation> ops, Bundle content) {
		SyncRecord dbContactDetail = new SyncRecord();
		dbContactDetail.sourceId = content.getString("n");
		
		// Integer.valueOf throws on a non-numeric sid before anything is recorded or queued, and
		// the caller's catch skips that group. The stored position is the index the insert takes
		// once appended, for example 3 when three operations are pending.
		Integer[] groupAddInfo = new Integer[] { ops.size(), Integer.valueOf(content.getString("sid")) };
		groupAddInfos.add(groupAddInfo);
		ops.add(groupStore.insertOperation(dbContactDetail));
	}

	/**
	 * Duplicates get their source id first. Diff, deleted and added server ids all go into the
	 * request, so deleted groups come back as delete entries in the server response instead of
	 * being removed locally.
	 */
	private GroupIdsRequest buildGroupRequest(SyncDiffResponse checksumBody) {
		String deviceId = AppIdentity.getHostName();
		GroupIdsRequest requestBody = new GroupIdsRequest(deviceId);

		collectGroupDuplicates(checksumBody);
		collectGroupDiffs(requestBody, checksumBody);
		collectGroupSidDeletes(requestBody, checksumBody);
		collectGroupSidAdds(requestBody, checksumBody);

		return requestBody;
	}

	/**
	 * The server id travels in the checksum field of a SyncRecord and is written as the group's
	 * source id.
	 */
	private void collectGroupDuplicates(SyncDiffResponse checksumBody) {
		checksumBody.visitGroupDuplicates(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				if (isCancelled()) {
					return false;
				}
				SyncRecord contact = new SyncRecord();
				contact.id = content.getInt("cid");
				contact.checksum = content.getString("sid");
				groupStore.setSourceId(contact.id, contact.checksum);
				return true;
			}
		});
	}

	private void collectGroupDiffs(final GroupIdsRequest requestBody, SyncDiffResponse checksumBody) {
		checksumBody.visitGroupDiffs(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				if (isCancelled()) {
					return false;
				}
				requestBody.addGroupId(content.getString("sid"));
				return true;
			}
		});
	}

	private void collectGroupSidDeletes(final GroupIdsRequest requestBody, SyncDiffResponse checksumBody) {
		checksumBody.visitGroupSidDeletes(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				String sid = content.getString("sid");
				requestBody.addGroupId(sid);
				return !isCancelled();
			}
		});

	}

	private void collectGroupSidAdds(final GroupIdsRequest requestBody, SyncDiffResponse checksumBody) {
		checksumBody.visitGroupSidAdds(new ResultCallback() {
			@Override
			public boolean onResult(Bundle content) {
				requestBody.addGroupId(content.getString("sid"));
				return !isCancelled();
			}
		});
	}

}
