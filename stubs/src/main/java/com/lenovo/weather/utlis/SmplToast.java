/* Stand-in for the maker's weather SDK (com.lenovo.weather): a short toast. */
package com.lenovo.weather.utlis;

import android.content.Context;
import android.widget.Toast;

public class SmplToast {
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
