/*
 * Every install strategy meets this contract: install returns an integer code, which the proxy
 * treats as success only when it is 1, and uninstall returns a boolean.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import java.io.IOException;

public interface AppInstaller{
	
	public int install(String filepath,String packageName,String versionCode);

	public boolean uninstall(String packageName) throws IOException;
	
}
