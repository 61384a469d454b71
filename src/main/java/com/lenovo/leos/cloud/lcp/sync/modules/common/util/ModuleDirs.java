/*
 * Builds a module's folder path under the app files directory, with a trailing separator; the
 * folder is not created.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import java.io.File;

public class ModuleDirs {

	public static String getModuleDir(String module) {
		return ContextUtil.getContext().getFilesDir().getAbsolutePath()
				+ File.separator + module + File.separator;
	}
}
