/*
 * Static logging helpers that write to logcat and also append timestamped entries to a trace file
 * in a log directory on external storage. Errors, warnings and info always go to the file, and
 * debug messages go there only when debugEnabled is true. Each entry opens the file through
 * openLogWriter, writes a level-and-time line followed by the message or stack trace, then closes
 * it. uploadLog zips that directory and posts it with device, version and user details to a
 * feedback endpoint, and deletes the zip when the server answers with result 200. DeviceInfo
 * gathers the details that go into the upload URL.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.ZipUtil;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public final  class LogUtil2 {
	
	/**
	 * Only decides whether logDebug also writes to the trace file; the logcat output happens
	 * regardless.
	 */
	private static boolean debugEnabled=false;
	
	public static boolean isDebugEnabled() {
	    return debugEnabled;
	}
	
	public static void logError(Throwable error) {
		if(error!=null){
			Log.e("LogUtil", "ERROR", error);
			writeThrowableToFile("ERROR", error);
		}
	}
	
	public static void logError(String error){
	    Log.e("LogUtil", error);
      writeToFile("ERROR", error);  
	}
	
	public static void logWarning(Throwable error){
		if(error!=null){
			Log.w("LogUtil", error);
			writeThrowableToFile("WARN", error);
		}
	}
	
	public static void logWarning(String warn){	
	  Log.w("LogUtil", warn);
	  writeToFile("WARN", warn);
	}
	
	public static void logInfo(String info){
		Log.i("LogUtil", info);
		writeToFile("INFO", info);
	}
	
	/**
	 * The tag goes only to logcat; the file entry holds the message without it.
	 */
	public static void logInfoWithTag(String tag,String info){
	  Log.i(tag, info);
	  writeToFile("INFO", info);
	}
	
	public static void logDebug(String tag,String debug){
		Log.d(tag, debug);
		if(debugEnabled){
			writeToFile("DEBUG", tag +"|"+debug);
		}
	}
	
	/**
	 * logMessage and logTagged write to logcat only, and skip null input instead of passing it on.
	 */
	public static void logMessage(String debug){
		if(debug != null)
			Log.i("LogUtil", debug);
	}
	
	public static void logTagged(String tag,String debug){
		if(debug != null && tag != null)
			Log.i(tag, debug);
	}
	
	/**
	 * Each value is encoded with Uri.encode, so spaces, ampersands and the pipes from
	 * describeDevice stay inside their query parameter. The full URL, including user and content,
	 * is also logged at info level.
	 */
	public static String buildUploadUrl(String clientVer, String device, String user,String content) {		
		StringBuilder u = new StringBuilder();
		u.append("https://api.example/");
		u.append("bm/feedback/logreport/");
		u.append("SyncClient/");
		u.append("submit.action?version=");
		u.append(Uri.encode(clientVer));
		u.append("&device=");
		u.append(Uri.encode(device));
		u.append("&user=");
		u.append(Uri.encode(user));
		u.append("&content=");
		u.append(Uri.encode(content));
		
		Log.i("LogUtil",
				"upload url=" + u.toString());
		return u.toString();
	}
	
  /**
   * Zips the log directory to the fixed path from getLogZipPath and returns a File for that path;
   * any exception from ZipUtil propagates to the caller.
   */
  public static File createLogZip() throws Exception {
    new ZipUtil().zipDir(getLogDir().getAbsolutePath(), getLogZipPath());
    return new File(getLogZipPath());
  }
  
  private static String getLogZipPath() {
    String rootPath = Environment.getExternalStorageDirectory()
        .getAbsolutePath();
    return rootPath + "/data/log.zip";
  }
  
  public static class DeviceInfo {
	  /**
	   * Produces a string of the form device:MODEL|osVerCode:SDK_INT|osVerName:INCREMENTAL, which
	   * doUpload sends as the device parameter.
	   */
	  public static String describeDevice() {
		  StringBuilder s = new StringBuilder();
		  s.append("device:").append(Build.MODEL).append("|");
		  s.append("osVerCode:").append(Build.VERSION.SDK_INT).append("|");
		  s.append("osVerName:").append(Build.VERSION.INCREMENTAL);
		  return s.toString();
	  }

	  /**
	   * Falls back to 0.1.0 when the package has no version name, and returns an empty string if
	   * the lookup throws.
	   */
	  public static String getVersionName() {
		  String versionName = "";
		  try {

			  PackageManager manager = ContextUtil.getContext().getPackageManager();
			  PackageInfo info = manager.getPackageInfo(ContextUtil.getContext().getPackageName(),
					  0);
			  versionName = info.versionName;
			  if (versionName == null || versionName.length() <= 0) {
				  versionName = "0.1.0";
			  }

		  } catch (Exception e) {
			  e.printStackTrace();
		  }

		  return versionName;
	  }
	  
	  public static String getPackageName2() {
      return ContextUtil.getContext().getPackageName();
    }

	  /**
	   * Returns the LsfWrapper username, or an empty string if that call throws; doUpload sends it
	   * as the user parameter.
	   */
	  private static String getSafeDeviceId() {
		  String deviceID = "";
		  try {
			  deviceID = LsfWrapper.getUsername();
		  } catch (Exception e) {
		  }

		  return deviceID;
	  }

  }

	/**
	 * The tag becomes the content query parameter, and bUploadLog decides whether the zipped logs
	 * are attached.
	 */
	public static boolean uploadLog(String tag,boolean bUploadLog){
		return doUpload("userlog",tag,bUploadLog);
	}
	
	private static boolean doUpload(String level, String tag,boolean bUploadLog) {
		String clientVer = DeviceInfo.getVersionName();
		String device = DeviceInfo.describeDevice();
		String user =DeviceInfo.getSafeDeviceId();
		MultipartEntity postEntity = null;
		File zipFile = null;
		try {
		// Without bUploadLog the entity stays null and only the URL parameters are posted. With
		// it, the zip is attached as a multipart part named after level.
		if (bUploadLog) {
			Charset charset = Charset.forName("UTF-8");
			postEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
			zipFile = createLogZip();
			FileBody fbody = new FileBody(zipFile, zipFile.getName(),
					"application/octet-stream", "UTF-8");
			postEntity.addPart(level, fbody);
		}
			UriRoller uriGetter = new UriRoller.RollingUriRoller(buildUploadUrl(clientVer, device, user,tag));

			HttpRequestMachine m = new HttpRequestMachine();
			String resp = m.postEntityText(uriGetter, postEntity);
			Log.i("LogUtil", "upload"+resp);
			// The response must be JSON with a string result. A missing field or a non-JSON body
			// throws, lands in the catch and yields false.
			JSONObject office = new JSONObject(resp);
			String result = office.getString("result");
			if (result != null && result.equals("200")) {

				// The zip is deleted only after a successful upload, so a failed attempt leaves it
				// on storage.
				if (zipFile != null && zipFile.exists()) {
					zipFile.delete();
				}

				return true;
			}

			return false;

		} catch (Exception e) {
			// Any failure, including zipping and network errors, goes through logError, which also
			// appends it to the trace file; the method then returns false.
			logError("LogUtil upload error" + "\n" + e.getMessage());
		}

		return false;
	}
	
	/**
	 * Null or empty messages are skipped. An entry is a line holding the level and a yyyy-MM-dd
	 * HH:mm:ss time in the default locale, then the message and a newline. If no writer can be
	 * opened, the entry is dropped silently.
	 */
	private static void writeToFile(String level,String string){
		if (TextUtils.isEmpty(string))
			return;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		PrintWriter pw = null;
		try {
			pw = openLogWriter();
			if (pw == null) {
				return;
			}			
			pw.write(level+" " +sdf.format(new Date()));
			pw.write("\n");
			pw.write(string);
			pw.write("\n");
			pw.flush();			
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			IoUtil.closeQuietly(pw);
		}		
	}
	
	/**
	 * Uses the same entry layout as writeToFile, with the throwable's full stack trace in place of
	 * the message.
	 */
	private static void writeThrowableToFile(String level,Throwable err){
		if (err == null)
			return;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		PrintWriter pw = null;
		try {
			pw = openLogWriter();
			if (pw == null) {
				return;
			}
			pw.write(level+" "+sdf.format(new Date()));
			pw.write("\n");
			err.printStackTrace(pw);
			pw.write("\n");
			pw.flush();
		} catch (Exception fileerr) {
			fileerr.printStackTrace();
		} finally {
			IoUtil.closeQuietly(pw);
		}		
	}

	 /**
	  * Returns null when the log directory neither exists nor can be created, and callers treat
	  * that as nothing to write. The UTF-8 writer has no autoflush, so callers flush before
	  * closing it.
	  */
	 private static PrintWriter openLogWriter() throws FileNotFoundException, UnsupportedEncodingException {
		  File dir = getLogDir();
		  PrintWriter pw = null;
		  if (dir != null && (dir.exists() || dir.mkdirs())) {
		    File traceFile = new File(dir.getAbsolutePath()
		        + File.separator + TRACE_FILE_NAME);
		    FileOutputStream fout;
		    // start the trace file over once it grows beyond 10 MB
		    if (traceFile.exists() && traceFile.length() > 10 * 1024 * 1024) {
		      // Opening without append truncates the file once it passes 10485760 bytes, so every
		      // earlier entry is discarded at that point.
		      fout = new FileOutputStream(traceFile, false);
		    } else {
		      fout = new FileOutputStream(traceFile, true);
		    }
		    pw = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"), false);
		  }

		  return pw;
		}
	  
	  /**
	   * Points at data/log under the external storage root. The directory is not created here;
	   * openLogWriter does that.
	   */
	  private static File getLogDir() {
      String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
      File dir = new File(rootPath + "/data/log/");
	    return dir;	    
	  }

	  private static String TRACE_FILE_NAME = "lcp.sdk.trace.txt";
	}
