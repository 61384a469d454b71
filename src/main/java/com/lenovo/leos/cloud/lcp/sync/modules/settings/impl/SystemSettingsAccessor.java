/*
 * Implements the accessor on top of Android's Settings.System table. Every call goes through the
 * content resolver of the application context, which is captured once when the object is created.
 * Getters and putters pass straight through to the matching Settings.System methods, so their
 * results and their permission failures come from the platform.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.impl;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.api.SettingsAccessor;

public class SystemSettingsAccessor implements SettingsAccessor {
    /**
     * Taken from ContextUtil when the field is initialised. It stays null if ContextUtil has no
     * context yet.
     */
    private Context context = ContextUtil.getContext();

    public SystemSettingsAccessor() {
        // The assert is only checked when assertions are enabled. Otherwise a null context shows
        // up later as a NullPointerException on the first call.
        assert context != null;
    }

    @Override
    public String getString(String keyName, String dftValue) {
        // dftValue is not passed on, so a missing key yields whatever Settings.System.getString
        // returns for it.
        return Settings.System.getString(context.getContentResolver(), keyName);
    }

    @Override
    public float getFloat(String keyName, float dftValue) {
        return Settings.System.getFloat(context.getContentResolver(), keyName, dftValue);
    }

    @Override
    public int getInt(String keyName, int dftValue) {
        return Settings.System.getInt(context.getContentResolver(), keyName, dftValue);
    }

    @Override
    public long getLong(String keyName, long dftValue) {
        return Settings.System.getLong(context.getContentResolver(), keyName, dftValue);
    }

    @Override
    public Uri getUri(String keyName, Uri dftValue) {
        // Builds the per-key content URI from the key name alone, without reading the store.
        // dftValue is not used.
        return Settings.System.getUriFor(keyName);
    }

    @Override
    public boolean putString(String keyName, String value) {
        // The boolean is the platform's result. Callers in this document ignore it.
        return Settings.System.putString(context.getContentResolver(), keyName, value);
    }

    @Override
    public boolean putFloat(String keyName, float value) {
        return Settings.System.putFloat(context.getContentResolver(), keyName, value);
    }

    @Override
    public boolean putInt(String keyName, int value) {
        return Settings.System.putInt(context.getContentResolver(), keyName, value);
    }

    @Override
    public boolean putLong(String keyName, long value) {
        return Settings.System.putLong(context.getContentResolver(), keyName, value);
    }

}
