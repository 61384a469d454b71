package com.lenovo.feedback.util;

import android.content.Context;
import android.widget.Toast;

import com.android.ex.chips.R;

public final class ToastUtil {
	public static void showNotNet(Context context) {
		Toast.makeText(context, R.string.fb_no_network, Toast.LENGTH_SHORT).show();
	}
}
