/* Stand-in for the maker's weather SDK (com.lenovo.weather): dp to pixels. */
package com.lenovo.weather.utlis;

import android.content.Context;

public class DensityUtil {
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
