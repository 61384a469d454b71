/*
 * Registers two album preference keys with Prefs through addKey.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.util.Prefs;

/**
 * 相册配置项注册
 */
public class AlbumKeyRegistry {

	public static void registerKeys() {
		Prefs.addKey("photonormalalbumid");
		Prefs.addKey("photonormalalbumname");
	}
}
