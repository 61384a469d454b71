/*
 * Turns a service id into a list of base server addresses. getAddresses first asks the PsService
 * for the list, passing a region built from the account's registration location when a user is
 * logged in. It falls back to the built-in addressMap whenever the context is not ready, the
 * remote lookup fails or it returns nothing usable. The named getters simply call getAddresses
 * with fixed ids.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ServerAddresses {
	/**
	 * mapping from sid to address
	 */
	private static final Map<String, String[]> addressMap;
	
	static {
		addressMap = new HashMap<String, String[]>();
		addressMap.put("rpim001", new String[]{"http://203.0.113.10/pimapi/", "http://cloud.example/pimapi/"});
		addressMap.put("rpms001", new String[]{"http://203.0.113.10/smsapi/", "http://cloud.example/smsapi/"});
		addressMap.put("rmms001", new String[]{"http://203.0.113.10/mmsapi/", "http://cloud.example/mmsapi/"});
		addressMap.put("rpms001", new String[]{"http://203.0.113.10/smsapi/", "http://cloud.example/smsapi/"});
		addressMap.put("rpca001", new String[]{"http://203.0.113.10/appapi/", "http://cloud.example/appapi/"});
		addressMap.put("rpcp001", new String[]{"http://203.0.113.10/photoapi/", "http://cloud.example/photoapi/"});
		addressMap.put("rpdo001", new String[]{"http://203.0.113.10/docapi/", "http://cloud.example/docapi/"});
		addressMap.put("rpat001", new String[]{"http://203.0.113.10/active/", "http://cloud.example/active/"});
		addressMap.put("rpng001", new String[]{"http://203.0.113.10/netdisk/", "http://cloud.example/netdisk/"});
		addressMap.put("rpcf001", new String[]{"http://203.0.113.10/fileapi/", "http://pimapi.service.example/fileapi/"});
		addressMap.put("rpcd002", new String[]{"http://203.0.113.10/calapi/", "http://pimapi.service.example/calapi/"});
		addressMap.put("rpco001", new String[]{"http://203.0.113.10/appconfig/", "http://cloud.example/appconfig/"});
		addressMap.put("rdisk001", new String[]{"http://203.0.113.21", "http://203.0.113.22", "http://203.0.113.23", "http://cos.storage.example"});
		addressMap.put("rdisk002", new String[]{"https://203.0.113.21", "https://203.0.113.22", "https://203.0.113.23", "https://air.storage.example"});
		addressMap.put("rdisk003", new String[]{"http://203.0.113.30", "http://iocos.storage.example"});
		addressMap.put("rpbs001", new String[]{"http://pbs.service.example/"});
		addressMap.put("rfus001", new String[]{"http://fus.service.example/"});
		addressMap.put("rpay001", new String[]{"https://pay.service.example/"});
		addressMap.put("rpsb001",new String[]{"http://psb.service.example/"});
		addressMap.put("russ001",new String[]{"https://uss.service.example/"});
		addressMap.put("rwthr01",new String[]{"http://wth.service.example/"});
		
		
		addressMap.put("rapp001", new String[]{"http://ams.service.example/"});
	}


	public static String[] getAddresses(String sid) {
		// start is taken before the context check, so every cost logged below is the time since
		// this call began, while getAddrStart times only the server lookup.
		long start=System.currentTimeMillis();
		Context context=ContextUtil.getContext();
		// Without a context no remote lookup is tried, so the result comes only from addressMap.
		if (context == null) {
			return lookupAddresses(sid); //if context not prepared, just use addresses in map
		}
		String registLocation=null;
		try {
			// Only a logged-in user gets a service ticket from which the registration location is
			// read; any failure here is logged and leaves registLocation null.
			if(LsfWrapper.isLoggedIn()) {
				LogUtil2.logTagged("LDSUtil","LcpConfigHub.init().getLenovoPsService().isOnline, cost:"+(System.currentTimeMillis()-start));
				String st = LsfWrapper.getServiceTicket("contact.cloud.lps.lenovo.com");
				LogUtil2.logTagged("LDSUtil","LcpConfigHub.init().getLenovoPsService().getST, cost:"+(System.currentTimeMillis()-start));
				registLocation = LsfWrapper.getRegistLocation(st, "contact.cloud.lps.lenovo.com");
				LogUtil2.logTagged("LDSUtil","LcpConfigHub.init().getLenovoPsService().getRegistLogcation, cost:"+(System.currentTimeMillis()-start));
			}
		} catch (Exception e) {
			LogUtil2.logWarning(e);
		}
		String[] ret=null;
		try {
			long getAddrStart=System.currentTimeMillis();
			// A null or empty location means the lookup runs without a region.
			if(TextUtils.isEmpty(registLocation)){
				ret = LcpCore.getInstance().getPsService().getServerAddresses(sid);
				LogUtil2.logTagged("LDSUtil","LcpConfigHub.init().getLenovoPsService().getServerAddresses, no registLocation, cost:"+(System.currentTimeMillis()-getAddrStart));
			}else{
				// The location becomes the country of a locale with no language; for example "cn"
				// gives Locale("", "CN").
				ret = LcpCore.getInstance().getPsService().getServerAddresses(sid, new Locale("", registLocation.toUpperCase()));
				LogUtil2.logTagged("LDSUtil","LcpConfigHub.init().getLenovoPsService().getServerAddresses, has registLocation, cost:"+(System.currentTimeMillis()-getAddrStart));
			}
		} catch (Exception e) {
			LogUtil2.logWarning(e);
		}
		// A null or empty array, or one whose first entry is null, counts as no answer and is
		// replaced by the built-in list.
		if (ret == null || ret.length == 0 || ret[0] == null) {
			ret = lookupAddresses(sid);
		}else{
			// The total cost is logged only when the server's list is used.
			LogUtil2.logTagged("LDSUtil", "getServerAddresses,  cost:"+(System.currentTimeMillis()-start));
		}
		return ret;
	}

	/**
	 * Never returns null: an unknown id yields an empty array.
	 */
	private static String[] lookupAddresses(String sid) {
		// Aliases are applied only here, so the remote lookup in getAddresses receives the id
		// exactly as given.
		sid = resolveSid(sid); //resolve alias sid in map.
		String[] result = addressMap.get(sid);
		if (result == null) {
			result = new String[0];
		}
		return result;
	}

	private static String resolveSid(String sid) {
		// Maps each short alias to its full id, for example "pay" to "rpay001"; any other id,
		// including null, is returned unchanged.
		if ("rwebdsk".equals(sid))
			return "rpbs001";
		else if ("rfw0001".equals(sid))
			return "rfus001";
		else if ("pay".equals(sid))
			return "rpay001";
		else if ("psb".equals(sid))
			return "rpsb001";
		else if ("uss".equals(sid))
			return "russ001";
		else if ("wth".equals(sid))
			return "rwthr01";
		return sid;
	}


	public static String[] getPimAddresses() {
		return getAddresses("rpim001");
	}
	public static String[] getSmsAddresses() {
		return getAddresses("rpms001");
	}

	/**
	 * Asks for the same id as getSmsAddresses, so both return the same list.
	 */
	public static String[] getSmsAddressesAlt() {
		return getAddresses("rpms001");
	}

	//彩信
	public static String[] getMmsAddresses() {
		return getAddresses("rmms001");
	}
	//配置服务
	public static String[] getConfigAddresses() {
		return getAddresses("rpco001");
	}
	//应用管家
	public static String[] getAppAddresses() {
		return getAddresses("rpca001");
	}
	public static String[] getNetdiskAddresses() {
		return getAddresses("rpng001");
	}
	//网盘
	public static String[] getDisk1Addresses() {
		return getAddresses("rdisk001");
	}
	//网盘
	public static String[] getDisk2Addresses() {
		return getAddresses("rdisk002");
	}
	//网盘
	public static String[] getDisk3Addresses() {
		return getAddresses("rdisk003");
	}
	//相册服务
	public static String[] getPhotoAddresses() {
		return getAddresses("rpcp001");
	}
	//文档服务
	public static String[] getDocAddresses() {
		return getAddresses("rpdo001");
	}
	public static String[] getActiveAddresses() {
		return getAddresses("rpat001");
	}
	//日程
	public static String[] getCalendarAddresses() {
		return getAddresses("rpcd002");
	}

}
