package com.lenovo.RPSFeedback.sdk.model.local;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device a message comes from; the server keys a user's messages on deviceId.
 */
public class HardEnvironment {
	String deviceId;
	String model;
	String manufacturer;

	public HardEnvironment(Context context) {
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		model = Build.MODEL;
		manufacturer = Build.MANUFACTURER;
	}
}
