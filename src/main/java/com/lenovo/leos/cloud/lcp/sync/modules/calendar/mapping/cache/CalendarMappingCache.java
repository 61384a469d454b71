/*
 * Keeps one user's cid-keyed lookup tables in memory, backed by a serialized file in app-private
 * storage. Every getter and setter first calls switchUser, which loads the file on first use and
 * swaps in fresh empty data when the stored user differs. Changes live only in memory until
 * saveCache writes them back. deleteCache removes the file and drops the in-memory copy, so the
 * next call reloads or starts empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class CalendarMappingCache {
	private static final String MAPPING_FILE_NAME = "calendarDatabase.obj";    
	/**
	 * Holds a single user's data at a time; it is null before first use and again after
	 * deleteCache.
	 */
	private static UserMappingData cache=null;
	
	private CalendarMappingCache(){
		
	}

	/**
	 * Reads cidLookup, while putSidMapping only writes sidLookup.
	 */
	public static Long getCidMapping(String pUserId,Long cid){
		switchUser(pUserId);
		return cache.cidLookup.get(cid);
	}
	
	public static void putSidMapping(String pUserId,Long cid,Long sid){
		switchUser(pUserId);
		cache.sidLookup.put(cid, sid);
	}
	
	public static Long getSidMapping(String pUserId,Long cid){
		switchUser(pUserId);
		return cache.sidLookup.get(cid);
	}
	
	public static void removeSidMapping(String pUserId,Long cid){
		switchUser(pUserId);
		cache.sidLookup.remove(cid);
	}
	
	/**
	 * The user match ignores case: with data for "U1" loaded, a call with "u1" keeps it, but a
	 * call with "u2" replaces it with empty data, and any unsaved entries for "U1" are lost.
	 */
	private static void switchUser(String pUserId){
		synchronized(CalendarMappingCache.class){
			if(cache==null){
				loadCache(pUserId);
			}
			if(cache==null||cache.user==null||!cache.user.equalsIgnoreCase(pUserId)){
				cache=new UserMappingData(pUserId);
			}
		}
	}
	
	/**
	 * 载入缓存，若不存在，新建
	 */
	private static void loadCache(final String userNumber) {
        final Context context = ContextUtil.getContext();
        FileInputStream fis = null;
        ObjectInputStream ois=null;
        try {
            fis = context.openFileInput(MAPPING_FILE_NAME);
            ois=new ObjectInputStream(fis);
            cache=(UserMappingData)ois.readObject();            
        } catch (Exception ex) {        	
        	// A missing file, an unreadable stream or an object of the wrong class all fall back
        	// to empty data for this user.
        	cache=new UserMappingData(userNumber);
        } finally {
            IoUtil.closeQuietly(fis);
            IoUtil.closeQuietly(ois);
        }
       
    }
	
	/**
	 * 保存缓存
	 * @throws Exception
	 */
	public static void saveCache()throws Exception{
		// Nothing has been loaded, or it was deleted, so there is nothing to write.
		if(cache==null){
			return;
		}
		final Context context = ContextUtil.getContext();
		FileOutputStream fos=null;
		ObjectOutputStream oos=null;
		try{
			fos=context.openFileOutput(MAPPING_FILE_NAME, Context.MODE_PRIVATE);
			oos=new ObjectOutputStream(fos);
			oos.writeObject(cache);
		}finally{
			IoUtil.closeQuietly(oos);
			IoUtil.closeQuietly(fos);
		}
	}
	
	/**
	 * 删除缓存
	 * @throws Exception
	 */
	public static void deleteCache()throws Exception {        
		synchronized(CalendarMappingCache.class){
			try{
	        final Context context = ContextUtil.getContext();
	        context.deleteFile(MAPPING_FILE_NAME);
			}finally{
				// Dropping the copy in finally forces the next access to reload from the file, or
				// to start empty, even when deletion throws.
				cache=null;
			}
		}
	}
}
