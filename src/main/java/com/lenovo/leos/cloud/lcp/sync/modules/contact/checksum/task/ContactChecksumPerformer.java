/*
 * Runs the checksum phase of contact sync: it summarizes the local address book, posts the summary
 * to the server and keeps the parsed reply for the step classes that follow. doWork calls
 * requestChecksum. That method merges checksums through a ContactChecksumCalculator, sorts every
 * contact into add, same, diff or delete inside a SyncChecksumRequest, and posts it to
 * v5/checksum.action. A JSON error or a non-zero result sets result to -2 and throws; otherwise
 * the duplicate pairs in the reply are cached. setStep and reportStepProgress map the steps onto a
 * 0 to 100 progress scale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.TaskContactAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactBatchOps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumPerformer extends AbstractSyncTask {

	/**
	 * Count of checksum codes from the last merge; it stays 0 when merge produced none.
	 */
	private int contactCount = 0;
	private ProgressListener2 stepProgressListener;
	private SyncChecksumRequest checksumRequest;
	protected ContactChecksumResult checksumResponse;
	private boolean calculatorReady = false;
	/**
	 * Merge output: checksumMap feeds the request, and the size of checksumCodes becomes
	 * contactCount.
	 */
	protected TaskContactAdapter.SyncResult resultHolder;
	protected ContactChecksumCalculator calculator;

	public ContactChecksumPerformer(ProgressListener2 stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}

	@Override
	protected void doWork() throws SyncException, IOException {
		try {
			requestChecksum();
		} catch (JSONException e) {
			// -2 in the inherited result field marks a checksum failure before the exception
			// propagates.
			result = -2;
			throw new SyncException(e);
		}
		// The reply must exist and carry result 0 before its duplicates are applied.
		if (checksumResponse == null || checksumResponse.getResult() != 0) {
			result = -2;
			throw new SyncException("ChecksumResponse：" + checksumResponse);
		}
		processChecksumResponse();
	}

	/**
	 * Protected, so subclasses can extend the handling of a successful reply; here only the
	 * duplicate list is applied.
	 */
	protected void processChecksumResponse() throws CancelException {
		applyDuplicateContacts(checksumResponse.getDupObjects());
	}

	/**
	 * 请求联系人同步校验码
	 */
	private void requestChecksum() throws IOException, JSONException, SyncException {
		// Step 2 covers both the local analysis and the upload. The second setStep(2) below has no
		// effect, because setStep only moves to a higher step.
		setStep(2);
		long startbuid = System.currentTimeMillis();	
		//对本地通讯录进行分析记录
		checksumRequest = buildChecksumRequest();
		long endbuild = System.currentTimeMillis();	
		Log.d("DEBUG_TAG", "buildContactChecksumRequest:"+ (endbuild - startbuid));
		HttpRequest2 bizURIRoller = buildRollerRequest("v5/checksum.action");
		// Cancellation is checked after the local analysis and before the network call.
		checkCancelled();
		setStep(2);
		String json = postData(bizURIRoller, checksumRequest.toBytes(), true);
		try {
			checksumResponse = new ContactChecksumResult(json);
			if (checksumResponse.getResult() != 0) {
				throw new SyncException(json);
			}
			// fillAddedCids runs only after the result code has been confirmed as 0.
			checksumResponse.fillAddedCids(context);
		} catch (JSONException e) {
			throw new SyncException(e);
		}
		Log.d("DEBUG_TAG", "SyncChecksumResponse:"+ (System.currentTimeMillis() - endbuild));
	}

	/**
	 * 构造同步请求
	 */
	private SyncChecksumRequest buildChecksumRequest() {
		return createChecksumRequest();
	}

	/**
	 * 生成版本请求及分析计算
	 */
	private SyncChecksumRequest createChecksumRequest() {
		calculator = new ContactChecksumCalculator(this);
		calculator.setProgressListener(new ProgressListener2() {
			@Override
			public boolean onProgress(int progress, int max, Bundle data) {
				// Calculator progress becomes a fraction of step 2. For example, progress 49 with
				// max 100 gives 0.5, which reportStepProgress turns into (int)(35*0.5) = 17 on the
				// overall scale.
				reportStepProgress(1.0f * (progress + 1) / max);
				return false;
			}
		});
		// The flag passed to merge comes from useCacheOnly, which is false here and can be
		// overridden by subclasses.
		resultHolder = calculator.merge(useCacheOnly());
		contactCount = resultHolder.checksumCodes == null ? 0 : resultHolder.checksumCodes.size();
		return buildRequestFromChecksums(resultHolder.checksumMap);
	}

	protected boolean useCacheOnly() {
		return false;
	}

	/**
	 * A checksum with no sourceId goes in as an add, keyed by its rawContactId. A checksum whose
	 * sourceId matches a saved checksum that is equal to it counts as same; anything else counts
	 * as diff. tempIds starts with every sid in the cache and loses each sid that is seen, and the
	 * sids left over are sent as deletes. For example, if the cache holds sids 10 and 11 and the
	 * local contacts carry sourceId 10 plus one empty sourceId, 10 is same or diff, the new
	 * contact is an add and 11 is a delete.
	 */
	private SyncChecksumRequest buildRequestFromChecksums(Map<Integer, PhotoChecksum> checksumObjList) {
		SyncChecksumRequest request = new SyncChecksumRequest();
		// getUserId returns the last sync version from ContactBatchOps, and that value becomes the
		// request version.
		request.setVersion(getUserId());
		request.ensureChecksums();
		Set<String> tempIds = new HashSet<String>();
		Map<Integer, String> contactMap = ContactCache.getSidMap(
				username).forwardMap();
		if (contactMap != null) {
			Collection<String> sids = contactMap.values();
			for (String sid : sids) {
				tempIds.add(sid);
			}
		}
		ArrayList<PhotoChecksum> computeChecksumList = new ArrayList<PhotoChecksum>(
				checksumObjList.values());
		for (Iterator iterator = computeChecksumList.iterator(); iterator
				.hasNext();) {
			PhotoChecksum checksum = (PhotoChecksum) iterator.next();
			// The saved checksum map is fetched again for every contact in the loop.
			Map<Integer, PhotoChecksum> savedChecksumMap = ContactCache.getChecksumMap(getUsername());
			if (TextUtils.isEmpty(checksum.sourceId)) {
				request.addAdd(checksum.rawContactId, checksum.checksum,
						checksum.algorithm);
			} else {
				PhotoChecksum savedChecksumVo = savedChecksumMap
						.get(checksum.rawContactId);
				// A contact with no saved checksum counts as diff.
				if (null != savedChecksumVo
						&& checksum.equals(savedChecksumVo)) {
					request.addSame(Long.valueOf(checksum.sourceId));
				} else {
					request.addDiff(Long.valueOf(checksum.sourceId));
				}
				tempIds.remove(checksum.sourceId);
			}
		}
		for (Iterator iterator = tempIds.iterator(); iterator.hasNext();) {
			String ci = (String) iterator.next();
			Long l = Long.valueOf(ci);
			request.addDelete(l);
		}
		return request;
	}

	protected long getUserId() {
		return ContactBatchOps.getLastSyncVersion();
	}

	private void applyDuplicateContacts(List<JSONObject> dupContacts)
			throws CancelException {
		// A null or empty list means there are no duplicates. Each entry links a local cid to a
		// server sid in ContactCache; optInt and optLong return 0 when a key is missing.
		if (dupContacts != null && dupContacts.size() != 0) {
			for (JSONObject dup : dupContacts) {
				int cid = dup.optInt("cid");
				String sid = String.valueOf(dup.optLong("sid"));
				ContactCache.cacheSid(cid, sid, getUsername());
			}
		}
	}

	public int getContactCount() {
		return contactCount;
	}

	public ContactChecksumResult getChecksumResponse() {
		return this.checksumResponse;
	}

	public void setChecksumResponse(ContactChecksumResult checksumResponse) {
		this.checksumResponse = checksumResponse;
	}

	public SyncChecksumRequest getChecksumRequest() {
		return this.checksumRequest;
	}

	public void setChecksumRequest(SyncChecksumRequest checksumRequest) {
		this.checksumRequest = checksumRequest;
	}

	/**
	 * Because calculatorReady is false, the wait loop is skipped, so this returns calculator as it
	 * stands: null until createChecksumRequest has run.
	 */
	public ContactChecksumCalculator getCalculator() {
		if (calculator == null) {
			// 等待计算器创建
			while (calculatorReady) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (calculator != null) {
					break;
				}
			}
			return calculator;
		} else {
			return calculator;
		}
	}

	protected HttpRequest2 buildRollerRequest(String buzzURL) {
		// Every business URL built here gets the ys=true query parameter.
		String requestUrl = buzzURL + "?ys=true";
		LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
		HttpRequest2 roller = new HttpRequest2(
				ServerAddresses.getPimAddresses(), requestUrl,
				lenovoId, "contact.cloud.service.example");
		return roller;
	}

	@Override
	public void reportProgress(float progress) {
		if (stepProgressListener != null) {
			// When a step listener is set, progress is passed to it as an int out of 100, with the
			// fraction truncated; without one, the base reporting is used.
			stepProgressListener.onProgress((int) progress, 100, null);
		} else {
			super.reportProgress(progress);
		}
	}

	@Override
	protected void setStep(int progressStep) {
		// Steps only move forward. Before the switch, the current step is reported as finished so
		// that its band reaches its upper end.
		if (progressStep > step) {
			reportStepProgress(1.0f);
			step = progressStep;
			// Integer.MAX_VALUE marks the end of the work and is reported as 100.
			if (step == Integer.MAX_VALUE)
				reportStepProgress(1);
		}
	}

	public void reportStepProgress(float progress) {
		// Step 1 reports 0, step 2 spans 0 to 35 and step 3 spans 35 to 100; any other step
		// reports nothing. For example, step 3 at 0.4 gives (int)(65*0.4) + 35 = 61.
		switch (getStep()) {
		case 1:
			reportProgress(0);
			break;
		case 2:
			reportProgress((int) (35 * progress) + 0);
			break;
		case 3:
			reportProgress((int) (65 * progress) + 35);
			break;
		case Integer.MAX_VALUE:
			reportProgress(100);
			break;
		default:
			break;
		}
	}
}
