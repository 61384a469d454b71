/*
 * Runs one contact sync that covers contacts, their groups and their photos against the cloud
 * service, as a sequence of numbered progress steps. doWork first compares cloud and local contact
 * counts, then builds checksum responses in one of three ways, asks for confirmation when many
 * deletions are pending, and only continues when something changed. Contact, group and photo
 * performers then run in that order, each chosen by the sync type from the problem resolver or by
 * the CONTACT_SYNC_RULE preference. The shared result field carries each stage's outcome and stops
 * later stages when non-zero. Sub-step bundles are kept in fields and merged by the synchronized
 * buildProgressBundle, and trackIfNeeded persists times, versions and caches at the end.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.Checksum;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkChecker;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.TaskContactAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change2.LocalChangeProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.local.LocalChangeDetector;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.GroupDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.GroupDataProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.AdlerChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ChecksumUploadRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncCheckResult;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ChangeResponseBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ContactAddStep;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ContactChecksumCalculator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ContactChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ContactDeleteStep;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ContactDiffStep;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ContactSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task.ContactUpdateStep;
import com.lenovo.leos.cloud.lcp.sync.modules.groupv2.GroupBackupDiffPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.groupv2.GroupBackupFullPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.groupv2.GroupRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.groupv2.GroupRestoreSimplePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.groupv2.GroupSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task.portrait.sync.restore.PhotoDiffSyncStep;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact.ContactPhotoRestore;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact.DiffAddStep;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact.DiffCidStep;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact.DiffDelStep;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact.DiffSidStep;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact.PhotoCidLengthCache;
import com.lenovo.leos.cloud.lcp.sync.modules.progress.ProgressEstimator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactBatchOps;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [F]联系人+群组+照片一起备份
 *
 */
