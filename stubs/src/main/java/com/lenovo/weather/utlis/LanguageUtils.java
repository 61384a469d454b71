/* Stand-in for the maker's weather SDK (com.lenovo.weather): whether the UI language reads right to left. */
package com.lenovo.weather.utlis;

import android.content.Context;
import android.view.View;

public class LanguageUtils {
	public static boolean isRightReadLanguage(Context context) {
		return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
}
