/*
 * Backs up selected system settings to a JSON object plus a zip of media files, and restores them
 * from the same pair. Backup walks SettingKey, reads each value through SettingsAccessor into
 * JSON, and copies ringtone files and the wallpaper into ZipWriter under path-derived entry names.
 * Restore walks the same keys, writes parsed values back, and pulls each file out of ZipReader by
 * the same naming rule. Both directions rely on the "/" to "_" entry naming matching
 * ZipWriter.addFile.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.api.SettingsAccessor;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.impl.SystemSettingsAccessor;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.keys.SettingKey;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.zip.ZipReader;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.zip.ZipWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSync {

	private String wallpaperKey = "wallpaper";
	/**
	 * Only the first of these paths that exists on the device is used, both when backing up and
	 * when restoring.
	 */
	private String[] wallpaperPaths = { "/data/data/com.android.settings/files/wallpaper", "/data/system/users/0/wallpaper" };
	private SettingsAccessor accessor;
	private Context context = ContextUtil.getContext();

	public SettingsSync() {
		assert context != null;
		this.accessor = new SystemSettingsAccessor();
	}
	
	/**
	 * Per-key failures are logged and skipped, so one bad value does not stop the rest. The
	 * wallpaper is restored only after all keys, and only when the JSON has a non-empty
	 * "wallpaper" string.
	 */
	public void restoreSettings(JSONObject allSettingJson, final ZipReader reader) {
		for (SettingKey settingKey : SettingKey.values()) {
			restoreSetting(allSettingJson, reader, settingKey);
		}
		String wallPaperValue = allSettingJson.optString(wallpaperKey);
		if (!TextUtils.isEmpty(wallPaperValue)) {
			restoreWallpaper(wallPaperValue, reader);
		}
	}

	/**
	 * The saved path only selects the zip entry. The image is applied with setWallpaper, not
	 * written back to that path.
	 */
	private void restoreWallpaper(String wallPaperValue, final ZipReader reader) {
		for (String wpPath : wallpaperPaths) {
			File wallpaperFile = new File(wpPath);
			if (wallpaperFile.exists()) {
				// For example, "/data/system/users/0/wallpaper" becomes
				// "_data_system_users_0_wallpaper", the name ZipWriter.addFile gave the entry.
				String entryName = wallPaperValue.replaceAll("/", "_");
				if (reader != null) {
					try {
						reader.readEntry(entryName, new ZipReader.EntryCallback() {

							@Override
							public void consume(InputStream inputStream) throws IOException {
								context.setWallpaper(inputStream);
							}
						});
					} catch (IOException e) {
						Log.d("SettingService", "写入文件" + wallPaperValue + "出错" + e.getMessage(), e);
					}
				}
				// Stops after the first existing path, even when reader is null or the read
				// failed.
				break;
			}
		}
	}

	private void restoreSetting(JSONObject allSettingJson, final ZipReader reader, SettingKey settingKey) {
		int type = settingKey.getType();
		String key = settingKey.getKey();
		
		Object value = allSettingJson.opt(key);
		// Keys missing from the JSON are skipped entirely, including the change notification
		// below.
		if (value != null) {
			switch (type) {
			case 1:
				try {
					// Parses from the string form, so both the number 1 and the string "1" become
					// 1. A non-numeric value is logged and leaves the setting untouched.
					int intValue = Integer.valueOf(value.toString());
					accessor.putInt(key, intValue);
				} catch (Exception e) {
					Log.d("SettingService", "放入设置属性错误，", e);
				}
				break;
			case 2:
				try {
					final String strValue = value.toString();
					accessor.putString(key, strValue);
				} catch (Exception e) {
					Log.d("SettingService", "放入设置属性错误，", e);
				}
				break;
			case 3:
				try {
					float fValue = Float.valueOf(value.toString());
					accessor.putFloat(key, fValue);
				} catch (Exception e) {
					Log.d("SettingService", "放入设置属性错误，", e);
				}
				break;
			case 4:
				try {
					long lValue = Long.valueOf(value.toString());
					accessor.putLong(key, lValue);
				} catch (Exception e) {
					Log.d("SettingService", "放入设置属性错误，", e);
				}
				break;
			case 5:
				try {
					final String uriValue = value.toString();
					// The zip entry name is derived from the saved path the same way
					// ZipWriter.addFile named it.
					String entryName = uriValue.replaceAll("/", "_");
					// The media lookup runs before the file is written back. A path missing from
					// MediaStore gives null here, even if the file is restored just after.
					Uri newUri = findMediaUri(uriValue);
					// The file is written only for paths under external storage or paths already
					// known to MediaStore. Others are skipped silently.
					if (reader != null && (isExternalMediaPath(uriValue) || newUri != null)) {
						try {
							reader.readEntry(entryName, new ZipReader.EntryCallback() {

								@Override
								public void consume(InputStream inputStream) throws IOException {
									// Overwrites or creates the file at its original path.
									// IoUtil.copy is called with true as its third argument.
									FileOutputStream os = new FileOutputStream(uriValue);
									IoUtil.copy(inputStream, os, true);
								}
							});
						} catch (IOException e) {
							Log.d("SettingService", "写入文件" + uriValue + "出错" + e.getMessage(), e);
						}
					}

					// Without a MediaStore match the setting is set to an empty string, not to the
					// saved path.
					String s = (newUri == null ? "" : newUri.toString());
					accessor.putString(key, s);

				} catch (Exception e) {
					Log.d("SettingService", "放入设置属性错误，", e);
				}
				break;
			default:
				break;
			}

			// Sent for every key found in the JSON, whether or not the write succeeded, so
			// observers of that setting re-read it.
			context.getContentResolver().notifyChange(accessor.getUri(key, null), null);
		}
	}

	/**
	 * Compares canonical paths so that symlinks and ".." segments cannot make a path look inside
	 * or outside the storage root. The trailing separator keeps a sibling such as "/sdcard2" from
	 * matching "/sdcard". Resolution errors count as not external.
	 */
	private boolean isExternalMediaPath(String path) {
		try {
			String root = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(root);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Looks up the file path in internal audio first, then external audio, and returns the first
	 * row's _ID appended to that collection's content URI, for example INTERNAL_CONTENT_URI +
	 * "/42". Returns null when neither query has a match. Each cursor is closed in its finally
	 * block, including on the early return.
	 */
	private Uri findMediaUri(String path) {
		Uri newUri = null;
		Cursor internalCursor = queryInternalAudio(path);
		if (internalCursor != null) {
			try {
				if (internalCursor.getCount() > 0) {
					internalCursor.moveToFirst();
					String uriString = MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + internalCursor.getString(internalCursor.getColumnIndex(MediaStore.Audio.Media._ID));
					newUri = Uri.parse(uriString);
					return newUri;
				}
			} finally {
				internalCursor.close();
			}
		}

		Cursor mediaCursor = queryExternalAudio(path);
		if (mediaCursor != null) {
			try {
				if (mediaCursor.getCount() > 0) {
					mediaCursor.moveToFirst();
					String uriString = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media._ID));
					newUri = Uri.parse(uriString);
					return newUri;
				}
			} finally {
				mediaCursor.close();
			}
		}
		return newUri;
	}

	private Cursor queryInternalAudio(String audioPath) {
		// Matches rows whose DATA column equals the path exactly, ordered by TITLE_KEY.
		return context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"", MediaStore.Audio.Media.TITLE_KEY }, MediaStore.Audio.Media.DATA + "=?", new String[] { audioPath }, MediaStore.Audio.Media.TITLE_KEY);
	}

	private Cursor queryExternalAudio(String audioPath) {
		String status = Environment.getExternalStorageState();
		// External audio is queried only while storage is mounted, read-write or read-only.
		// Otherwise the lookup falls through to null.
		if (status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE_KEY }, MediaStore.Audio.Media.DATA + "=?", new String[] { audioPath }, MediaStore.Audio.Media.TITLE_KEY);
		}
		return null;
	}

	/**
	 * Returns the JSON that restoreSettings expects. The caller still owns the writer and must
	 * close it to finish the zip.
	 */
	public JSONObject backupSettings(final ZipWriter writer) {
		JSONObject json = new JSONObject();
		for (SettingKey settingKey : SettingKey.values()) {
			backupSetting(writer, json, settingKey);
		}
		backupWallpaper(json, writer);
		return json;
	}

	private void backupSetting(final ZipWriter writer, JSONObject json, SettingKey settingKey) {
		int type = settingKey.getType();
		String key = settingKey.getKey();
		Cursor actualimagecursor = null;
		try {
			switch (type) {
			case 1:
				try {
					// A missing setting is stored as 0, so restoring it later writes 0 to the
					// device.
					int value = accessor.getInt(key, 0);
					json.put(key, value);
				} catch (Exception e) {
					Log.d("SettingService", "取不到相应的setting数据", e);
				}
				break;
			case 2:
				try {
					json.put(key, accessor.getString(key, ""));
				} catch (Exception e) {
					Log.d("SettingService", "取不到相应的setting数据", e);
				}
				break;
			case 3:
				try {
					json.put(key, accessor.getFloat(key, 0));
				} catch (Exception e) {
					Log.d("SettingService", "取不到相应的setting数据", e);
				}
				break;
			case 4:
				try {
					json.put(key, accessor.getLong(key, 0));
				} catch (Exception e) {
					Log.d("SettingService", "取不到相应的setting数据", e);
				}
				break;
			case 5:
				try {
					// An empty or missing URI leaves the key out of the JSON, so restore skips it.
					String uriValue = accessor.getString(key, "");
					if (!TextUtils.isEmpty(uriValue)) {
						Uri uri = Uri.parse(uriValue);
						String[] proj = { MediaStore.Images.Media.DATA };
						// Resolves the content URI to its file path through the DATA column. A
						// null cursor or a URI with no row throws, and the catch logs it and
						// leaves the key out.
						actualimagecursor = context.getContentResolver().query(uri, proj, null, null, null);
						int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String imgPath = actualimagecursor.getString(actual_image_column_index);
						// The file is zipped before the JSON entry is written, so a failed copy
						// leaves no path in the JSON.
						writer.addFile(imgPath);
						// Stores the filesystem path, not the URI. On restore, findMediaUri maps
						// it back to a URI.
						json.put(key, imgPath);
					}
				} catch (Exception e) {
					Log.d("SettingService", "取不到相应的setting数据", e);
				}
				break;
			default:
				break;
			}
		} finally {
			// Closes the cursor opened for type 5 even when a later step threw.
			if (actualimagecursor != null) {
				actualimagecursor.close();
			}
		}
	}

	/**
	 * Records only the first existing wallpaper path, and only after the file was added to the
	 * zip.
	 */
	private void backupWallpaper(JSONObject json, final ZipWriter writer) {
		for (String wpPath : wallpaperPaths) {
			File wallpaperFile = new File(wpPath);
			if (wallpaperFile.exists()) {
				try {
					writer.addFile(wpPath);
					json.put(wallpaperKey, wpPath);
				} catch (IOException e) {
					Log.d("SettingService", "取不到相应的setting数据", e);
				} catch (JSONException e) {
					Log.d("SettingService", "取不到相应的setting数据", e);
				}
				break;
			}
		}
	}

}
