/*
 * Shows a list of calendar plugins fetched from a server as JSON, and lets the user install,
 * launch, update or uninstall each one, with APK downloads handled by the system DownloadManager.
 * A background task posts to the plugin endpoint and builds list items, which are appended on the
 * UI thread to the shared plugins list that the adapter draws. refreshStates derives each item's
 * state from the status of its stored download id and from the package manager, and it runs after
 * a fetch, on every resume and whenever the download table changes. Downloads are written to a
 * fixed external-storage folder as packageName.apk. A download-complete broadcast opens the
 * installer for that file, and a package-added broadcast deletes the file for the package just
 * added. Download ids are kept in private preferences keyed by package name, so they survive
 * restarts of the activity.
 */
package com.lenovo.android.calendar.extensions;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.common.JsonParser;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginActivity extends ActionBarActivity implements OnItemClickListener {
	private static final String TAG = "PluginActivity";
	
	/**
	 * Name of the private preferences file that maps each package name to its latest
	 * DownloadManager id.
	 */
	private static final String PREF_DOWNLOAD_INFO = "download_info";
	
	private PluginAdapter adapter;
	private LinearLayout contentLayout;
	private RelativeLayout emptyLayout;
	private ListView listView;
	private TextView emptyText;
	private Button emptyButton;
	private ProgressBar progressBar;
	
	/**
	 * Created on the main thread and passed to StateObserver, so its onChange calls, which touch
	 * the adapter, are delivered on the UI thread.
	 */
	private android.os.Handler handler = new android.os.Handler();
	private DownloadManager downloadManager;
	private StateObserver stateObserver;
	private DownloadHelper downloadHelper;
	private PluginReceiver pluginReceiver;
	/**
	 * Last parsed server array; fetchPlugins assigns it from the background thread and returns it,
	 * so a fetch that fails after parsing once returns the earlier array.
	 */
	private PluginData[] pluginData;
	/**
	 * Backing list for the adapter; it is only read or changed on the main thread (showResult,
	 * refreshStates, the adapter and the receiver), while fetch results are staged in
	 * PluginFetchTask.fetched.
	 */
	private List<PluginItem> plugins = new ArrayList<PluginItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.plugin_activity);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_TITLE);
		// Creates the folder (and any missing parents) that startDownload writes APKs into and
		// that installApk and the receiver read them from.
		File file = new File(Environment.getExternalStorageDirectory(), "LenovoCalendar/Plugin"); 
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs(); 
		}
		
		listView = (ListView) findViewById(android.R.id.list);
		// The empty view is the same layout that is wired below as a retry target, so the list
		// shows it whenever plugins is empty.
		listView.setEmptyView(findViewById(R.id.myRelaLayout));
		emptyText = (TextView) findViewById(R.id.myEmptyTxt);
		emptyButton = (Button) findViewById(R.id.myEmptyBtn);
		// Opens Wi-Fi settings; showResult shows this button only when the fetch found no network.
		emptyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		contentLayout = (LinearLayout) findViewById(R.id.myLinearLayout);
		emptyLayout=(RelativeLayout) findViewById(R.id.myRelaLayout);
		// Tapping the empty area fetches again, hiding the content and showing the spinner until
		// showResult reverses both.
		emptyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				progressBar.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);
				new PluginFetchTask().execute(System.getProperty("com.lenovo.android.calendar.plugin.host", "https://calendar.example") + "/bless/calendarplugin/getPlugins");

			}
		});
		listView.setOnItemClickListener(this);
		// The host comes from a system property with a built-in default. Starting the task before
		// the adapter is set works because onPostExecute is posted to the main thread and cannot
		// run until onCreate returns.
		new PluginFetchTask().execute(System.getProperty("com.lenovo.android.calendar.plugin.host", "https://calendar.example") + "/bless/calendarplugin/getPlugins");
		adapter = new PluginAdapter(this);
		listView.setAdapter(adapter);

		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		downloadHelper = new DownloadHelper(downloadManager);
		stateObserver = new StateObserver();
		pluginReceiver = new PluginReceiver();
		// One receiver is registered twice: a filter with the package data scheme would not match
		// the download-complete broadcast, which carries no data. The single unregisterReceiver
		// call in onDestroy removes both registrations.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(pluginReceiver, intentFilter);
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addDataScheme("package");
		registerReceiver(pluginReceiver, intentFilter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance().trackResume(this);
		// States are recomputed on each resume because installs and uninstalls finish in other
		// activities while this one is paused and the observer is unregistered.
		refreshStates(getApplicationContext());
		// Passing true as the second argument means a change to any URI under this one triggers
		// the observer.
		getContentResolver().registerContentObserver(DownloadHelper.CONTENT_URI, true, stateObserver);
	}
	
	@Override
	protected void onPause() {
		AnalyticsTracker.getInstance().trackPause(this);
		getContentResolver().unregisterContentObserver(stateObserver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(pluginReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow in the action bar behaves like the back key.
			onBackPressed();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Object obj = adapter.getItem(arg2);
		if (obj != null) {
			PluginItem item = (PluginItem) obj;
			if (item.state == PluginState.NOT_INSTALLED) {
				showInstallDialog(item);
			} else if (item.state == PluginState.INSTALLED) {
				launchPlugin(item);
				AnalyticsTracker.getInstance().trackEvent("Plugin", "click_open_plugin", item.packageName, -1);
			}
		}

		
	}
	
	/**
	 * Starts the plugin through an implicit intent with a custom action and a data URI whose
	 * scheme is the package name; for example, package "a.b" gives data "a.b:". If no activity
	 * matches, startActivity throws and a toast is shown. An empty package name falls back to the
	 * options dialog.
	 */
	private void launchPlugin(PluginItem item) {
		String pkgName = item.packageName;
		if (!TextUtils.isEmpty(pkgName)) {
			Intent launcher = new Intent();
			launcher.setAction("com.lenovo.android.calendar.PLUGIN_ACTION");
			launcher.addCategory(Intent.CATEGORY_DEFAULT);
			launcher.setData(Uri.parse(pkgName + ":"));
			try {
				startActivity(launcher);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.plugin_tip),
						Toast.LENGTH_SHORT).show();
			}
		}else{
			showPluginOptions(item);
		}
	}
	

		/**
		 * The status is read from the last refresh when the dialog is built. After a successful
		 * download whose file is still present, the installer opens directly. Otherwise, including
		 * when installApk finds no usable file, a new download starts and the row is set to
		 * DOWNLOADING at once rather than waiting for the observer.
		 */
		private void showInstallDialog(final PluginItem item){
			final int status = item.downloadStatus[2];
		new AlertDialog.Builder(this)
		.setTitle(R.string.plugin_not_installed_title)
		.setPositiveButton(R.string.plugin_download_btn_install,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AnalyticsTracker.getInstance().trackEvent("Plugin", "click_install_btn", item.packageName, -1);
				final Context context = PluginActivity.this;
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					long id = getDownloadId(context, item.packageName);
					Log.i(TAG, id + "download successed");
					// Must match the folder and packageName.apk name that startDownload writes to.
					String path = new StringBuilder(Environment
							.getExternalStorageDirectory().getAbsolutePath())
							.append(File.separator)
							.append("LenovoCalendar/Plugin")
							.append(File.separator).append(item.packageName)
							.append(".apk").toString();
					if (installApk(context, path)) {
						return;
					}
				}
				setItemState(item, PluginState.DOWNLOADING);
				startDownload(context, item);
			}
		})
		.setNegativeButton(R.string.plugin_download_btn_cancel, null).create()
				.show();
	}
	
	/**
	 * Offers uninstall only for non-system packages and update only when the server version is
	 * higher. Example: with installed versionCode 3 and server "5", 3 < 5 shows Update. A package
	 * missing from the device yields -1, so any non-negative server version shows Update.
	 */
	private void showPluginOptions(final PluginItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.plugin_tips3));
		// Check whether the app is system app, if not, show up the uninstall
		// button
		if (!isSystemApp(item.packageName)) {
			final Context context = PluginActivity.this;
			builder.setPositiveButton(R.string.plugin_download_btn_uninstall,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							AnalyticsTracker.getInstance().trackEvent("Plugin", "click_uninstall_btn", item.packageName, -1);
							uninstallPlugin(context, item.packageName);
						}

					});
		}
		builder.setNegativeButton(R.string.plugin_download_btn_cancel, null);
		if (getVersionCode(getPackageManager(),
				item.packageName) < Long.parseLong(item.versionCode)) {
			final Context context = PluginActivity.this;
			builder.setNeutralButton(R.string.plugin_download_btn_update,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AnalyticsTracker.getInstance().trackEvent("Plugin", "click_update_btn", item.packageName, -1);
							setItemState(item, PluginState.DOWNLOADING);
							startDownload(context, item);
						}
					});
		}
		builder.create().show();
	}
	
	/**
	 * Changes the same object that is held in plugins, so notifying the adapter redraws that row.
	 */
	private void setItemState(PluginItem item, PluginState state) {
		item.state = state;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * An active download takes priority over installed, so an update in progress shows DOWNLOADING
	 * even for an installed plugin. A package with no recorded download is queried with id -1.
	 * Index 2 of the returned array is the value compared with DownloadManager status constants.
	 */
	private void refreshStates(Context c) {
		PackageManager pm = getPackageManager();
		for (PluginItem item : plugins) {
			long id = getDownloadId(c, item.packageName);
			item.downloadStatus = downloadHelper.getBytesAndStatus(id);
			if (isDownloadActive(item.downloadStatus[2])) {
				item.state = PluginState.DOWNLOADING;
			} else if (isInstalled(pm, item.packageName)) {
				item.state = PluginState.INSTALLED;
			} else {
				item.state = PluginState.NOT_INSTALLED;
			}
		}
		adapter.notifyDataSetChanged();
	}

	private static long getDownloadId(Context context, String packageName) {
		SharedPreferences sp = context.getSharedPreferences(PREF_DOWNLOAD_INFO,
				Context.MODE_PRIVATE);
		// Returns -1 for a package that has never had a download recorded.
		return sp.getLong(packageName, -1);
	}

	/**
	 * Overwrites any earlier id for the package, so only the most recent download is tracked;
	 * commit writes synchronously on the calling thread.
	 */
	@SuppressLint("CommitPrefEdits")
	private static boolean saveDownloadId(Context context, String packageName,
			long downloadId) {
		SharedPreferences sp = context.getSharedPreferences(PREF_DOWNLOAD_INFO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(packageName, downloadId);
		return editor.commit();
	}

	/**
	 * Only opens the system uninstall confirmation; the removal itself is picked up by the refresh
	 * in onResume.
	 */
	private static void uninstallPlugin(Context context, String packageName) {
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstall = new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(uninstall);
	}

	/**
	 * Opens the package installer only for a non-empty regular file and returns false otherwise,
	 * so callers can fall back to downloading. FLAG_ACTIVITY_NEW_TASK lets this start from a
	 * context that is not an activity.
	 */
	private static boolean installApk(Context context, String path) {
		boolean status = false;
		Log.i(TAG, "install:" + path);
		Intent i = new Intent(Intent.ACTION_VIEW);
		File file = new File(path);
		if (file != null && file.length() > 0 && file.exists()
				&& file.isFile()) {
			i.setDataAndType(Uri.parse("file://" + path),
					"application/vnd.android.package-archive");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			status = true;
			Log.i(TAG, "install: return true");
		} else {
			Log.i(TAG, "install:return false");
		}
		return status;
	}

	/**
	 * True only for packages that carry FLAG_SYSTEM; a package that is not found yields false.
	 */
	private boolean isSystemApp(String packageName) {
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);
			if (pi != null
					&& (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				return true;
			}
		} catch (NameNotFoundException e) {
			Log.e(TAG, "package \"" + packageName + "\" not found.");
		}
		return false;
	}

	/**
	 * Any NameNotFoundException means the package counts as not installed.
	 */
	private static boolean isInstalled(PackageManager pm, String packageName) {
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			return (pi != null);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "package \"" + packageName + "\" not found.");
		}
		return false;
	}

	/**
	 * Returns -1 for a missing package, which showPluginOptions compares with the parsed server
	 * version.
	 */
	private static long getVersionCode(PackageManager pm, String packageName) {
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			if (pi != null) {
				return pi.versionCode;
			}
		} catch (NameNotFoundException e) {
			Log.e(TAG, "package \"" + packageName + "\" not found.");
		}
		return -1;
	}

	/**
	 * Running, paused and pending count as active. Successful, failed or any other value does not;
	 * for example, a download paused while waiting for network still shows DOWNLOADING.
	 */
	private static boolean isDownloadActive(int downloadManagerStatus) {
		return (downloadManagerStatus == DownloadManager.STATUS_RUNNING
				|| downloadManagerStatus == DownloadManager.STATUS_PAUSED || downloadManagerStatus == DownloadManager.STATUS_PENDING);
	}

	boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private void startDownload(Context c, PluginItem item) {
		// Square brackets are percent-encoded before parsing; for example, ".../p[1].apk" becomes
		// ".../p%5B1%5D.apk".
		String uri = item.downloadUrl.replace("[", "%5B").replace("]", "%5D");
		Request request = new Request(Uri.parse(uri));
		// With storage unmounted, nothing is enqueued and no id is saved. The row that the caller
		// set to DOWNLOADING keeps that label until the next refresh derives its state from the
		// stored id and the package manager.
		if (!isExternalStorageMounted()) {
			Log.d(TAG, "external Storage not Writable, just return");
			return;
		}
		// Fixed destination <external storage>/LenovoCalendar/Plugin/<package>.apk; installApk and
		// the receiver rebuild the same path.
		request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				"LenovoCalendar/Plugin/" + item.packageName + ".apk")));
		request.setTitle(item.pluginName);
		request.setDescription(
				getString(R.string.plugin_download_notification_title));
		// The notification stays visible while the download runs and after it completes.
		request.setNotificationVisibility(
				DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setVisibleInDownloadsUi(false);
		request.setMimeType("application/com.lenovo.android.calendar.download-plugin");
		long downloadId = downloadManager.enqueue(request);
		Log.i(TAG, "startDownload: downloadId = " + downloadId);
		// The id is saved so that refreshStates and the completion receiver can map a download
		// back to its package.
		saveDownloadId(c, item.packageName, downloadId);
	}
	
	/**
	 * Display states for a row; DOWNLOADING rows ignore both row and label taps.
	 */
	private enum PluginState {
		NOT_INSTALLED, INSTALLED, DOWNLOADING
	}
	
	/**
	 * The version is kept as the server string and parsed only when the options dialog is built.
	 * downloadStatus stays null until the first refreshStates sets it.
	 */
	private static class PluginItem {
		String iconUrl;
		String pluginName;
		String versionCode;
		String downloadUrl;
		public String packageName;
		public PluginState state;

		int[] downloadStatus;
		public PluginItem(String img, String name, String version, String url, String pkg) {
			iconUrl = img;
			pluginName = name;
			versionCode = version;
			downloadUrl = url;
			packageName = pkg;
			state = PluginState.NOT_INSTALLED;
		}
	}
	
	/**
	 * Parsed items are staged in its own fetched list and appended to plugins only in showResult,
	 * on the main thread, so the adapter's list never changes off the UI thread.
	 */
	private class PluginFetchTask extends AsyncTask<String, Void, PluginData[]> {
		private final List<PluginItem> fetched = new ArrayList<PluginItem>();

		@Override
		protected PluginData[] doInBackground(String... arg0) {
			return fetchPlugins(arg0);
		}

		@Override
		protected void onPostExecute(PluginData[] result) {
			this.showResult(result);
		}

		/**
		 * Returns null when no network is available. IO and JSON errors are printed and the
		 * current pluginData is returned. The response must be a JSON object whose "data" field
		 * holds the plugin array, and both connect and read time out after 5 seconds.
		 */
		protected PluginData[] fetchPlugins(String... arg0) {
			try {
				ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cwjManager.getActiveNetworkInfo();
				if (info == null || !info.isAvailable()) {
					return null;
				}
				URL url = new URL(arg0[0]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Charset", "UTF-8");

				conn.connect();
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int len = 0;
					while ((len = is.read(buff)) != -1) {
						baos.write(buff, 0, len);
					}
					// ByteArrayOutputStream.toString decodes the bytes with the platform default
					// charset.
					String jsonString = baos.toString();
					baos.close();
					is.close();
					conn.disconnect();

					JSONObject jsonObject = new JSONObject(jsonString);
					String data = jsonObject.getString("data");
					Log.i(TAG, "data=" + data);
					pluginData = JsonParser.parseArray(data,
							PluginData.class);
					
					for (int i = 0; i < pluginData.length; i++) {
						// One hard-coded package name is left out of the list.
						if(!TextUtils.equals(pluginData[i].packageName, "com.lenovo.lewea"))
							{
						fetched.add(new PluginItem(pluginData[i].icon,
								pluginData[i].pluginName,
								pluginData[i].versionCode,
								pluginData[i].downloadUrl,
								pluginData[i].packageName));
							}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return pluginData;
		}

		/**
		 * A null result shows the no-network text with the Wi-Fi button, and an empty array shows
		 * the no-plugins text without it. Anything else triggers a state refresh, which also
		 * redraws the newly appended items.
		 */
		protected void showResult(PluginData[] result) {
			super.onPostExecute(result);
			plugins.addAll(fetched);
			// Update ui
			progressBar.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			if (result == null) {
				// no network
				emptyText.setText(getString(R.string.plugin_tips1));
				emptyButton.setVisibility(View.VISIBLE);

			} else if (result.length == 0) {
				// no plugin data
				emptyText.setText(getString(R.string.plugin_tips2));
				emptyButton.setVisibility(View.GONE);

			} else {
				if (adapter != null) {
					Log.i(TAG, "onPostExecute:start to refreshState");
					refreshStates(getApplicationContext());
				}
			}
		}
	}

	/**
	 * Cached child views, stored as the row's tag, so recycled rows skip findViewById.
	 */
	static final class ViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView sizeView;
		TextView stateView;
		ProgressBar progressView;
	}
	
	private class PluginAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public PluginAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return plugins != null ? plugins.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// Out-of-range positions return null, and every caller checks for null.
			return (arg0 >= 0 && arg0 < getCount()) ? plugins.get(arg0) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = null;
			// A recycled view is reused only when its tag is a ViewHolder; otherwise a new row is
			// inflated.
			if (convertView != null && convertView.getTag() != null) {
				Object obj = convertView.getTag();
				if (obj instanceof ViewHolder) {
					holder = (ViewHolder) obj;
					v = convertView;
				}
			}
			if (holder == null) {
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.plugin_item, parent, false);
				holder.iconView = (ImageView) v.findViewById(R.id.icon);
				holder.titleView = (TextView) v.findViewById(R.id.title);
				holder.sizeView = (TextView) v.findViewById(R.id.size);
				holder.stateView = (TextView) v.findViewById(R.id.state);
				holder.progressView = (ProgressBar) v
						.findViewById(R.id.progress);
				v.setTag(holder);
			}
			Object obj = getItem(position);
			if (obj != null) {
				PluginItem item = (PluginItem) obj;
				// Picasso loads the icon asynchronously and shows the placeholder until it
				// arrives; a new load into a recycled ImageView replaces its pending request.
				com.squareup.picasso.Picasso.with(PluginActivity.this)
				.load(item.iconUrl)
				.placeholder(R.drawable.ic_lenovodefault)
				.into(holder.iconView);
				Log.i(TAG, "uri:" + Uri.parse(item.iconUrl));
				holder.titleView.setText(item.pluginName);
				// The label shows installed, not installed or downloading text according to the
				// item's state.
				if(item.state == PluginState.INSTALLED){
					holder.stateView.setText(R.string.plugin_install);
				}else if(item.state == PluginState.NOT_INSTALLED){
					holder.stateView.setText(R.string.plugin_uninstall);
				}else{
				holder.stateView.setText(R.string.plugin_download);
				}
			}
			final int clickPosition = position;
			// The listener is reset on every bind and captures the current position, so a recycled
			// row never acts on its old item. On an installed plugin, a label tap opens the
			// options dialog, while a row tap launches the plugin.
			holder.stateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Object obj = adapter.getItem(clickPosition);
					if (obj != null) {
						PluginItem item = (PluginItem) obj;
						if (item.state == PluginState.NOT_INSTALLED) {
							showInstallDialog(item);
						} else if (item.state == PluginState.INSTALLED) {
							showPluginOptions(item);
						}
					}
				}
			});
			return v;
		}
	}
	
	private class PluginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "receive action:" + intent.getAction());
			// Package-added broadcasts are matched by action string; every other broadcast is
			// treated as a download completion.
			if (intent.getAction()
					.equals("android.intent.action.PACKAGE_ADDED")) {
				// The data string has the form "package:<name>", and substring(8) removes the
				// eight-character "package:" prefix. This runs for any package added, but a file
				// is deleted only if packageName.apk exists in the plugin folder.
				String apkFilePath = new StringBuilder(Environment
						.getExternalStorageDirectory().getAbsolutePath())
						.append(File.separator)
						.append("LenovoCalendar/Plugin").append(File.separator)
						.append(intent.getDataString().substring(8))
						.append(".apk").toString();
				Log.i(TAG, "File " + apkFilePath + "to be deleted");
				if (apkFilePath != null) {
					File file = new File(apkFilePath);
					if (file.exists()) {
						file.delete();
						Log.i(TAG, "File " + apkFilePath + "deleted");
					}
				}
			} else {
				// The id is -1 when the extra is missing.
				long id = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadHelper.getStatusById(id) == DownloadManager.STATUS_SUCCESSFUL) {
					Log.i(TAG, "download complete!");
					// Only the item whose stored id equals the completed download's id has its APK
					// installed.
					for (PluginItem item : plugins) {
						long downloadId = getDownloadId(context,
								item.packageName);
						if (downloadId == id) {
							String apkFilePath = new StringBuilder(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()).append(File.separator)
									.append("LenovoCalendar/Plugin")
									.append(File.separator)
									.append(item.packageName).append(".apk")
									.toString();
							installApk(context, apkFilePath);
							Log.i(TAG, "downloadId "
									+ downloadId
									+ "completed,install from :"
									+ apkFilePath);
							// The download is finished but the install is still pending, so the
							// row goes back to NOT_INSTALLED; the refresh in onResume marks it
							// INSTALLED after the installer returns.
							setItemState(item, PluginState.NOT_INSTALLED);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fires on the main-thread handler for any change under the download content URI and
	 * recomputes all states, for example when a download moves from running to successful.
	 */
	private class StateObserver extends ContentObserver {
		public StateObserver() {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			refreshStates(PluginActivity.this);
		}
	}
}
