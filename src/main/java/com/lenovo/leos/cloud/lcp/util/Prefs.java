package com.lenovo.leos.cloud.lcp.util;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;

/**
 * The sync SDK's own preferences: one file under the context that ContextUtil holds.
 */
public final class Prefs {

	private static final String NAME = "lcp_sdk_prefs";
	private static final String KEYS = "registered_keys";

	private Prefs() {
	}

	private static SharedPreferences prefs() {
		return ContextUtil.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).apply();
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static void remove(String key) {
		prefs().edit().remove(key).apply();
	}

	/**
	 * Records a key among the SDK's registered keys (kept in the same file).
	 */
	public static void addKey(String key) {
		Set<String> keys = new HashSet<String>(prefs().getStringSet(KEYS, new HashSet<String>()));
		if (keys.add(key)) {
			prefs().edit().putStringSet(KEYS, keys).apply();
		}
	}
}
