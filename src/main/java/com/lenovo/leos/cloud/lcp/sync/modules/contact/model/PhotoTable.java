/*
 * Serializable per-user table holding two BiMaps from integer to string and a map from integer to
 * integer, all created empty in the constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/*
 *头像版本号与头像的绑定
 */
public class PhotoTable implements Serializable{
	public String userName = null;
	public BiMap<Integer, String> idToPath = null;
	public BiMap<Integer, String> pathToId = null;
	public Map<Integer, Integer> indexMap = null;

	/**
	 * A null or empty user name is logged and replaced with "default", so userName is never empty
	 * after construction. indexMap is a Hashtable, which rejects null keys and values.
	 */
	public PhotoTable(String currentUser) {
		if (TextUtils.isEmpty(currentUser)) {
			Log.e("Photo PrivateTable", "UserName is empty, set to default");
			userName = "default";
		} else {
			userName = currentUser;
		}
		idToPath = new BiMap<Integer, String>();
		pathToId = new BiMap<Integer, String>();
		indexMap = new Hashtable<Integer, Integer>();
	}

}
