/*
 * Lists the system settings that are backed up and restored, pairing each settings key name with a
 * type code. SettingsSync walks values() in declaration order for both backup and restore, and the
 * type code selects how each value is read, written and stored in the JSON.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.keys;

/**
 * Each key string is also the property name used in the backup JSON.
 */
public enum SettingKey {
	
	wifiOn("wifi_on", 1),		//是否开启wifi
	bluetoothOn("bluetooth_on", 1), 	//是否开启蓝牙
	bluetoothDiscoverability("bluetooth_discoverability", 1), 	//是否开启蓝牙被发现
	/**
	 * Type 1, so the timeout is read and written as an int.
	 */
	bluetoothDiscoverabilityTimeout("bluetooth_discoverability_timeout", 1), 
	
	/**
	 * Type 5: on the device the setting holds a media content URI. In the backup it is stored as a
	 * file path, and the file itself goes into the zip.
	 */
	ringtone("ringtone", 5), 	//系统来电铃声
	ringtone2("ringtone_2", 5), 
	smsNotifiSound("sms_notifi_sound", 5), 	//通知铃声

	volumeMusic("volume_music", 1), 	//音量
	volumeRing("volume_ring", 1), 
	volumeSystem("volume_system", 1), 
	volumeVoice("volume_voice", 1),
	volumeNotification("volume_notification", 1),
	volumeBluetoothSco("volume_bluetooth_sco", 1),
	volumeAlarm("volume_alarm", 1),

	accelerometerRotation("accelerometer_rotation", 1), 	//横竖屏切换
	screenBrightness("screen_brightness", 1),
	/**
	 * Type 2, so the value is copied through as a string without parsing.
	 */
	mtkAudioprofileActive("mtk_audioprofile_active", 2), 	//当前的情景模式

	vibrateWhenRinging("vibrate_when_ringing", 1), 	//振动
	
	smartRoll("smart_roll", 1), 	//智能翻转
	wideTouch("wide_touch", 1), 	//防误触
	swingLockEnabled("swing_lock_enabled", 1), 	//甩屏解锁
	smartCallAnswer("smart_call_answer", 1), 	//智能手势接听
	
	levoiceEnableHome("levoice_enable_home", 1), 	//语音唤醒
	levoiceEnablePower("levoice_enable_power", 1), 	
	
	sideKeyBacklight("side_key_backlight", 1);

	private String key;
	
	// 1 int, 2 string, 3 float, 4 long, 5 media file path
	private int type;
	
	private SettingKey(String key, int type) {
		this.key = key;
		this.type = type;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public int getType() {
		return this.type;
	}

}
