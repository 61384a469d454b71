/*
 * Manages the daily homepage header images cached on external storage. getHomepageData uses
 * today's file and a once-per-day marker to decide whether a fetch is needed. refreshHomepageImage
 * names a file from the server's date key and skips it when the cached copy's MD5 matches.
 * Otherwise it downloads the image on a background thread through downloadPicture. setDownloadDate
 * and hasDownloadedToday share a private preferences entry holding the day of the last attempt,
 * and deleteServerImages clears old server images before a new round.
 */
package com.lenovo.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomepageImageHandler {
	
	public static class HomepageData {
		 String headimagePath;
		 boolean needStart;
	}

	/**
	 * Resolved once when the class loads. Every path below is built under one fixed subfolder of
	 * it.
	 */
	public static final String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * needStart is false when today's image exists, and its path is returned. It is also false
	 * when a fetch was already tried today, and the path stays null. Otherwise needStart is true
	 * with a null path. Only a file named with today's yyyy-MM-dd key is found, so a server entry
	 * shows only if its dateKey matches that format and day.
	 */
	public static HomepageData getHomepageData(Context context, String serverdatektr) {
		HomepageData homepageData = new HomepageData();
		homepageData.headimagePath = null;
		homepageData.needStart = true;

		String pathFileSearch = sdCardPath + "/LenovoCalendar/Homepage";
		long t = System.currentTimeMillis();
		Date date = new Date(t);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String datekey = formatter.format(date);
		String serverfilename = "lenovohomepage_server_" + datekey + ".png";
		
		String fn = pathFileSearch + "/" + serverfilename;
		File f = new File(fn);

		if (f.exists()) {
			Log.i("HomepageImageHandler", fn + "exists, just show it ~");
			homepageData.headimagePath = fn;
			homepageData.needStart = false;
		}else{
			if (hasDownloadedToday(context)) //file missing and a download was already tried today
			{
				Log.i("HomepageImageHandler", fn + "not exists,and today has tried,so show nothing~");
				homepageData.needStart = false; 
			}
		}
		return homepageData;
	}

	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns without downloading in three cases: storage is unmounted, the date key would place
	 * the file outside the cache folder, or an existing file's MD5 equals md5 ignoring case. An
	 * empty dateKey uses a fixed undated name.
	 */
	public static void refreshHomepageImage(final Context context, final String url, String md5, String dateKey,final String dpi) {
		if (!isStorageMounted()) {
			Log.d("HomepageImageHandler", "external Storage not Writable, just return");
			return;
		}
		String cachedFilePathname = sdCardPath + "/LenovoCalendar/Homepage";
		String fn;
		boolean needToDownload = true;
		if(TextUtils.isEmpty(dateKey)){
			fn = cachedFilePathname + "/lenovohomepage_server.png";
		} else {
			fn = cachedFilePathname + "/lenovohomepage_server_" + dateKey + ".png";
		}
		File folder = new File(cachedFilePathname);
		if (!folder.exists()) { 
			folder.mkdirs();
		}

		File file = new File(fn);
		if (!isInsideFolder(folder, file)) {
			Log.d("HomepageImageHandler", "invalid image name " + dateKey + ", just return");
			return;
		}
		try {
			// Creates an empty placeholder when the file is absent; a failed download later
			// deletes it because it is still zero length. An IOException here leaves
			// needToDownload true.
			boolean fileCreated = file.createNewFile();
			if (!fileCreated && file.exists()) {
				String oldMd5 = computeMd5(file);
				if (oldMd5 != null && oldMd5.equalsIgnoreCase(md5)) {
					needToDownload = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 

		final String saveName =fn;
		if (needToDownload) {
			// The download runs on its own thread, so this method returns before the file is
			// written.
			Thread th = new Thread() {
				@Override
				public void run() { 
					downloadPicture(context, url,saveName,dpi);
				}
			};
			th.start();
		}
	}
	
	/**
	 * Deletes every regular file directly in the cache folder whose absolute path contains
	 * _server. Subfolders are not visited.
	 */
	public static void deleteServerImages(){
         ArrayList<File> imagefiles = new ArrayList<File>();
         String pathFileSearch = sdCardPath + "/LenovoCalendar/Homepage";
		 collectFiles(imagefiles, pathFileSearch);  
		 int validPicNum =imagefiles.size();
		 if(validPicNum >= 1 ){
		 for (int i = 0; i < validPicNum ; i++) {			
			 String eachpath =imagefiles.get(i).getAbsolutePath();
		     Pattern patternServer = Pattern.compile("_server");
	         Matcher matcherServer = patternServer.matcher(eachpath); 
	         if(matcherServer.find()){
	         imagefiles.get(i).delete();//delete  _server*.png
	         Log.i("HomepageImageHandler", eachpath + "deleted!");
	         }
		 }
	}
    }

	/**
	 * Saves only an HTTP 200 body, buffered fully in memory first. The connect timeout is five
	 * seconds.
	 */
	public static void downloadPicture(final Context context, final String urlpath, String picturename,final String dpi) {
		URL url;
		try {
			Log.d("HomepageImageHandler", "start to download " + picturename  + " from url:" + urlpath);
			url = new URL(urlpath);
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			Log.v("HomepageImageHandler", "savePicture httpcode=" + code);
			if (code == 200) {
				InputStream inputstream = conn.getInputStream();
				try {	    	    		     
					byte[] data = readStreamBytes(inputstream); 
					FileOutputStream fs = new FileOutputStream(picturename);
					fs.write(data);
					fs.close();

				} catch (Exception e) {
					Log.v("HomepageImageHandler", e.toString());
				}
				inputstream.close();

				Log.d("HomepageImageHandler", "download completed");
			}
		} catch (MalformedURLException e) { 
			e.printStackTrace();
		} catch (IOException e) { 
			e.printStackTrace();
		}
		// Runs after both success and failure, so neither an empty placeholder from
		// refreshHomepageImage nor an empty body stays behind as a cached image.
		File saved = new File(picturename);
		if (saved.exists() && saved.length() == 0) {
			saved.delete();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes the given stream before
	 * returning.
	 */
	public static byte[] readStreamBytes(InputStream inStream) throws Exception {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outstream.write(buffer, 0, len);
		}
		outstream.close();
		inStream.close();

		return outstream.toByteArray();
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling such as Homepage2 from passing the prefix
			// test. Canonical paths resolve .., so a key like ../x is rejected.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private static void collectFiles(ArrayList<File> fileList, String pathname) {
		final File[] files = new File(pathname).listFiles();

		if (files != null) {
			final int length = files.length;
			for (int i = 0; i < length; i++) {
				final File file = files[i];
				if (file.isFile()) {
					fileList.add(file);
				}
			}
		}
	} 

	/**
	 * Returns the digest as lowercase hex. It returns null for a non-file or any read error, which
	 * makes the caller download again.
	 */
	public static String computeMd5(File file) { 
		if (!file.isFile()) {
			return null;
		}

		MessageDigest digest = null;
		FileInputStream inStream;
		byte[] buffer = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			inStream = new FileInputStream(file);
			while ((len = inStream.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			inStream.close();
		} catch (Exception e) {
			Log.v("HomepageImageHandler", e.toString());
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return bigInt.toString(16);
	}

	/**
	 * Stores today's date as yyyy/MM/dd in a private preference. hasDownloadedToday compares
	 * against the same format, so both must change together.
	 */
	public static void setDownloadDate(Context context) {
		SharedPreferences appPrefs = context.getSharedPreferences(
				"leovo_service_headimage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();

		long t = System.currentTimeMillis();
		Date date = new Date(t);
		date.setTime(t);
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd");
		String currentDate = simpleDate.format(date);
		Log.v("HomepageImageHandler", "setDownloadHeadImage time = "
				+ currentDate);

		editor.putString("download_headimage", currentDate);
		editor.commit();

	}

	/**
	 * True only when the stored day string equals today's. With nothing stored it is false.
	 */
	public static boolean hasDownloadedToday(Context context) {
		boolean result = false;
		SharedPreferences appPrefs = context.getSharedPreferences(
				"leovo_service_headimage", Context.MODE_PRIVATE);

		long t = System.currentTimeMillis();
		Date date = new Date(t);
		date.setTime(t);
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd");
		String currentDate = simpleDate.format(date);

		String saveDate = appPrefs.getString("download_headimage", null);
		if (saveDate == null) {
			result = false;
		} else {
			if (currentDate != null && currentDate.equalsIgnoreCase(saveDate)) {
				result = true;
			}
		}
		Log.v("HomepageImageHandler", "getTodayHasDownloadImage saveDate = "
				+ saveDate + ",currentDate = " + currentDate);
		return result;

	}
}
