/*
 * Lazily creates one shared instance whose path is the legacy download directory followed by
 * "/Document/", and getInstance synchronizes creation so concurrent first calls still build a
 * single instance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util;

import com.lenovo.leos.cloud.lcp.util.ExternalStorage;

public final class DocPathManager {
	private String path;
	private static DocPathManager instance;
	private DocPathManager(){
		if(path == null){
			StringBuilder sb = new StringBuilder();
			sb.append(ExternalStorage.getLegacyDownloadDirectory());
			sb.append("/");
			sb.append("Document");
			sb.append("/");
			path = sb.toString();
		}
	}
	public String getPath(){
		return path;
	}
	
	public static DocPathManager getInstance(){
		synchronized (DocPathManager.class) {
			if(instance == null){
				instance = new DocPathManager();
			}
		}
		return instance;
	}
}
