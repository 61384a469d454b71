package com.lenovo.leos.cloud.lcp.util;

/**
 * Null-safe text checks used by the SDK.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNotEmpty(CharSequence cs) {
		return cs != null && cs.length() > 0;
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Trims the text; null stays null.
	 */
	public static String normalize(String str) {
		return str == null ? null : str.trim();
	}
}
