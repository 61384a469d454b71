/*
 * Uploads contact photos as the checksum phase of a contact backup. In checksum mode it first
 * sends the server each photographed contact's sid with a photo size, then uploads only the photos
 * the server lists as changed or deleted; otherwise it uploads every local photo.
 * buildPhotoChecksumRequest must run before backupChangedPhotos because it fills cloudIdMap, which
 * backupPhoto reads to find the local contact for a sid. Photos are added as parts to the
 * PhotoStreamUploaderV2 strategy and sent with checksumStrategy.execute after every 10 and once
 * more at the end.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.NetTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo.PhotoStreamUploaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PhotoBackupTask extends ChecksumTask {
		public int photoCount = 0;
	    @Override
	    protected void doWork() throws IOException, SyncException {

	        SyncDiffResponse checksumBody = null;
	        if(isChecksum()){
	        	checksumBody = requestPhotoChecksum();

	            // A non-zero checksum result stops the task without uploading: result is 699 when
	            // the server returned 2 and -2 otherwise. A null body, from an unparsable reply,
	            // falls through and uploads nothing.
	            if (checksumBody != null && checksumBody.getResult() != 0) {
	                if(checksumBody.getResult() == 2) {
	                    result = 699;
	                } else {
	                    result = -2;
	                }
	                return;
	            }
	        }
	        
	        setProblemResolver(checksumBody);
	    }

	    private void setProblemResolver(SyncDiffResponse responseBody) throws SyncException {
	        if(isChecksum()){
	        	if (responseBody != null && responseBody.getPortraitChangeCount() != 0) {
		        	backupChangedPhotos(responseBody);
		        }
	        }else{
	        	backupAllPhotos();
	        }
	    }
	    
	    private void backupAllPhotos() throws SyncException {
	    	String where = "mimetype = ? and data15 is not null ";
	    	String[] params = new String[] {"vnd.android.cursor.item/photo"};
	    	localContactStore.visitContactsQuery(new ContactDataOperator.ContactEntryVisitor() {
	    		// Counts only photos actually queued, so an upload happens every 10 queued photos,
	    		// not every 10 rows visited.
	    		int batchCount = 0;

				@Override
				public boolean visit(ContactData field, int index, int count) {
					boolean doNext = false;
					RawContact rawcontact = localContactStore.getContact(field.rawContactId);
					String sid = rawcontact == null? null : rawcontact.sourceId;

					if (sid != null && field.dataBlob != null && field.dataBlob.length > 0) {
						// Queues the photo only when the contact has a source id and the row holds
						// non-empty blob data.
						savePhoto(sid, Integer.valueOf(rawcontact.status));
						batchCount++;
						photoCount++;
						// upload the collected photos in batches of 10
						if (batchCount != 0 && batchCount % 10 == 0) {
							try {
								checksumStrategy.execute();
							} catch (Exception e) {
								e.printStackTrace();
								// A failed upload stops the scan, but the execute call after the
								// query still sends whatever parts remain.
								return doNext;
							}
						}
					}
					// Photo progress uses the 0–0.3 range of this task.
					reportProgress(0.3f * (index + 1) / count);
					if(!isCancelled()){
						doNext = true;
					}
					return doNext;
				}
			}, where, params, null);
	    	checksumStrategy.execute();
	    }
	    
	    private void backupChangedPhotos(SyncDiffResponse checksumBody) throws SyncException {
			int count = 0;
			List<String> photoSidList = collectPhotoSids(checksumBody);
			int len = photoSidList.size();
			// The index is 1-based, and backupPhoto subtracts one. For 25 sids, uploads happen at
			// 10 and 20, and the final execute sends the last 5.
			for (int i = 1; i <= len; i++) {
				backupPhoto(photoSidList,i,len);
				
				count++;
				// upload the collected photos in batches of 10
				if (count != 0 && count % 10 == 0) {
					checksumStrategy.execute();
				}
			}
			checksumStrategy.execute();
			// Counts every sid processed, including those with no local contact.
			photoCount = count;
		}

		private void backupPhoto(List<String> photoSidList ,int index, int len)
				throws CancelException {
			if (isCancelled()) {
				throw new CancelException();
			}

			String contactSid = photoSidList.get(index - 1);
			// Relies on addPhotoChecksum having mapped this sid to a raw contact id while the
			// checksum request was built.
			Integer dataCid = cloudIdMap.get(contactSid);

			RawContact rc = localContactStore.getContact(dataCid);
			if (rc != null) {
				savePhoto(contactSid, Integer.valueOf(rc.status));
			}
			reportProgress(0.3f * (index + 1) / len);
		}

		private void savePhoto(String contactSid, Integer dataCid) {
			InputStream is = ContactPhotoLoader.openPhotoStream(context, dataCid.longValue());
			// Requires checksumStrategy to be a PhotoStreamUploaderV2, which
			// createChecksumStrategy guarantees.
			if (is != null) {
				((PhotoStreamUploaderV2) checksumStrategy).addPart(contactSid, is);
			}
		}

		private List<String> collectPhotoSids(SyncDiffResponse checksumBody) throws CancelException {
			final List<String> photoSidList = new ArrayList<String>();
			// Sids listed under portrait deletes count toward countAdd and are uploaded, just like
			// diffed sids, which count toward countUpdate.
			checksumBody.visitPortraitSidDeletes(new JsonResult.ResultCallback() {
				@Override
				public boolean onResult(Bundle info) {
					countAdd++;
					photoSidList.add(info.getString("sid"));
					return !isCancelled();
				}
			});

			checksumBody.visitPortraitDiffs(new JsonResult.ResultCallback() {
				@Override
				public boolean onResult(Bundle info) {
					countUpdate++;
					photoSidList.add(info.getString("sid"));
					return !isCancelled();
				}
			});

			if (isCancelled()) {
				throw new CancelException();
			}
			return photoSidList;
		}

	    private SyncDiffResponse requestPhotoChecksum()throws IOException{
	    	SyncDiffResponse diffResponse = null;
	    	SyncRequest requestBody = buildPhotoChecksumRequest();
			final String requestUrl = "v4/" + "checksum.action?ys=true";
	    	LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
			HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPimAddresses(), requestUrl,
					lenovoId, "backup.service.example");
			String diff = postData(roller,requestBody.toBytes(), true);
			try {
				// An unparsable reply is only logged, and null is returned, which doWork treats as
				// nothing to upload.
				diffResponse = new SyncDiffResponse(diff);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return diffResponse;
		}
	    
	    private SyncRequest buildPhotoChecksumRequest() {
			String deviceId = AppIdentity.getHostName();
			final SyncRequest  checksumRequest = SyncRequest.create(deviceId);
			String where = "mimetype = ? and data15 is not null ";
			String[] params = new String[] {"vnd.android.cursor.item/photo"};
			  
			// Visits photo data rows that have blob data; each row reports progress in the 0–0.3
			// range, and the visit never stops early.
			localContactStore.visitContactsQuery(new ContactDataOperator.ContactEntryVisitor() {
				@Override
				public boolean visit(ContactData field, int index, int count) {
					addPhotoChecksum(checksumRequest,field);
					reportProgress((index + 1f) / count * 0.3f);
					return true;
				}
			}, where, params, null);
			return checksumRequest;
		}
		
	    private void addPhotoChecksum(final SyncRequest  checksumRequest,ContactData field){
				RawContact rawcontact = localContactStore.getContact(field.rawContactId);
	        	String sid = rawcontact  == null ? null :rawcontact.sourceId;
				if(sid != null){
					if(field.dataBlob!=null && field.dataBlob.length > 0){
						int checksum = ContactPhotoLoader.getPhotoSize(context,rawcontact.status);
						// Only photos with a sid, non-empty blob data and a positive size are
						// listed. For those, the sid is mapped to the data row id and to the raw
						// contact id.
						if(checksum > 0){
							checksumRequest.addPortrait(sid, checksum);
							localIdMap.put(sid, field.id);
							cloudIdMap.put(sid, rawcontact.id);
						}
					}
				}
	    }
		
	    @Override
        protected NetTask createChecksumStrategy() {
            // The endpoint to which the queued photo parts are streamed on each execute call.
            return new PhotoStreamUploaderV2("v4/stream/photobackup.action");
        }

}
