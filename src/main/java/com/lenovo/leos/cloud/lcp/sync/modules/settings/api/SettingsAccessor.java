/*
 * Declares typed read and write access to a key-value settings store, one getter and one putter
 * per value type. Each getter takes a fallback value for a missing key, and each putter returns a
 * boolean for whether the write succeeded.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.api;

import android.net.Uri;
import android.provider.Settings;

public interface SettingsAccessor {

	/**
	 * All three constants hold the same value, the system settings content URI.
	 */
	public static final Uri SYSTEM_URI = Settings.System.CONTENT_URI;
	
	public static final Uri SYSTEM_URI_B = Settings.System.CONTENT_URI;
	
	public static final Uri SYSTEM_URI_C = Settings.System.CONTENT_URI;
	
	
	public abstract String getString(String keyName, String dftValue);

	public abstract float getFloat(String keyName, float dftValue);

	public abstract int getInt(String keyName, int dftValue);

	public abstract long getLong(String keyName, long dftValue);

	/**
	 * Returns a URI for the key rather than a stored value. SettingsSync uses it to notify
	 * observers after a restore.
	 */
	public abstract Uri getUri(String keyName, Uri dftValue);

	public abstract boolean putString(String keyName, String value);

	public abstract boolean putFloat(String keyName, float value);

	public abstract boolean putInt(String keyName, int value);

	public abstract boolean putLong(String keyName, long value);

}
