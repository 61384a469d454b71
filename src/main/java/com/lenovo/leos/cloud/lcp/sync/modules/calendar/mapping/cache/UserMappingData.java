/*
 * Serializable holder for one user's two lookup maps, both keyed by cid and written whole to the
 * cache file by CalendarMappingCache.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserMappingData implements Serializable{
	public String user=null;
	public Map<Long,Long> cidLookup = null;
	public Map<Long,Long> sidLookup = null;
	
	public UserMappingData(String aUser){
		// A null or empty user is stored as "default", so the record never has a null user.
		if(TextUtils.isEmpty(aUser)){
			user="default";
		}else{
			user=aUser;
		}
		cidLookup = new HashMap<Long,Long>();
		sidLookup = new HashMap<Long,Long> ();
	}
}
