package com.lenovo.android.calendar.widget;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lenovo.android.calendar.R;

/**
 * The widget themes; a theme's name is what the preferences store.
 */
public enum ThemeStyle {
	BLACK(R.style.WidgetTheme_Black),
	DARK(R.style.WidgetTheme_Dark);

	private final int themeId;

	ThemeStyle(int themeId) {
		this.themeId = themeId;
	}

	/** The style of the theme named by the preference key, or of defaultName when none is stored. */
	public static int getThemeId(Context context, String key, String defaultName) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultName);
		return valueOf(name).themeId;
	}
}
