package com.lenovo.leos.cloud.lcp.util;

import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import java.util.Locale;

/**
 * The device facts the photo module sends and shows: the locale's language and the device id.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    public static boolean isChineseLocale() {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    /** The system's Android id, or "" when it has none. */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(ContextUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
