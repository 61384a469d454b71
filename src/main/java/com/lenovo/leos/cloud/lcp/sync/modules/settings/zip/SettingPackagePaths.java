/*
 * Creates the zip file that a backup package is written to, in a fixed folder under the legacy
 * download directory. The parent directories and an empty file are created first, and the path is
 * returned for ZipWriter to open.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.zip;

import com.lenovo.leos.cloud.lcp.util.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public final class SettingPackagePaths {

	public static String createPackageFilePath() throws IOException {
		Random random = new Random();
		// nextInt() can be negative, giving names such as "-1234.zip". If that name already
		// exists, the existing file is reused.
		String packageFilePath = ExternalStorage.getLegacyDownloadDirectory() + "/data/com.lenovo.leos.cloud.sync/settingPackage" + File.separator + random.nextInt() + ".zip";
		File zipFile = new File(packageFilePath);
		File parentFile = zipFile.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		if (!zipFile.exists()) {
			zipFile.createNewFile();
		}
		return packageFilePath;
	}
}
