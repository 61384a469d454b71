/*
 * Null-or-empty string checks in which null counts as empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.file;

import java.util.regex.Pattern;

public final class StringUtil {

    private static final Pattern DIGITS_PATTERN = Pattern.compile("[0-9]*");

    /**
     * A whitespace-only string such as " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
