/*
 * Holds one plugin entry from the server; PluginActivity parses the response's data array into
 * these and copies each field into a list row.
 */
package com.lenovo.android.calendar.extensions;

import com.lenovo.webservice.BaseResponse;

public class PluginData extends BaseResponse {
	
	/**
	 * The plugin name
	 */
	public String pluginName;
	
	/**
	 * The plugin version code
	 */
	public String versionCode;
	
	/**
	 * The plugin icon URL
	 */
	public String icon;
	
	/**
	 * The plugin package name
	 */
	public String packageName;
	
	/**
	 * Plugin downloadUrl
	 */
	public String downloadUrl;
	
}
