/*
 * Sends the device's installed-app list to the cloud backup-check endpoint and sorts the reply
 * into lists keyed by AppStatus. checkLocalApps builds a JSON body, and fetchAppCategories posts
 * it through requestChecksums and hands the BackupQueryResponse to categorizeResponse. That method
 * first gathers per-package data and exclude directories. It then walks the exist, not-exist and
 * backuped sections, looks each package up on the device, and fills in its directories and status.
 * Every lookup is keyed by package name only, so version and signature never affect a match.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cache.PackageCache;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.BackupQueryResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.CloudUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cache.PackageRecord;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppManagerImpl extends AppManagerBase
{
	/**
	 * Supplies the Context for every local package lookup in the parse callbacks.
	 */
	Context context3 = ContextUtil.getContext();

	private PackageRecord appStore2;
	private HttpRequestMachine httpMachine2;

	public CloudAppManagerImpl()
	{
		this(new HttpRequestMachine());
	}

	/**
	 * The implicit super() runs the base no-argument constructor, which builds a separate
	 * HttpRequestMachine of its own; requests here go only through the machine passed in.
	 */
	public CloudAppManagerImpl(HttpRequestMachine httpMachine)
	{
		assert context3 != null;

		this.httpMachine2 = httpMachine;
		this.appStore2 = new PackageCache(context3);

	}

	/**
	 * Does nothing in each callback, so each parse pass overrides just the one callback it needs.
	 */
	class EmptyCallback implements BackupQueryResponse.ResultVisitor
	{
		@Override
		public void onPackageName(float length, String packageName)
		{
		}

		@Override
		public void onDataDirItem(float inc, String packageName, int versionCode, String signMd5, String dataDir,
				String excDataDir)
		{
		}

		@Override
		public void onBackupedItem(float len, String backupedPackageName, String backupedTime)
		{
		}
	}

	/**
	 * Posts the request, then categorizes the reply, logging the elapsed milliseconds of each
	 * phase; isShowDatalist only changes the URL.
	 */
	private Map<AppStatus, List<AppInfo>> fetchAppCategories(String request, boolean isShowDatalist) throws IOException
	{

		long start = System.currentTimeMillis();
		BackupQueryResponse checksumResponse = requestChecksums(request, isShowDatalist);
		long networkend = System.currentTimeMillis();
		LogUtil2.logInfoWithTag("CloudAppManagerImpl", "check response:" + (networkend - start));

		long parseAppStart = System.currentTimeMillis();

		// 解析DataDir的字段，按照备份状态填充AppInfo实体，并对同一个备份状态的App进行分类
		Map<AppStatus, List<AppInfo>> resultAppMap = categorizeResponse(checksumResponse);

		long parseAppEnd = System.currentTimeMillis();
		LogUtil2.logInfoWithTag("CloudAppManagerImpl", "catalog app:" + (parseAppEnd - parseAppStart));

		return resultAppMap;
	}

	// 把本地应用列表提交给云端检查校验值，返回按状态分类的结果。
	public Map<AppStatus, List<AppInfo>> checkLocalApps(List<LocalAppInfo> localAppList) throws IOException
	{
		long start = System.currentTimeMillis();
		String request = buildCheckRequest(localAppList);
		LogUtil2.logTagged("CloudAppManagerImpl", "query new local build request:" + (System.currentTimeMillis() - start));

		// Always passes false, so the plain v3/backupcheck path is used.
		return fetchAppCategories(request, false);
	}

	// 创建校验请求的Json
	private String buildCheckRequest(List<LocalAppInfo> localAppList)
	{
		final String OPT_APPLIST = "applist";
		final String OPT_DATALIST = "datalist";
		final String OPT_DATADIR = "datadir";

		JSONObject requestBody;
		try
		{
			requestBody = new JSONObject();

			JSONArray jsonArray = new JSONArray();
			// Each local app goes in as its own toJson() object; an empty list gives an empty
			// applist array.
			for (AppInfo appInfo : localAppList)
			{
				jsonArray.put(appInfo.toJson());
			}
			requestBody.put(OPT_APPLIST, jsonArray);
			// Both flags are fixed to false here, whatever the caller wants.
			requestBody.put(OPT_DATALIST, false);
			requestBody.put(OPT_DATADIR, false);
		} catch (JSONException e)
		{
			// Wraps the checked exception as unchecked, so callers only ever see IOException from
			// checkLocalApps.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}

		return requestBody.toString();
	}

	private Map<AppStatus, List<AppInfo>> categorizeResponse(BackupQueryResponse checksumResponse)
	{
		final Map<String, String> checksumAppDataDirMap = new HashMap<String, String>();
		final Map<String, String> checksumAppDataExcludeMap = new HashMap<String, String>();
		// Must run first, because the three passes below read these maps when filling in each app.
		collectDataDirs(checksumResponse, checksumAppDataDirMap, checksumAppDataExcludeMap);
		final Map<AppStatus, List<AppInfo>> categoryAppList = new HashMap<AppStatus, List<AppInfo>>();

		// Each pass adds only to its own status key, and a key is absent when no app landed in it.
		// A package reported in two sections would appear in both lists, e.g. "a" in exist and in
		// backuped gives EXISTS:[a] and BACKUPED:[a].
		collectExist(checksumResponse, categoryAppList, checksumAppDataDirMap, checksumAppDataExcludeMap);

		collectNotExist(checksumResponse, categoryAppList, checksumAppDataDirMap, checksumAppDataExcludeMap);

		collectBackuped(checksumResponse, categoryAppList, checksumAppDataDirMap, checksumAppDataExcludeMap);
		return categoryAppList;
	}

	private void collectDataDirs(BackupQueryResponse checksumResponse, final Map<String, String> checksumAppDataDirMap,
			final Map<String, String> checksumAppDataExcludeMap)
	{
		checksumResponse.parseDataDir(new EmptyCallback() {
			@Override
			public void onDataDirItem(float inc, String pn, int vc, String pk, String dir, String exclude)
			{
				// An entry whose dir fails the check is dropped entirely, including any exclude
				// value sent with it.
				if (CloudUtils.isValidDataDir(dir))
				{
					checksumAppDataDirMap.put(buildAppKey(pn, vc, pk), dir);
					if (!TextUtils.isEmpty(exclude))
						checksumAppDataExcludeMap.put(buildAppKey(pn, vc, pk), exclude);
					// For com.tencent.mm this fixed pattern replaces any exclude the server sent,
					// since it is put afterwards.
					if ("com.tencent.mm".equals(pn))
					{
						checksumAppDataExcludeMap.put(buildAppKey(pn, vc, pk), "tencent/micromsg/*/sns");
					}
				}
			}
		});
	}

	private String appKeyOf(LocalAppInfo localAppInfo)
	{
		// Local apps use the same key function as server entries, so lookups line up; because the
		// key is just the package name, a local version or signature that differs from the
		// server's still finds the entry.
		return buildAppKey(localAppInfo.getPackageName(), localAppInfo.getVersionCode(), localAppInfo.getSignatureMd5());
	}

	private String buildAppKey(String pn, int vc, String pk)
	{
		// 只用包名作为键，版本号和签名不参与
		return pn;
	}

	private void collectBackuped(BackupQueryResponse checksumResponse,
			final Map<AppStatus, List<AppInfo>> categoryAppList,
			final Map<String, String> checksumAppDataDirMap, final Map<String, String> checksumAppDataExcludeMap)
	{
		checksumResponse.parseBackuped(new EmptyCallback() {
			@Override
			public void onBackupedItem(float len, String pkname, String dbt)
			{
				// Packages not installed on the device (null lookup) are skipped.
				LocalAppInfo app = LocalAppUtils.getLocalAppInfo(context3, pkname);
				if (app != null)
				{
					applyDataDir(checksumAppDataDirMap, app);
					applyExcludeDir(checksumAppDataExcludeMap, app);
					app.setStatus(AppStatus.BACKUPED);
					// The backup time string from the server is stored unchanged.
					app.setBackupTime(dbt);

					// Get-or-create the list; putting it back each time is harmless for an
					// existing list.
					List<AppInfo> existList = categoryAppList.get(AppStatus.BACKUPED);
					if (existList == null)
						existList = new ArrayList<AppInfo>();
					existList.add(app);
					categoryAppList.put(AppStatus.BACKUPED, existList);
				}
			}
		});
	}

	private void collectNotExist(BackupQueryResponse checksumResponse,
			final Map<AppStatus, List<AppInfo>> categoryAppList,
			final Map<String, String> checksumAppDataDirMap, final Map<String, String> checksumAppDataExcludeMap)
	{
		checksumResponse.parseNotExist(new EmptyCallback() {
			@Override
			public void onPackageName(float inc, String pkname)
			{
				LocalAppInfo app = LocalAppUtils.getLocalAppInfo(context3, pkname);
				// Only apps whose local info reports them as unsupported are listed as NOT_EXISTS;
				// supported ones are dropped from this pass.
				if (app != null && !app.isSupported())
				{
					applyDataDir(checksumAppDataDirMap, app);
					applyExcludeDir(checksumAppDataExcludeMap, app);
					app.setStatus(AppStatus.NOT_EXISTS);
					List<AppInfo> existList = categoryAppList.get(AppStatus.NOT_EXISTS);
					if (existList == null)
						existList = new ArrayList<AppInfo>();
					existList.add(app);
					categoryAppList.put(AppStatus.NOT_EXISTS, existList);
				}
			}
		});
	}

	private void collectExist(BackupQueryResponse checksumResponse,
			final Map<AppStatus, List<AppInfo>> categoryAppList,
			final Map<String, String> checksumAppDataDirMap, final Map<String, String> checksumAppDataExcludeMap)
	{
		checksumResponse.parseExist(new EmptyCallback() {

			@Override
			public void onPackageName(float inc, String pkname)
			{
				LocalAppInfo app = LocalAppUtils.getLocalAppInfo(context3, pkname);
				// Any installed package reported here becomes EXISTS, with no support check.
				if (app != null)
				{
					applyDataDir(checksumAppDataDirMap, app);
					applyExcludeDir(checksumAppDataExcludeMap, app);
					app.setStatus(AppStatus.EXISTS);

					List<AppInfo> existList = categoryAppList.get(AppStatus.EXISTS);
					if (existList == null)
						existList = new ArrayList<AppInfo>();
					existList.add(app);
					categoryAppList.put(AppStatus.EXISTS, existList);
				}
			}
		});
	}

	/**
	 * 传Json给云端, 并拿到回应
	 * 
	 * @param req
	 *            本地应用列表的Json
	 * @return BackupQueryResponse
	 * @throws IOException
	 */
	private BackupQueryResponse requestChecksums(String req, boolean isShowDatalist) throws IOException
	{
		String url = "v3/backupcheck";
		// With isShowDatalist true the path becomes v3/backupcheck?type=data.
		if (isShowDatalist)
		{
			url = url + "?type=data";
		}
		UriRoller roller = CloudUtils.createRequest(url);
		// The request JSON is sent as UTF-8 bytes; a null reply is logged as "null" and still
		// handed to BackupQueryResponse.
		String respStr = httpMachine2.postBinaryText(roller, CloudUtils.toUtf8Bytes(req));
		LogUtil2.logTagged("CloudAppManagerImpl", "isShowDatalist:" + isShowDatalist + ",getAppChecksumResp:"
				+ (respStr == null ? "null" : respStr));
		return new BackupQueryResponse(respStr);
	}

	private void applyDataDir(Map<String, String> checksumAppDataDirMap, LocalAppInfo app)
	{
		// With no map the dir is set to empty; with a map that has no entry for the package, get
		// returns null and null is stored, so callers may see either value.
		if (checksumAppDataDirMap != null)
		{
			String dataDir = checksumAppDataDirMap.get(appKeyOf(app));
			app.setDataDir(dataDir);
		} else
		{
			app.setDataDir("");
		}
	}

	private void applyExcludeDir(Map<String, String> checksumAppExcludeDataDirMap, LocalAppInfo app)
	{
		// Same rule as applyDataDir: empty when there is no map, null when the package has no
		// exclude entry.
		if (checksumAppExcludeDataDirMap != null)
		{
			String excludeDir = checksumAppExcludeDataDirMap.get(appKeyOf(app));
			app.setExcludeDataDir(excludeDir);
		} else
		{
			app.setExcludeDataDir("");
		}
	}
}