public class ContactSyncTask extends AbstractSyncTask implements
		ProgressListener2, ProgressEstimator.ProgressListener2 {

	/**
	 * Marks whether the background save-status thread is running.
	 */
	private static boolean photoSyncRunning = false;

	/**
	 * Created by whichever checksum path buildTrackType takes, then handed to the contact
	 * performer; its request is logged after saving.
	 */
	private ContactChecksumPerformer checksumPerformer;
	private Bundle localSyncBundle;
	// 联系人备份 参数请求及结果
	private int cloudContactCount;
	/**
	 * Filled by validateLocalData and refreshed by updateFastCheckFlag after a sync; the cloud
	 * count is -1 when the count reply has no "count" field.
	 */
	private int localContactCount;
	/**
	 * Contact, group and portrait checksum replies; a null or non-zero-result reply counts as
	 * failed in isFailedResult.
	 */
	private ContactChecksumResult contactChecksum;
	/**
	 * Synthesized with result 0 on the first-backup path, otherwise parsed from the group checksum
	 * reply.
	 */
	private ContactChecksumResult groupChecksum;
	/**
	 * Stays unset when photo sync is off, because only fetchPortraitChecksum assigns it.
	 */
	private SyncCheckResult portraitChecksum;
	/**
	 * 用于组一起 备份
	 */
	private Map<Integer, String> groupTitleById = new HashMap<Integer, String>();
	/**
	 * Filled together with groupTitleById by loadGroupMaps; when two groups share a sourceId, the
	 * later visit wins here.
	 */
	private Map<String, Integer> groupIdByTitle = new HashMap<String, Integer>();
	/**
	 * Written under the object lock because the synchronized buildProgressBundle reads it from
	 * other threads.
	 */
	private Bundle checksumBundle;
	private Bundle contactBundle;
	/**
	 * Set by the group performer and then replaced by the photo step's bundle when photo sync
	 * runs, so only the last one is merged.
	 */
	private Bundle photoBundle;
	/**
	 * Holds the cloud version read at the start; after a sync with changes it is refetched, and it
	 * is stored only when greater than zero.
	 */
	private long syncVersion;
	private Bundle progressBundle;
	/**
	 * Set by confirmLargeDelete and checkChangedData; when false, saveSyncStatusNow skips cache
	 * updates and the counts and version are not refetched.
	 */
	private boolean needsSync = true;
	/**
	 * Starts true and is not reassigned in this class; it gates portrait checksum fetching and the
	 * photo stage.
	 */
	private boolean photoSyncEnabled = true;
	/**
	 * Last overall value delivered by the estimator, re-sent when a sub-step forces a notify.
	 */
	private int lastProgress;
	/**
	 * Read by progressTicker on its own thread; cleared by stopProgressTicker to end the loop
	 * early.
	 */
	private boolean running = true;
	/**
	 * Time spent waiting for the user's answer in confirmLargeDelete, subtracted in the final
	 * sync-time log.
	 */
	private long thinkTimeMillis;

	/**
	 * Filled by cachePortraitChecksum while the portrait request is built, then passed to the
	 * selected photo step.
	 */
	private PhotoCidLengthCache photoCidLengthCache = new PhotoCidLengthCache();
	GroupSyncPerformer groupSyncer;
	PhotoDiffSyncStep photoSyncer;
	ContactSyncPerformer contactSyncer;
	private ContactDataOperator contactDataSource;
	private GroupDataProvider groupDataSource;
	private ProgressEstimator progressReporter;

	/**
	 * The estimator is given this task as its listener, so its updates come back through
	 * onProgress(int, int).
	 */
	public ContactSyncTask() {
		super(SyncDataType.SyncTaskType.CONTACT);
		contactDataSource = ContactDaoFactory.createDao();
		groupDataSource = new GroupDataProvider(getUsername());
		progressReporter = new ProgressEstimator(this);
	}

	/**
	 * Drops the cached server ids and versions for this user; it is called when either side has no
	 * contacts, so a later pass starts from an empty mapping.
	 */
	private void clearContactPrivateData() {
		long start = System.currentTimeMillis();
		com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.clearCachedSids(getUsername());
		com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.clearVersions(getUsername());
		LogUtil2.logTagged("DEBUG_TAG", "clearContactPrivateData:"+(System.currentTimeMillis()-start));
	}

	@Override
	protected void doWork() throws SyncException, IOException {
		// The estimator starts before any step reports, because reportProgress4 forwards values
		// into it.
		progressReporter.start2();
		// A false return ends the task here; the validation step also records which sync rule
		// applies when one side is empty.
		if (!validateLocalData()) {
			Log.d("DEBUG_TAG", "本地、云端数据为空，退出同步");
		} else if (buildTrackType() != 0) {
			Log.d("DEBUG_TAG", "Checksum校验错误，退出同步");
		} else {
			// Measures the time until the user has made any deletion choice, for the log below.
			long beforeSyncThink = System.currentTimeMillis();
			if (!confirmLargeDelete()) { // 如果没有确认（异常了）则不再执行。
				Log.d("DEBUG_TAG", "用户取消或者删除联系人数量过大，退出同步");
			} else if (!checkChangedData()) {
				Log.d("DEBUG_TAG", "没有数据变化，退出同步");
			} else if (!needsContactSync()) {
				Log.d("DEBUG_TAG", "用户取消或者删除联系人数量过大，退出同步");
			} else {
				Log.d("DEBUG_TAG",
						"user choose Think####:"
								+ (System.currentTimeMillis() - beforeSyncThink));
				// Gives the estimator the checksum replies before the performers start so it can
				// size the remaining work.
				sendChecksums();
				// The && short-circuits: group sync runs only when contact sync returned 0, and
				// photos only when both returned 0.
				if (syncContactData() == 0
						&& syncGroupData() == 0) {
					syncPhotoData();
				}
			}
		}
	}

	/**
	 * Chooses how checksums are built: a local fast path, a synthesized first backup, or the full
	 * server exchange. For example, cloud version 42 equal to the saved 42, with fast checking
	 * allowed and cached sids present, takes the fast path; cloud count 0, local count 5 and rule
	 * 1 take the first-backup path.
	 */
	protected int buildTrackType() throws IOException, SyncException,
			CancelException {
		checkCancelled();
		long beforeChecksum = System.currentTimeMillis();
		// The cloud version is read even when counts differ, because it is kept in syncVersion for
		// the final save.
		syncVersion = fetchCloudVersion();
		long savedCloudVersion = ContactBatchOps.getLastSyncVersion();

		checkCancelled();
		setStep(3);
		// The fast path needs all three: unchanged cloud version, the flag written by
		// updateFastCheckFlag after the last sync, and cached sids for this user.
		if (syncVersion == savedCloudVersion
				&& Prefs.getBoolean("CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false)
				&& com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.hasSids(getUsername())) {
			buildContactChecksum(photoSyncEnabled);
		} else if (cloudContactCount == 0
				&& localContactCount > 0
				&& 1 == Prefs.getInt("CONTACT_SYNC_RULE", 0)) {
			// Rule 1 with an empty cloud is what validateLocalData writes when only the local side
			// has contacts.
			firstBackupChecksum(photoSyncEnabled);
		} else {
			performChecksum(photoSyncEnabled);
		}
		Log.d("DEBUG_TAG", "endChecksum:"+(System.currentTimeMillis()-beforeChecksum));
		// Only loadChecksumState assigns result in these paths; the other failures leave through
		// exceptions.
		return this.result;
	}

	@Override
	protected void trackIfNeeded() {
		recordSyncTime();
		LocalChangeDetector.getInstance().markDirty();
		ContactCache.getInstance().clear();
		updateLastSyncVersion();
		saveSyncStatus();
		progressReporter.stop();
		setStep(Integer.MAX_VALUE);
		Log.d("DEBUG_TAG",
				"++++++++++++++++++TotalTime:"
						+ (System.currentTimeMillis() - lastOperationTime));
		Log.d("DEBUG_TAG",
				"++++++++++++++++++SyncTime = TotalTime - ThinkTime:"
						+ (System.currentTimeMillis() - lastOperationTime - thinkTimeMillis));
		super.trackIfNeeded();
	}

	/**
	 * For sync type 1 a pending server-side contact deletion also triggers the photo stage; other
	 * types depend only on portrait changes.
	 */
	private boolean needsPhotoSync() {
		int syncType = getSyncType();
		if (1 == syncType) {
			List<Long> contactSDel = contactChecksum.getSDelSids();
			return portraitChecksum.hasChanges() || contactSDel.size() > 0;
		} else {
			return portraitChecksum.hasChanges();
		}
	}

	/**
	 * Sync type 2 needs cloud contacts and type 1 needs local ones; any other type always
	 * proceeds.
	 */
	private boolean needsContactSync() {
		int syncType = getSyncType();
		if (2 == syncType) {
			return cloudContactCount > 0;
		} else if (1 == syncType) {
			return localContactCount > 0;
		}
		return true;
	}

	/**
	 * updateSleepInterval runs after both checksums are set, so the estimator's pacing reflects
	 * the work they list.
	 */
	private void sendChecksums() {
		progressReporter.setContactChecksum(contactChecksum);
		progressReporter.setPortraitChecksum(portraitChecksum);
		progressReporter.updateSleepInterval();
	}

	/**
	 * Writes today's date in yyyy-MM-dd with the device locale and a boolean for the sync type;
	 * nothing is written when result is non-zero or the type is neither 1 nor 2.
	 */
	private void recordSyncTime() {
		if (result == 0) {
			int syncType = getSyncType();
			if (1 == syncType) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Prefs.putString("CONTACT_SYNC_TIME",
						dateFormat.format(new Date()));
				Prefs.putBoolean("CONTACT_SYNC_TYPE", true);
			} else if (2 == syncType) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Prefs.putString("CONTACT_SYNC_TIME",
						dateFormat.format(new Date()));
				Prefs.putBoolean("CONTACT_SYNC_TYPE", false);
			}
		}
	}

	/**
	 * Checks contacts, then groups, then portraits, stopping at the first change, with a cancel
	 * check between each. Steps 8 and 9 are advanced only when something changed, so an unchanged
	 * run leaves the progress at the checksum steps.
	 */
	private boolean checkChangedData() throws CancelException {
		checkCancelled();
		boolean changed = false;
		if (hasContactChanges(contactChecksum)) {
			changed = true;
		}

		checkCancelled();
		if (!changed && hasGroupChanges(groupChecksum)) {
			changed = true;
		}

		checkCancelled();
		if (photoSyncEnabled && !changed && hasPortraitChanges(portraitChecksum)) {
			changed = true;
		}
		checkCancelled();
		if (changed) {
			markPhotoChecksumStep();
			markPhotoSyncStep();
		}
		// Overwrites the value set by confirmLargeDelete; a run with no changes therefore skips
		// the cache updates in saveSyncStatusNow.
		needsSync = changed;
		return changed;
	}

	/**
	 * The single-thread executor is shut down right after submitting, so the ticker task still
	 * runs to completion and the thread then ends.
	 */
	private void startProgressTicker() {
		running = true;//进度条走起.
		ExecutorService exec = Executors.newFixedThreadPool(1);
		exec.execute(progressTicker);
		exec.shutdown();
	}

	/**
	 * Advances the current step's progress in small increments while checksums are built locally.
	 */
	Runnable progressTicker = new Runnable() {
		float increment = 0.05f;

		@Override
		public void run() {
			float curProgress = 0;
			// Adds 0.05 every 100 ms, so it gives up after about 20 ticks, roughly 2 seconds, even
			// while still running. It also stops once running is cleared or isCancelled() returns
			// true.
			while(running && !isCancelled()) {
				curProgress += increment;
				if(curProgress > 1) {
					break;
				}
				// Mapped through reportProgress4 for the current step; during step 3 this moves
				// the overall value from 5 toward 10.
				reportProgress4(curProgress);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void stopProgressTicker() {
		running = false;
	}

	/**
	 * Builds the contact checksum reply locally from detected changes instead of asking the
	 * server, while the group and portrait replies still come from the server. The ticker covers
	 * the whole build and is stopped only if checksumGroupAndPhoto returns normally.
	 */
	private void buildContactChecksum(boolean isAutoSyncContactPhoto)
			throws SyncException, IOException {
		startProgressTicker();//进度条走起.
		long startchecksum = System.currentTimeMillis();
		LocalChange buildLocalChange = buildLocalChange();
		contactChecksum = new ChangeResponseBuilder().build(buildLocalChange);
		checksumPerformer = new ContactChecksumPerformer(this);
		SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
		// The synthesized request lists only the deleted server ids taken from the local change
		// set.
		for (Long sid: buildLocalChange.deletedIds) {
			checksumRequest.addDelete(sid);
		}
		checksumPerformer.setChecksumRequest(checksumRequest);
		checksumPerformer.setChecksumResponse(contactChecksum);
		long endcontact = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "mock contact checksum:" + (endcontact - startchecksum));
		checksumGroupAndPhoto(isAutoSyncContactPhoto);
		stopProgressTicker();
		Log.d("DEBUG_TAG", "mock group photo checksum:" + (System.currentTimeMillis() - endcontact));
	}

	private LocalChange buildLocalChange() {
		LocalChangeProvider metaManager = LocalChangeDetector.getInstance();
		LocalChange localChange = metaManager.getLocalChanges(this);
		return localChange;

	}

	/**
	 * With an empty cloud there is nothing to compare, so empty replies with result 0 are
	 * synthesized instead of calling the server for contacts and groups. Forcing sync type 1 on
	 * the contact reply makes hasContactChanges report a change even though every list is empty.
	 */
	private void firstBackupChecksum(boolean isAutoSyncContactPhoto)
			throws SyncException, IOException {
		long startchecksum = System.currentTimeMillis();
		try {
			JSONObject respRoot = new JSONObject();
			respRoot.put("result", 0);
			contactChecksum = new ContactChecksumResult(respRoot.toString());
			contactChecksum.setSyncType(1);
			checksumPerformer = new ContactChecksumPerformer(this);
			SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
			checksumPerformer.setChecksumRequest(checksumRequest);
			checksumPerformer.setChecksumResponse(contactChecksum);
			groupChecksum = new ContactChecksumResult(respRoot.toString());
			if(isAutoSyncContactPhoto) {
				fetchPortraitChecksum();
				// A failed portrait reply sets result to 2 before throwing, so buildProgressBundle
				// reports the failure.
				if (isFailedResult(portraitChecksum)) {
					result = 2;
					throw new SyncException();
				}
			}
		} catch (JSONException e) {
			throw new SyncException(e);
		}

		long endcontact = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "checksumFirstBackupCloudNoData checksum:"
				+ (endcontact - startchecksum));
	}

	/**
	 * Group and portrait checksums are fetched only when the contact checksum left result at 0.
	 */
	private void performChecksum(boolean isAutoSyncContactPhoto) throws SyncException, IOException {
		loadChecksumState();
		if (result == 0) { // 成功才执行下一步
			checksumGroupAndPhoto(isAutoSyncContactPhoto);
		}
	}

	/**
	 * Each failed reply sets result to 2 and throws a SyncException that carries the reply text,
	 * or a null note when there was no reply.
	 */
	private void checksumGroupAndPhoto(boolean isAutoSyncContactPhoto)
			throws IOException, SyncException, CancelException {
		fetchGroupChecksum();
		if (isFailedResult(groupChecksum)) {
			result = 2;
			String s = null;
			if (groupChecksum == null) {
				s = "groupChecksumRespnse is null";
			} else {
				s = groupChecksum.toString();
			}
			throw new SyncException(s);
		}

		// Cancel is checked between the two requests and again after the second.
		checkCancelled();
		if(isAutoSyncContactPhoto) {
			fetchPortraitChecksum();
			if (isFailedResult(portraitChecksum)) {
				result = 2;
				String s = null;
				if (portraitChecksum == null) {
					s = "portraitChecksumResponse is null";
				} else {
					s = portraitChecksum.toString();
				}
				throw new SyncException(s);
			}
		}
		checkCancelled();
	}

	/**
	 * Counts client-changed ids plus server-added and server-changed entries; for example 0 + 1 +
	 * 0 gives a total of 1 and returns true. A null reply means no change.
	 */
	private boolean hasPortraitChanges(SyncCheckResult portraitChecksumResponse2) {
		if (portraitChecksumResponse2 != null) {
			int cdiff = portraitChecksumResponse2.getCDiffIds().size();
			int sadd = portraitChecksumResponse2.getSAddArray().length();
			int sdiff = portraitChecksumResponse2.getSDiffArray().length();
			int total = cdiff + sadd + sdiff;
			return total > 0;
		} else {
			return false;
		}
	}

	/**
	 * Sums the three group id lists; any non-zero total means the groups need syncing.
	 */
	private boolean hasGroupChanges(ContactChecksumResult groupChecksumRespnse) {
		if (groupChecksumRespnse != null) {
			int cdiff = groupChecksumRespnse.getCgCDiffSids().size();
			int sadd = groupChecksumRespnse.getCgSAddSids().size();
			int sdiff = groupChecksumRespnse.getCgSDiffSids().size();
			int total = cdiff + sadd + sdiff;
			return total > 0;
		} else {
			return false;
		}
	}

	/**
	 * Sums all six add, delete and change lists, but a reply marked sync type 1 counts as changed
	 * even when every list is empty, as on the first-backup path.
	 */
	private boolean hasContactChanges(ContactChecksumResult contactChecksumResponse) {
		if (contactChecksumResponse != null) {
			int cadd = contactChecksumResponse.getCAddCids().size();
			int cdel = contactChecksumResponse.getCDelSids().size();
			int cdiff = contactChecksumResponse.getCDiffSids().size();
			int sadd = contactChecksumResponse.getSAddSids().size();
			int sdel = contactChecksumResponse.getSDelSids().size();
			int sdiff = contactChecksumResponse.getSDiffSids().size();
			int total = cadd + cdel + cdiff + sadd + sdel + sdiff;
			return (1 == contactChecksumResponse.getSyncType() || total > 0);
		} else {
			return false;
		}
	}

	// 用户确认同步。
	private boolean confirmLargeDelete() {
		boolean bContinueSync = true;
		int cDelCount = contactChecksum.getCDelSids().size();
		int sDelCount = contactChecksum.getSDelSids().size();
		int threshold = 20;
		if (cDelCount >= threshold || sDelCount >= threshold) {
			if (problemResolver == null) {
				bContinueSync = false;
			} else {
				progressReporter.pause();

				long thinkStart = System.currentTimeMillis();
				Object bContinue = problemResolver.resolve(
						"problemSyncRuleContinue", null);
				thinkTimeMillis = System.currentTimeMillis() - thinkStart;
				progressReporter.resume();

				if (bContinue != null && bContinue instanceof Boolean) {
					bContinueSync = (Boolean) bContinue;
				} else {
					bContinueSync = false;
				}
			}
		}
		// A declined sync also clears needsSync, so nothing is saved afterwards.
		needsSync = bContinueSync;
		// else 就是 ok 继续了。
		if (!bContinueSync) {
			result = 1;
		}
		return bContinueSync;
	}

	/**
	 * Works for every reply type here because they share JsonResult; a null reply is treated as a
	 * failure.
	 */
	private boolean isFailedResult(JsonResult contactChecksumResponse) {
		return contactChecksumResponse == null
				|| contactChecksumResponse.getResult() != 0;
	}

	/**
	 * Returns false when both sides are empty, or when one side is empty and the sync type needs
	 * that side. For example cloud 0, local 5 and type 0 write rule 1 and return true; cloud 0
	 * with type 2 returns false. A cloud count of -1 is treated as non-empty.
	 */
	private boolean validateLocalData() throws IOException, SyncException {
		ContactCache.getInstance().refresh();

		long validateStart = System.currentTimeMillis();
		setStep(2);
		reportProgress4(0.2f);
		cloudContactCount = fetchContactCount();
		long fetchcount = System.currentTimeMillis();
		reportProgress4(0.4f);
		localContactCount = contactDataSource.count();
		long fetchLocalCount = System.currentTimeMillis();
		Log.d("DEBUG_TAG","fetchLocalCount:"+(fetchLocalCount-fetchcount));
		reportProgress4(0.6f);
		// The local side uses <= 0 so a negative count from the data source counts as empty.
		if (cloudContactCount == 0 && localContactCount <= 0) {// 云和机器上没有联系人
			clearContactPrivateData();
		} else {
			if (cloudContactCount == 0 || localContactCount == 0) {// 云或者机器上没有联系人
				clearContactPrivateData();
				// Marking the detector dirty makes the next change detection start over, since the
				// cached sids were just cleared.
				LocalChangeDetector.getInstance().markDirty();
				int contactSyncType = getSyncType();
				if ((localContactCount == 0 && 1 == contactSyncType)
						|| (cloudContactCount == 0 && 2 == contactSyncType)) {
					return false;
				}// 有一方没联系人则就是first backup或者first restore，因此要修改缺省选项
				// Rule 2 when the device is empty and rule 1 when the cloud is empty; the rule
				// then selects the performers in the create-rule methods.
				int syncRule = localContactCount == 0 ? 2 : 1;
				Prefs.putInt("CONTACT_SYNC_RULE", syncRule);
			}
			reportProgress4(0.8f);
			Log.d("DEBUG_TAG", "validate time:"+(System.currentTimeMillis()-validateStart));
			return true;
		}
		return false;
	}

	/**
	 * Reads the bundle, reply and result from the performer after execute() returns, so callers
	 * see its final state in these fields.
	 */
	private void loadChecksumState() {
		long start = System.currentTimeMillis();
		checksumPerformer = new ContactChecksumPerformer(this);
		checksumPerformer.execute();

		synchronized (this) {
			checksumBundle = checksumPerformer.buildProgressBundle();
		}
		contactChecksum = checksumPerformer.getChecksumResponse();
		result = checksumPerformer.getResult();
	}

	/**
	 * Step 4 covers building the request and step 5 the network call; an unparsable reply sets
	 * result to 2 and throws.
	 */
	private void fetchGroupChecksum() throws IOException, SyncException {
		setStep(4);
		long groupstart = System.currentTimeMillis();
		SyncChecksumRequest requestBody = buildGroupChecksumRequest();
		long buildGroupEnd = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "buildGroupEnd:"+(buildGroupEnd-groupstart));
		HttpRequest2 roller = buildRoller("v5/checksum.action");
		setStep(5);
		String json = postData(roller, requestBody.toBytes(),true);
		try {
			groupChecksum = new ContactChecksumResult(json);
		} catch (JSONException e) {
			result = 2;
			throw new SyncException(e);
		}
		Log.d("DEBUG_TAG", "group ChecksumResponse:"
				+ (System.currentTimeMillis() - buildGroupEnd));
	}

	/**
	 * Step 10; the result of the contact performer becomes the task result and decides whether
	 * groups run next.
	 */
	private int syncContactData() throws CancelException {
		checkCancelled();
		long syncStart = System.currentTimeMillis();
		setStep(10);
		contactSyncer = selectContactPerformer(checksumPerformer);
		contactSyncer.execute();

		synchronized (this) {
			contactBundle = contactSyncer.buildProgressBundle();
		}
		result = contactSyncer.getResult();
		Log.d("DEBUG_TAG",
				"syncContact####:" + (System.currentTimeMillis() - syncStart));
		return result;
	}

	/**
	 * Step 11; the group performer receives both the contact and group replies because group
	 * membership refers to contacts.
	 */
	private int syncGroupData() throws CancelException {
		checkCancelled();
		long syncStart = System.currentTimeMillis();
		setStep(11);
		groupSyncer = selectGroupPerformer(contactChecksum, groupChecksum);
		groupSyncer.execute();
		photoBundle = groupSyncer.buildProgressBundle();
		result = groupSyncer.getResult();
		Log.d("DEBUG_TAG",
				"syncGroup####:" + (System.currentTimeMillis() - syncStart));
		return result;
	}

	/**
	 * Sync type 2 and 1 each select a fixed performer; any other value falls back to the
	 * CONTACT_SYNC_RULE preference.
	 */
	private GroupSyncPerformer selectGroupPerformer(
			ContactChecksumResult contactChecksumResponse,
			ContactChecksumResult groupChecksumRespnse) {
		int syncType = getSyncType();
		if (2 == syncType) {
			return createRestorePerformer(contactChecksumResponse,
					groupChecksumRespnse);
		} else if (1 == syncType) {
			return createBackupPerformer(contactChecksumResponse,
					groupChecksumRespnse);
		} else {
			return createRuleGroupPerformer(contactChecksumResponse,
					groupChecksumRespnse);
		}
	}

	private GroupSyncPerformer createRestorePerformer(
			ContactChecksumResult contactChecksumResponse,
			ContactChecksumResult groupChecksumRespnse) {
		return new GroupRestorePerformer(this, contactChecksumResponse,
				groupChecksumRespnse);
	}

	private GroupSyncPerformer createBackupPerformer(
			ContactChecksumResult contactChecksumResponse,
			ContactChecksumResult groupChecksumRespnse) {
		return new GroupBackupFullPerformer(this, contactChecksumResponse,
				groupChecksumRespnse);
	}

	/**
	 * Also stores the choice in groupSyncer; rule values other than 1 and 2, including the default
	 * 0, select the base performer.
	 */
	private GroupSyncPerformer createRuleGroupPerformer(ContactChecksumResult contactChecksumResponse, ContactChecksumResult groupChecksumRespnse) {
		int syncRule = Prefs.getInt("CONTACT_SYNC_RULE", 0);
		switch (syncRule) {
			case 1:
				groupSyncer = new GroupBackupDiffPerformer(this, contactChecksumResponse, groupChecksumRespnse);
				break;
			case 2:
				groupSyncer = new GroupRestoreSimplePerformer(this, contactChecksumResponse, groupChecksumRespnse);
				break;
			default:
				groupSyncer = new GroupSyncPerformer(this, contactChecksumResponse, groupChecksumRespnse);
				break;
		}
		return groupSyncer;
	}

	/**
	 * The request carries the last saved sync version and, per server id, the titles of the groups
	 * the contact belongs to.
	 */
	private SyncChecksumRequest buildGroupChecksumRequest() {
		SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
		checksumRequest.ensureCtCgArray();
		checksumRequest.setVersion(ContactBatchOps.getLastSyncVersion());
		Map<String, List<String>> groupSid2TitlesMap = collectGroupTitles();
		checksumRequest.addContactGroups(groupSid2TitlesMap);
		return checksumRequest;
	}

	/**
	 * Maps each cached server id to the titles of its groups. Rows whose contact has no cached sid
	 * are skipped. For example a row with value "7" for a contact whose sid is "s1", where group 7
	 * has title "A", adds "A" to the list for "s1".
	 */
	private Map<String, List<String>> collectGroupTitles() {
		loadGroupMaps();
		final Map<String, List<String>> allContactGroupReq = new HashMap<String, List<String>>();
		contactDataSource.visitContacts(new ContactDataOperator.ContactEntryVisitor() {
			@Override
			public boolean visit(ContactData data, int cur, int total) {
				fillGroupTitles(data);
				reportProgress4((cur + 1.0f) / total);
				return true;
			}

			private void fillGroupTitles(ContactData data) {
				String sid = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCachedSid(data.rawContactId,
						getUsername());
				if (TextUtils.isEmpty(sid)) {
					// do nothing
				} else {
					addGroupTitles(allContactGroupReq, data, sid);
				}
			}

			private void addGroupTitles(
					Map<String, List<String>> allContactGroupReq, ContactData data,
					String sid) {
				String groupId = data.value;
				// Only all-digit values are looked up; Integer.valueOf throws
				// NumberFormatException for digit strings beyond the int range.
				if (!TextUtils.isEmpty(groupId) && TextUtils.isDigitsOnly(groupId)) {
					Integer cid = Integer.valueOf(groupId);
					String title = groupTitleById.get(cid);
					if (!TextUtils.isEmpty(title)) {
						// Titles are appended, so several membership rows for one contact produce
						// a list with one entry each, duplicates included.
						List<String> titlesBySid = allContactGroupReq.get(sid);
						if (titlesBySid == null) {
							titlesBySid = new ArrayList<String>();
						}
						titlesBySid.add(title);
						allContactGroupReq.put(sid, titlesBySid);
					}
				}
			}
		});

		return allContactGroupReq;
	}

	/**
	 * Must run before the contact visit because addGroupTitles reads groupTitleById.
	 */
	private void loadGroupMaps() {
		groupDataSource.visitGroups(new GroupDataOperator.GroupVisitor() {
			@Override
			public boolean visit(SyncRecord group, int cur, int total) {
				groupTitleById.put(group.id, group.sourceId);
				groupIdByTitle.put(group.sourceId, group.id);
				// Visiting stops as soon as isCancelled() returns true.
				return !isCancelled(); // return false if you wish to cancel visit
			}
		});
	}

	/**
	 * Returns 0 when there is no resolver or its answer is null; otherwise the answer is cast to
	 * Integer, so any other type throws ClassCastException.
	 */
	private int getSyncType() {
		return (null == problemResolver || null == problemResolver.resolve(
				"problemSyncType", null)) ? 0 : ((Integer) problemResolver
				.resolve("problemSyncType", null)).intValue();
	}

	/**
	 * Same selection order as for groups: sync type 2, then 1, then the rule preference.
	 */
	private ContactSyncPerformer selectContactPerformer(ContactChecksumPerformer checksumPerformer) {
		int syncType = getSyncType();
		if (2 == syncType) {
			return createUpdatePerformer(checksumPerformer);
		} else if (1 == syncType) {
			return createAddPerformer(checksumPerformer);
		}
		return createRulePerformer(checksumPerformer);
	}

	private ContactSyncPerformer createUpdatePerformer(ContactChecksumPerformer checksumPerformer) {
		return new ContactUpdateStep(this, checksumPerformer);
	}

	private ContactSyncPerformer createAddPerformer(ContactChecksumPerformer checksumPerformer) {
		return new ContactAddStep(this, checksumPerformer);
	}

	/**
	 * Rule 1 and 2 pick dedicated steps; anything else uses the base performer. The choice is also
	 * kept in contactSyncer.
	 */
	private ContactSyncPerformer createRulePerformer(ContactChecksumPerformer checksumPerformer) {
		int syncRule = Prefs.getInt("CONTACT_SYNC_RULE", 0);
		switch (syncRule) {
			case 1:
				contactSyncer = new ContactDiffStep(this, checksumPerformer);
				break;
			case 2:
				contactSyncer = new ContactDeleteStep(this, checksumPerformer);
				break;
			default:
				contactSyncer = new ContactSyncPerformer(this, checksumPerformer);
				break;
		}
		return contactSyncer;
	}

	// portrait
	private int syncPhotoData() throws SyncException, IOException {
		checkCancelled();
		if (photoSyncEnabled && needsPhotoSync()) {
			long syncStart = System.currentTimeMillis();
			setStep(12);

			photoSyncer = selectPhotoStep(photoCidLengthCache, portraitChecksum);
			photoSyncer.execute();
			photoBundle = photoSyncer.buildProgressBundle();
			result = photoSyncer.getResult();
			Log.d("DEBUG_TAG",
					"syncPhoto####:" + (System.currentTimeMillis() - syncStart));
		}
		return result;
	}

	/**
	 * Sync type 2 and 1 select fixed steps; other values use the rule preference.
	 */
	private PhotoDiffSyncStep selectPhotoStep(
			PhotoCidLengthCache photoCidLengthCache2,
			SyncCheckResult portraitChecksumResponse2) {
		int syncType = getSyncType();
		if (2 == syncType) {
			return createCidStep(photoCidLengthCache2, portraitChecksumResponse2);
		} else if (1 == syncType) {
			return createAddStep(photoCidLengthCache2, portraitChecksumResponse2);
		}
		return createRulePhotoStep(photoCidLengthCache2, portraitChecksumResponse2);
	}

	private PhotoDiffSyncStep createCidStep(PhotoCidLengthCache photoCidLengthCache2, SyncCheckResult portraitChecksumResponse2) {
		return new DiffCidStep(this, photoCidLengthCache2, portraitChecksumResponse2);
	}

	/**
	 * This step also gets the contact reply, matching needsPhotoSync, which looks at its
	 * server-side deletions for type 1.
	 */
	private PhotoDiffSyncStep createAddStep(PhotoCidLengthCache photoCidLengthCache2, SyncCheckResult portraitChecksumResponse2) {
		return new DiffAddStep(this, photoCidLengthCache2, portraitChecksumResponse2, contactChecksum);
	}

	private PhotoDiffSyncStep createRulePhotoStep(
			PhotoCidLengthCache photoCidLengthCache2,
			SyncCheckResult portraitChecksumResponse2) {
		int syncRule = Prefs.getInt("CONTACT_SYNC_RULE", 0);
		switch (syncRule) {
			case 1:
				photoSyncer = new DiffDelStep(this, photoCidLengthCache2, portraitChecksumResponse2);
				break;
			case 2:
				photoSyncer = new DiffSidStep(this, photoCidLengthCache2, portraitChecksumResponse2);
				break;
			default:
				photoSyncer = new ContactPhotoRestore(this, photoCidLengthCache2, portraitChecksumResponse2);
				break;
		}
		return photoSyncer;
	}

	/**
	 * Allows the fast checksum path next time only if the counts match after the sync; 100 cloud
	 * and 100 local set the flag, 100 and 99 clear it. The counts are refetched only when a sync
	 * actually ran.
	 */
	private void updateFastCheckFlag() { // 更新快速比对本地变化的标志。
		if (needsSync) {
			cloudContactCount = ContactUtils.fetchContactCount();
			localContactCount = contactDataSource.count();
		}
		if (cloudContactCount != localContactCount) {
			Prefs.putBoolean("CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);
		} else {
			Prefs.putBoolean("CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", true);
		}
	}

	/**
	 * Saves the local sync state; on a background thread unless the task type is 2.
	 */
	@SuppressWarnings("rawtypes")
	private void saveSyncStatus() {
		if (null != problemResolver) {
			problemResolver.resolve("problemSyncContactSaveStatusBegin", null);
		}
		int taskType = Prefs.getInt("CONTACT_SYNC_TASK_TYPE", 2);
		if(taskType != 2) {
			startSaveThread();
		} else {
			saveSyncStatusNow();
		}
	}

	//启动线程.
	private void startSaveThread() {
		photoSyncRunning = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					saveSyncStatusNow();
				} finally {
					photoSyncRunning = false;
				}
			}
			
		}).start();
	}
	
	/**
	 * Every Exception and Error is caught and logged, so a failed save never reaches the caller or
	 * kills the save thread. The cache updates happen only after a successful sync with changes,
	 * and the rule preference is reset to 0 so the next run uses the base performers.
	 */
	private void saveSyncStatusNow() {
		try {
			ContactCache.getInstance().refresh();
			if (result == 0 && needsSync) {
				// Pruning stale sids has to come before the checksum map and counts are saved,
				// because both depend on the current contact-to-sid mapping.
				clearDeletedContacts();
				Prefs.putInt("CONTACT_SYNC_RULE", 0);
				Prefs.putBoolean("CONTACT_SYNC_NOTIFY_USER_CHOOSE", false);
				saveChecksumMap();
				updateFastCheckFlag();
			}
			com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.saveAll(context);
			if (null != problemResolver) {
				problemResolver.resolve("problemSyncContactSaveStatusEnd", null);
			}
			if (checksumPerformer != null
					&& checksumPerformer.getChecksumRequest() != null) {
				LogUtil2.logInfo(checksumPerformer.getChecksumRequest()
						.toString());
			}
			if (contactChecksum != null) {
				LogUtil2.logInfo(contactChecksum.toString());
			}
		} catch (Exception e1) {
			LogUtil2.logError(e1);
		} catch (Error e1) {
			LogUtil2.logError(e1);
		}
	}

	/**
	 * Starts with every cached contact id and removes those still present (deleted = 0) with a
	 * non-empty sourceId, recording their version from the flag. Ids left over lose their cached
	 * sid; with cached ids 1, 2 and 3 and live rows 1 and 3, only id 2 is dropped.
	 */
	private void clearDeletedContacts() {
		com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.clearVersions(getUsername());
		Map<Integer, String> contactMap = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache
				.getSidMap(getUsername()).forwardMap();
		final Set<Integer> tempCIds = new HashSet<Integer>(contactMap.keySet());
		contactDataSource.visitRecordsQuery(new ContactDataOperator.ContactRecordVisitor() {
			@Override
			public boolean visit(RawContact contact, int cur, int total) {
				if (!TextUtils.isEmpty(contact.sourceId)) {
					com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.setVersion(contact.id, contact.flag,
							getUsername());
					tempCIds.remove(contact.id);
				}
				return true;
			}
		}, "deleted = 0", null);
		for (Integer cid : tempCIds) {
			com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.removeCachedSid(cid.intValue(), getUsername());
		}
	}

	/**
	 * After a sync with changes the version is read from the server again, because the sync itself
	 * moves it; a value of 0 or less is never saved.
	 */
	private void updateLastSyncVersion() {
		if (result == 0) {
			if (needsSync) {
				syncVersion = ContactUtils.fetchServerVersion();
			}
			if (syncVersion > 0) {
				ContactBatchOps.setLastSyncVersion(context, syncVersion);
				Prefs.putString("CONTACT_LAST_SYNC_USER", getUsername());
			}
		}
	}

	/**
	 * Merges the current checksums and stores the resulting per-contact map for this user, for the
	 * next comparison.
	 */
	protected void saveChecksumMap() {
		ContactChecksumCalculator checksum = new ContactChecksumCalculator(
				this);
		TaskContactAdapter.SyncResult syncResult = checksum.mergeAll();
		Map<Integer, PhotoChecksum> checksumMap = syncResult.checksumMap;
		com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.setChecksumMap(context, getUsername(),
				checksumMap);
	}

	/**
	 * Step 6 covers building the portrait request and step 7 the network call; an unparsable reply
	 * sets result to 2 and throws.
	 */
	private void fetchPortraitChecksum() throws IOException, SyncException {
		setStep(6);
		long groupstart = System.currentTimeMillis();
		ChecksumUploadRequest requestBody = buildPortraitChecksumRequest();
		long buildPortraitEnd = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "buildPortraitEnd:"+(buildPortraitEnd-groupstart));
		HttpRequest2 roller = buildRoller("v5/photo/checksum.action");
		setStep(7);
		String json = postData(roller, requestBody.toBytes(),true);
		try {
			portraitChecksum = new SyncCheckResult(json);
		} catch (JSONException e) {
			result = 2;
			throw new SyncException(e);
		}
		Log.d("DEBUG_TAG", "portrait ChecksumResponse:"
				+ (System.currentTimeMillis() - buildPortraitEnd));
	}

	// portrait
	private ChecksumUploadRequest buildPortraitChecksumRequest()
			throws IOException {
		ChecksumUploadRequest checksumRequest = new ChecksumUploadRequest();
		checksumRequest.ensurePtArray();
		checksumRequest.ensureCptArray();
		checksumRequest.setVersion(ContactBatchOps.getLastSyncVersion());

		final Map<Integer, RawContact> rawContactMap = new HashMap<Integer, RawContact>();
		int total = 0;
		int cur = 0;
		List<ContactData> portraitDataList = new ArrayList<ContactData>();
		StringBuilder portraitContactIdBuilder = new StringBuilder();
		long start = System.currentTimeMillis();
		portraitDataList.addAll(queryPortraitContacts());
		long endQueryPortrait = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "query contact protrait :"+(endQueryPortrait-start));
		if (portraitDataList.size() > 0) {
			Iterator<ContactData> iterator = portraitDataList.iterator();
			while (iterator.hasNext()) {
				ContactData data = iterator.next();
				// Every id gets a leading comma, and deleteCharAt(0) then strips the first one;
				// ids 4 and 9 give ",4,9" and then "4,9".
				portraitContactIdBuilder.append(",").append(data.rawContactId);
			}
			portraitContactIdBuilder.deleteCharAt(0);

			contactDataSource.visitRecordsQuery(new ContactDataOperator.ContactRecordVisitor() {

				@Override
				public boolean visit(RawContact contact, int cur, int total) {
					rawContactMap.put(contact.id, contact);
					return true;
				}
			}, "_id in ("
					+ portraitContactIdBuilder.toString() + ")", null);
			long endQueryRawContact = System.currentTimeMillis();
			Log.d("DEBUG_TAG", "query endQueryRawContact :"+(endQueryRawContact-endQueryPortrait));
			// Progress is reported per row as (cur + 1) / total, so the last row reports exactly
			// 1.0.
			cur = 0;
			total = portraitDataList.size();

			iterator = portraitDataList.iterator();
			while (iterator.hasNext()) {
				ContactData data = iterator.next();
				addPortraitChecksum(checksumRequest, data, rawContactMap);
				reportProgress4((cur + 1.0f) / total);
				cur++;
			}
			long endBuild = System.currentTimeMillis();
			Log.d("DEBUG_TAG", "query endBuild :"+(endBuild-endQueryRawContact));
		}

		return checksumRequest;
	}

	/**
	 * Collects every row the scan delivers and stops as soon as the task is cancelled.
	 */
	private List<ContactData> queryPortraitContacts() {
		final List<ContactData> portraitDataList = new ArrayList<ContactData>();
		contactDataSource.scanContacts(new ContactDataOperator.ContactEntryVisitor() {
			@Override
			public boolean visit(ContactData data, int cur, int total) {
				portraitDataList.add(data);
				// Scanning stops as soon as isCancelled() returns true.
				return !isCancelled(); // return false if you wish to cancel visit
			}
		});
		return portraitDataList;
	}

	/**
	 * Rows without blob bytes or without a loaded raw contact are skipped. The second checksum is
	 * reused from the cache when the cached blob checksum matches; otherwise it is computed from
	 * the photo stream opened via the raw contact's status, or copied from the blob checksum when
	 * no stream opens, and cached. Contacts without a cached sid are sent by local id, others by
	 * sid.
	 */
	private void addPortraitChecksum(ChecksumUploadRequest checksumRequest,
			ContactData data, Map<Integer, RawContact> rawContactMap)
			throws IOException {
		String cachedSid = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getCachedSid(data.rawContactId,
				getUsername());
		RawContact rawcontact = rawContactMap.get(data.rawContactId);
		byte b[] = data.dataBlob;
		if (null != b && b.length > 0 && null != rawcontact) {
			int cid = data.rawContactId;
			String clientAdler = String.valueOf(Checksum.bytesAdler32(b));
			AdlerChecksum portrait = com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.getContactPortrait(
					data.rawContactId, getUsername());
			String serverAdler = null;
			if (portrait != null && clientAdler.equals(portrait.clientAdler)) {
				serverAdler = portrait.serverAdler;
			} else {
				Log.d("DEBUG_TAG", "invoke ContactPhotoProxy.getContactPhotoLength");
				InputStream portraitInputStream = ContactPhotoLoader
						.openPhotoStream(context, rawcontact.status);
				if (portraitInputStream != null) {
					serverAdler = String.valueOf(Checksum
							.streamAdler32(portraitInputStream));
				} else {
					serverAdler = clientAdler;//一样也没关系
				}
				AdlerChecksum cportrait = AdlerChecksum.create(cid, serverAdler,
						clientAdler);
				com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache.putContactPortrait(context, cportrait,
						getUsername());
			}

			if (TextUtils.isEmpty(cachedSid)) {
				checksumRequest.addCidChecksum(data.rawContactId, serverAdler);
			} else {
				checksumRequest.addSidChecksum(cachedSid, serverAdler);
			}
			cachePortraitChecksum(clientAdler, serverAdler, cid, cachedSid, data);
		}
		// Clearing the blob means portraitDataList stops holding the photo bytes for the rest of
		// the build, whether or not a checksum was added.
		data.dataBlob=null;
		
	}

	/**
	 * Records, per local id, the blob checksum and the second checksum, plus the data row id when
	 * a sid exists. getSidToCids groups local ids by blob checksum, so ids 3 and 8 with identical
	 * photo bytes end up in one set.
	 */
	private void cachePortraitChecksum(String clientAdler, String serverAdler,
			int cid, String cachedSid, ContactData data) {
		photoCidLengthCache.getCidToSid().put(cid, clientAdler);
		photoCidLengthCache.getCidToName().put(cid, serverAdler);
		if (!TextUtils.isEmpty(cachedSid)) {
			photoCidLengthCache.getCidToCount().put(cid, data.id);
		}
		Set<Integer> cids = photoCidLengthCache.getSidToCids().get(clientAdler);
		if (cids == null) {
			cids = new HashSet<Integer>();
		}
		cids.add(cid);
		photoCidLengthCache.getSidToCids().put(clientAdler, cids);
	}

	/**
	 * If the reply is not JSON, a reachable server gives a SyncException and an unreachable one an
	 * IOException. A reply without "count" yields -1.
	 */
	protected int fetchContactCount() throws IOException, SyncException {
		long startcount = System.currentTimeMillis();
		HttpRequest2 roller = buildRoller("v4/count.action");
		LogUtil2.logTagged("DEBUG_TAG", "fetchCount getURIRoller:"+(System.currentTimeMillis()-startcount));
		String respString = null;
		respString = getRequestSender().getText(roller);
		JSONObject response;
		try {
			response = new JSONObject(respString);
		} catch (JSONException e) {
			if (NetworkChecker.isServerReachable()) {
				LogUtil2.logWarning(respString);
				throw new SyncException(e);
			}
			throw new IOException("not login wifi:" + e.getMessage());
		}
		long fetchcount = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "fetchCount:"+(fetchcount-startcount));
		return response.optInt("count", -1);
	}

	/**
	 * optLong returns 0 when "version" is missing, which updateLastSyncVersion never stores.
	 */
	protected Long fetchCloudVersion() throws IOException, SyncException {
		HttpRequest2 roller = buildRoller("v4/version.action");
		long beforeFetchVersion = System.currentTimeMillis();
		String respString = fetchString(roller, true);
		JSONObject response;
		try {
			response = new JSONObject(respString);
		} catch (JSONException e) {
			throw new SyncException(e);
		}
		long endFetchVersion = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "endFetchVersion:"+(endFetchVersion-beforeFetchVersion));
		return response.optLong("version");
	}

	protected HttpRequest2 buildRoller(String buzzURL) {
		return ContactUtils.createRequest(buzzURL);
	}

	/**
	 * Merges the bundles of all sub-steps and sums up their traffic.
	 */
	@Override
	public synchronized Bundle buildProgressBundle() {
		Bundle syncBundle = super.buildProgressBundle();
		// 用于汇总实际流量。
		long totalFlow = 0;
		long totalZipFlow = 0;
		if (localSyncBundle != null) {
			mergeBundles(syncBundle, localSyncBundle);
			totalFlow += localSyncBundle.getLong("real_flow", 0);
			totalZipFlow += localSyncBundle.getLong("gzip_flow", 0);
		}
		// contact data
		if (contactBundle != null) {
			mergeBundles(syncBundle, contactBundle);
			totalFlow += contactBundle.getLong("real_flow", 0);
			totalZipFlow += contactBundle.getLong("gzip_flow", 0);
		}

		if (photoBundle != null) {
			mergeBundles(syncBundle, photoBundle);
			totalFlow += photoBundle.getLong("real_flow", 0);
			totalZipFlow += photoBundle.getLong("gzip_flow", 0);
		}
		// Checksum traffic is counted, but its other keys are not merged into the result bundle.
		if (checksumBundle != null) {
			totalFlow += checksumBundle.getLong("real_flow", 0);
			totalZipFlow += checksumBundle.getLong("gzip_flow", 0);
		}

		// These puts replace the sums mergeBundles accumulated, so the totals are exactly the
		// sub-bundles' traffic; for example contact 100, photo 50 and checksum 10 give 160.
		syncBundle.putLong("real_flow", totalFlow);
		syncBundle.putLong("gzip_flow", totalZipFlow);

		if (progressBundle != null) {
			mergeBundles(syncBundle, progressBundle);
		}
		// The current step is always included, and result only when non-zero.
		syncBundle.putInt("progressstate", getStep());
		if (result != 0) {
			syncBundle.putInt("result", getResult());
		}
		return syncBundle;
	}

	/**
	 * putAll overwrites every shared key, so the two traffic keys are re-added afterwards; an
	 * existing 30 plus an incoming 20 ends as 50.
	 */
	private void mergeBundles(Bundle syncBundle, Bundle otherBundle) {
		long beginRealFlow = syncBundle.getLong("real_flow", 0);
		long beginGzipFlow = syncBundle.getLong("gzip_flow", 0);

		syncBundle.putAll(otherBundle);
		long endRealFlow = syncBundle.getLong("real_flow", 0);
		long endGzipFlow = syncBundle.getLong("gzip_flow", 0);

		endRealFlow += beginRealFlow;
		endGzipFlow += beginGzipFlow;

		syncBundle.putLong("real_flow", endRealFlow);
		syncBundle.putLong("gzip_flow", endGzipFlow);
	}

	@Override
	public boolean onProgress(int cur, int total, Bundle bundle) {
		final int progressState = bundle == null ? -1 : bundle.getInt("progressstate",-1);
		if(progressState != -1 && step != progressState) {
			setStep(bundle.getInt("progressstate"));
		}
		if(bundle != null && bundle.getBoolean("CONTACT_FORCE_NOTIFY", false)) {
			bundle.putInt("progressstate", getStep());
			reportProgress(lastProgress, bundle);
		} else {
			reportProgress4(1.0f * cur / total);
		}
		return true;
	}

	@Override
	protected void setStep(int step) {
		if (step > this.step) {
			// 当前步骤进度完成
			reportProgress4(1.0f);		
			this.step = step;
			if (this.step == Integer.MAX_VALUE) {
				reportProgress4(1.0f);
			}
		}
	}
	
	private void markPhotoChecksumStep() {
		setStep(8);
	}

	private void markPhotoSyncStep() {
		setStep(9);
	}

	// Called repeatedly by the progress ticker and the sub-steps.
	public void reportProgress4(float progress) {
		int currentTaskProgress = 0;
		switch (getStep()) {
		case 1:
			reportProgress(0.0f);
			break;
		case 2: // validate
			currentTaskProgress = (int) (progress * 4 + 1);
			break;
		case 3: // checksum
			currentTaskProgress = (int) (progress * 5) + 5;
			break;
		case 4: // group checksum request build
			currentTaskProgress = (int) (progress * 2) + 10;
			break;
		case 5: // group checksum request
			currentTaskProgress = (int) (progress * 2) + 12;
			break;
		case 6: // portrait checksum request build
			currentTaskProgress = (int) (progress * 6) + 14;
			break;
		case 7: // portrait checksum request
			currentTaskProgress = (int) (progress * 2) + 20;
			break;
		case 8:
			currentTaskProgress = (int) (progress * 1) + 22;
			break;
		case 9:
			currentTaskProgress = (int) (progress * 1) + 23;
			break;
		case 10: // contact sync
			currentTaskProgress = (int) (progress * 35) + 24;
			break;
		case 11: // group sync
			currentTaskProgress = (int) (progress * 5) + 60;
			break;
		case 12: // photo sync
			currentTaskProgress = (int) (progress * 35) + 65;
			break;
		case Integer.MAX_VALUE: // finished
			reportProgress(100.0f);
			return;
		}
		if(currentTaskProgress > 0) {
			progressReporter.setProgress(currentTaskProgress);
		}
	}

	@Override
	public void onProgress(int curProgress, int totalProgress) {
		reportProgress(curProgress);
		lastProgress = curProgress;
	}

	@Override
	protected int getChangeNumber() {
		// Reports the cloud contact count, as last set by validation or by the post-sync refresh.
		return cloudContactCount;
	}

	@Override
	protected boolean shouldTrack() {
		return true;
	}

	@Override
	protected String getDefaultTrackType() {
		return "V1_CONTACT_SYNC_DEFAULT_FINISH";
	}
}
