/*
 * Restores contact photos from the cloud into the local contacts provider. doWork first posts
 * checksums of local photos, gathered by buildChecksumRequest, which also fills localIdMap and
 * cloudIdMap, and reads back a diff. syncWithChecksum then sends the changed and added portrait
 * sids in groups of up to 50 through the PhotoRestoreTask strategy. Each downloaded photo is
 * turned by queuePhoto into provider operations that are written in small batches, so the checksum
 * step must run first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.photo;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult.ResultCallback;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator.ContactEntryVisitor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.PortraitSyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.NetTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.PhotoRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ContactPhotoSyncer extends ChecksumTask {
	/**
	 * Operations are written once the pending list grows past this size; the constructor replaces
	 * the default of 5 with the CONTACT_PHOTO_DB_COMMIT_SIZE preference.
	 */
	private int commitBatchSize = 5;// 写数据库的批量
	private int processedCount = 0;

	/**
	 * Number of portrait changes the server reported, used as the progress denominator in
	 * queuePhoto.
	 */
	private int totalCount2 = 0;

	public ContactPhotoSyncer() {
		commitBatchSize = Prefs.getInt("CONTACT_PHOTO_DB_COMMIT_SIZE", commitBatchSize);
	}

	@Override
	protected void doWork() throws IOException {
		SyncDiffResponse ct = fetchChecksum();
		if (ct == null) {
			LogUtil2.logError("ContactChecksumResponse is null");
			result = -2;
		} else if (ct.getResult() != 0) {
			if (ct.getResult() == 2) {
				result = 699;
			} else {
				result = -2;
			}
		} else {
			syncWithChecksum(ct);
		}

	}

	/**
	 * Exceptions from applyBatch are only logged, so a failed batch loses its operations and the
	 * sync carries on.
	 */
	private void applyOperations(List<ContentProviderOperation> ops) {
		try {
			if (ops.size() > 0) {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList) ops);
			}
		} catch (Exception ex) {
			LogUtil2.logWarning(ex);
		}
	}

	private void parseResult(PortraitSyncRequest reqs) throws IOException, SyncException {
		if (reqs.hasPortraits()) {
			syncPhotoBatch(reqs);
		}
	}

	private void syncPhotoBatch(PortraitSyncRequest result) throws IOException, SyncException {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The cast holds because createChecksumStrategy returns a PhotoRestoreTask; each photo it
		// downloads arrives through onData.
		PhotoRestoreTask rt = (PhotoRestoreTask) checksumStrategy;
		rt.setRequest(result);
		rt.setVisitor(new NetTask.DataVisitor() {

			@Override
			public void onData(String sid, byte[] data) {
				queuePhoto(ops, sid, data);
			}
		});
		rt.execute();

		if (ops.size() > 0) {
			applyOperations(ops);
			ops.clear();
		}
	}

	private void queuePhoto(List<ContentProviderOperation> ops, String sid, byte[] data) {
		// fieldId is the existing photo data row and cid the raw contact, both keyed by sourceId
		// in collectPhotoChecksum; for an unknown sid a nonzero countWhere result stands in as the
		// raw contact id.
		Integer fieldId = localIdMap.get(sid);
		Integer cid = cloudIdMap.get(sid);
		if (cid == null) {
			int qcid = localContactStore.countWhere(sid);
			if (qcid != 0)
				cid = qcid;
		}
		if (cid != null) {
			addPhotoOperations(ops, data, fieldId, cid);
		}
		if (ops.size() > commitBatchSize) {
			applyOperations(ops);
			ops.clear();
		}
		// Progress runs from 0.3 to 0.9: with 10 changes, the 5th photo reports 5/10 * 0.6 + 0.3 =
		// 0.6; photos with no contact still count.
		reportProgress(((float) ++processedCount / totalCount2) * 0.6f + 0.3f);
	}

	private void addPhotoOperations(List<ContentProviderOperation> ops, byte[] data, Integer fieldId, Integer cid) {
		ContactData phoneData = new ContactData();
		phoneData.mimeType = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
		phoneData.rawContactId = cid;
		if (data == null) { // 清空数据
			phoneData.dataBlob = null;
		} else
			phoneData.dataBlob = data;
		// A known photo row is marked deleted and a new row added in the same batch instead of
		// being updated in place.
		if (fieldId == null) { // 新增照片数据
			countAdd++;
			localContactStore.applyBatchForContact(ops, phoneData, cid);
		} else {
			countUpdate++;
			ContentProviderOperation op = localContactStore.markDeletedOperation(fieldId);// 标记删除
			ops.add(op);
			localContactStore.applyBatchForContact(ops, phoneData, cid);// 添加新照片数据
		}
	}

	private void syncWithChecksum(SyncDiffResponse ct) {
		totalCount2 = ct.getPortraitChangeCount();
		// This early return also keeps queuePhoto from dividing by a zero total.
		if (totalCount2 == 0) {
			return;
		}
		reportProgress(0.2f);
		String did = AppIdentity.getHostName();
		final PortraitSyncRequest reqs = new PortraitSyncRequest(did);
		reportProgress(0.3f);
		// Both passes share reqs, so sids left over from the diff pass join the first batch of the
		// add pass; flushRequest sends what remains below 50.
		collectPortraitDiffs(reqs, ct);
		collectPortraitSidAdds(reqs, ct);
		flushRequest(reqs);
	}

	private void flushRequest(final PortraitSyncRequest reqs) {
		if (reqs.getPortraitCount() > 0) {

			try {
				parseResult(reqs);
			} catch (Exception e) {
				LogUtil2.logWarning(e);
				result = 2;
			}
			reqs.clearPortraits();
		}
	}

	private void collectPortraitDiffs(final PortraitSyncRequest reqs, SyncDiffResponse ct) {
		ct.visitPortraitDiffs(new ResultCallback() {
			@Override
			public boolean onResult(Bundle b) {
				reqs.addPortrait(b.getString("sid"));
				// On a failed batch result becomes 2 and false is returned; the return value is
				// also false once cancelled.
				if (reqs.getPortraitCount() >= 50) {
					try {
						parseResult(reqs);
					} catch (Exception e) {
						LogUtil2.logWarning(e);
						result = 2;
						return false;
					}
					reqs.clearPortraits();
				}
				return !isCancelled();
			}
		});
	}

	private void collectPortraitSidAdds(final PortraitSyncRequest reqs, SyncDiffResponse ct) {
		ct.visitPortraitSidAdds(new ResultCallback() {

			@Override
			public boolean onResult(Bundle data) {
				reqs.addPortrait(data.getString("sid"));
				// Same 50-sid batching and failure handling as collectPortraitDiffs.
				if (reqs.getPortraitCount() >= 50) {
					try {
						parseResult(reqs);
					} catch (Exception e) {
						LogUtil2.logWarning(e);
						result = 2;
						return false;
					}
					reqs.clearPortraits();
				}
				return !isCancelled();
			}
		});

	}

	private SyncDiffResponse fetchChecksum() throws IOException {
		SyncDiffResponse ct = null;
		reportProgress(0.0f);
		SyncRequest cr = buildChecksumRequest();
		String uriStr = "v4/checksum.action?ys=true";
		LenovoId lid = LcpCore.getInstance().getLenovoId();
		HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPimAddresses(), uriStr, lid,
				"addressbook.example");

		reportProgress(0.1f);
		// A JSONException leaves ct null, which doWork turns into result -2.
		String json = postData(roller, cr.toBytes(), true);
		try {
			ct = new SyncDiffResponse(json);
		} catch (JSONException e) {
			LogUtil2.logWarning(e);
		}
		return ct;
	}

	private SyncRequest buildChecksumRequest() {
		String did = AppIdentity.getHostName();
		final SyncRequest cr = SyncRequest.create(did);
		String where = ContactsContract.Data.MIMETYPE + " = ?"
				+ " and data15 is not null ";
		String[] whereArgs = { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
		localContactStore.visitContactsQuery(new ContactEntryVisitor() {
			@Override
			public boolean visit(ContactData data, int current, int total) {
				collectPhotoChecksum(cr, data);
				return true;
			}
		}, where, whereArgs, null);
		return cr;
	}

	private void collectPhotoChecksum(SyncRequest cr, ContactData data) {
		RawContact c = localContactStore.getContact(data.rawContactId);
		String cid = null;
		// Rows whose raw contact is missing, has no sourceId or has an empty blob stay out of the
		// request and both maps.
		if (c == null) {
			cid = null;
		} else {
			cid = c.sourceId;
		}
		if (cid == null)
			return;
		if (data.dataBlob == null || data.dataBlob.length <= 0) {
			return;
		}
		// Only photos with a positive size are reported, keyed by sourceId so the sids the server
		// returns match the maps.
		int photoSize = ContactPhotoLoader.getPhotoSize(context, c.status);
		if (photoSize > 0) {
			cr.addPortrait(cid, photoSize);
			localIdMap.put(cid, data.id);
			cloudIdMap.put(cid, c.id);
		}
	}

	@Override
	protected NetTask createChecksumStrategy() {
		return new PhotoRestoreTask("v4/stream/photorevert.action");
	}

}
