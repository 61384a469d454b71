/*
 * Keeps one in-memory holiday table per year, each mapping the "t" value of a JSON entry to its
 * "h" mark. Construction loads the bundled asset files for 2013 to 2015. loadHolidays then takes
 * last, this and next year in turn: it may download a JSON file to external storage, loads that
 * file over the asset data when it parses to a non-empty table, and finally copies bundled assets
 * to storage for any year still without a file. getHolidayMark answers lookups from the cache.
 */
package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.common.CmccCountdown;

/**
 * Process-wide cache of holiday marks per year, keyed by Julian day ("t") with mark ("h"). It
 * starts from bundled assets for 2013 to 2015, and files on external storage may replace those
 * years or add others.
 */
public class HolidayManager {
	/**
	 * Holds the application context supplied by getInstance, since this object lives for the whole
	 * process.
	 */
	private Context context;
    private static HolidayManager instance;
    // year -> (day -> mark)
    private SparseArray<SparseIntArray> holidayCache = null;

    private HolidayManager(Context context) {
    	this.context = context;
		holidayCache = new SparseArray<SparseIntArray>();
		loadDefaultHolidays(context, 2013);
		loadDefaultHolidays(context, 2014);
		loadDefaultHolidays(context, 2015);
    }
    
    /**
     * Runs storage and network I/O on the calling thread; files exported at the end are only read
     * on a later call.
     */
    public void loadHolidays() {
		// Decided once, so all three years share the same refresh choice.
		boolean forceReadNet = shouldRefreshHolidays();
		
    	int year = Calendar.getInstance().get(Calendar.YEAR);
		// Each year is downloaded before it is read, so a fresh file is used in the same pass.
		downloadHoliday(context, year-1, forceReadNet);
		loadHolidayFromSdcard(context, year-1);
		
		downloadHoliday(context, year, forceReadNet);
		loadHolidayFromSdcard(context, year);
		
		downloadHoliday(context, year+1, forceReadNet);
		loadHolidayFromSdcard(context, year+1);
		
		
		// Export runs after download and writes only when no file exists, so it never overwrites a
		// downloaded file.
		exportHolidayFile(context, year-1);
		exportHolidayFile(context, year);
		exportHolidayFile(context, year+1);
    }
    private boolean shouldRefreshHolidays(){
    	boolean forceReadNet = false;

		// -1 marks that no refresh time has been stored yet.
		long lastReadNetTime = PreferenceUtil.getLong(context, 
				"preferences_last_read_holiday_time", (long)-1);
		if(lastReadNetTime==(long)-1){
			// The timestamp is stored as soon as a refresh is chosen, before any download runs.
			PreferenceUtil.putLong(context, 
					"preferences_last_read_holiday_time", System.currentTimeMillis());
			forceReadNet = true;
		}else if(Math.abs(lastReadNetTime-System.currentTimeMillis())>=(60*60*24*1000)){
			PreferenceUtil.putLong(context, 
					"preferences_last_read_holiday_time", System.currentTimeMillis());
			forceReadNet = true;
		}else{
			forceReadNet = false;
		}
		
		return forceReadNet;
    }
    /**
     * Throws IOException when the asset is missing; the buffer is sized from available().
     */
    private byte[] readAssetBytes(Context context, String filename) throws IOException{
    	InputStream in = context.getAssets().open(filename);
		byte[] buf = new byte[in.available()];
		in.read(buf);
    	in.close();
    	return buf;
    }
    
    /**
     * Only a read-write mount counts as writable.
     */
    boolean isExternalWritable(){
		String state = Environment.getExternalStorageState();
		if (  Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
    }
    /**
     * A read-only mount is enough for reading.
     */
    boolean isExternalReadable(){
		String state = Environment.getExternalStorageState();
		if (  Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
    }
    public void exportHolidayFile(Context context, int year) {
    	if(!isExternalWritable()){
    		Log.d("HolidayUtil","external Storage not Writable, just return");
    		return;
    	}
    	
    	try {
    		File sdPath = Environment.getExternalStorageDirectory();
        	String fileDir = sdPath.getPath() + "/AcmePlanner/Holiday";
    		File d = new File(fileDir);
    		if(!d.exists()){
    			if(!d.mkdirs()){
    				Log.d("HolidayUtil","fail to mkdir, just return");
    				return;
    			}
    		}
    		// Storage files are named by the bare year with no extension, while assets use
    		// year.txt.
    		String filePath = fileDir + "/" + year;
    		File f = new File(filePath);
    		if(!f.exists()){
    			Log.d("HolidayUtil","file not exists, download it an save:" + filePath);
    			String filename = year+".txt";
    			byte[] holidayBytes = readAssetBytes(context, filename);
    			// A zero-length asset is not copied.
    			if(holidayBytes.length==0){
        			Log.d("HolidayUtil","read holiday from assert fail, just return");
        			return;
        		}
    			FileOutputStream fos=new FileOutputStream(filePath);
    			fos.write(holidayBytes);
    			fos.close();
    			Log.d("HolidayUtil",filePath + " saved success");
    		}else{
    			Log.d("HolidayUtil",filePath + " already exists, just return");
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private void downloadHoliday(Context context, int year, boolean shouldRefresh){
    	// Checks run in order: build type, background data, the in-app update setting, then
    	// storage; any failing check leaves existing files untouched.
    	if(CmccCountdown.isCmccVersion(context)){
    		Log.d("HolidayUtil","acme version, just return");
    		return;
    	}
    	if(!CmccCountdown.isBackgroundDataEnabled()){
    		Log.d("HolidayUtil","background data not enabled, just return");
    		return;
    	}
    	if(!PreferenceUtil.isUpdateEnabled(context)){
			Log.d("HolidayUtil","update data not enabled in settings, just return");
			return;
		}
    	if(!isExternalWritable()){
    		Log.d("HolidayUtil","external Storage not Writable, just return");
    		return;
    	}
    	
		try {
			
        	File sdPath = Environment.getExternalStorageDirectory();
        	String fileDir = sdPath.getPath() + "/AcmePlanner/Holiday";
    		File d = new File(fileDir);
    		if(!d.exists()){
    			if(!d.mkdirs()){
    				Log.d("HolidayUtil","fail to mkdir, just return");
    				return;
    			}
    		}
    		String filePath = fileDir + "/" + year;
    		File f = new File(filePath);
    		// An existing file is replaced only when a refresh is due.
    		if(!f.exists() || shouldRefresh){
    			Log.d("HolidayUtil","file not exists, download it an save:" + filePath);
    			// The host can be overridden through a system property; otherwise the default host
    			// is used.
    			String url = System.getProperty("com.lenovo.android.calendar.host", "http://calendar.example") + "/api/getHoliday?year=" + year;
    			String json = Downloader.download(url);
    			// A failed or empty download writes nothing, so any previous file stays.
    			if(TextUtils.isEmpty(json)){
    				Log.d("HolidayUtil","download fail, just return");
    				return;
    			}
    			
    			JSONObject jsonObj = new JSONObject(json);
    			
    			JSONArray jsonArray = jsonObj.getJSONArray("data");
    			if(jsonArray==null || jsonArray.length()==0){
    				// server does not have data for that year
    				Log.d("HolidayUtil","no data for year " + year + ", save empty file");
    				// An empty file later fails to parse in loadHolidayFromSdcard, which leaves
    				// that year's cached data unchanged.
    				json = "";
    			}
   			
    			FileOutputStream fos=new FileOutputStream(filePath);
    			fos.write(json.getBytes());
    			fos.close();
    			
    			Log.d("HolidayUtil",filePath + " saved success");
    		}else{
    			Log.d("HolidayUtil",filePath + " already exists, just return");
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    private void loadHolidayFromSdcard(Context context, int year){
    	if(!isExternalReadable()){
    		Log.d("HolidayUtil","external Storage not Readable, just return");
    		return;
    	}
    	SparseIntArray tmp = new SparseIntArray();
    	try {
			
    		File sdPath = Environment.getExternalStorageDirectory();
        	String fileDir = sdPath.getPath() + "/AcmePlanner/Holiday";
    		File d = new File(fileDir);
    		if(!d.exists()){
				Log.d("HolidayUtil",fileDir + " not exists, just return");
				return;
    		}
    		String filePath = fileDir + "/" + year;
    		File f = new File(filePath);
    		if(f.exists()){
    			Log.d("HolidayUtil","file exists, read it:" + filePath);
    			FileInputStream in = new FileInputStream(filePath);
    			// Reads the whole file at once into a buffer sized from available().
    			byte[] holidayBytes = new byte[in.available()];
    			in.read(holidayBytes);
    			String json =new String(holidayBytes,"utf-8");
    			JSONObject jsonObj = new JSONObject(json);
    			JSONArray jsonArray = jsonObj.getJSONArray("data");
    			// Entries missing "t" or "h" get 0 for that value from optInt.
    			for(int i=0; i<jsonArray.length(); i++){
    				JSONObject o = jsonArray.getJSONObject(i);
    				int doy = o.optInt("t");
    				int mark = o.optInt("h");
    				tmp.put(doy, mark);
    			}
    			in.close();
    		}else{
    			Log.d("HolidayUtil",filePath + " not exists, just return");
    			return;
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// Only a non-empty table replaces the cache, so a missing, empty or unparsable file keeps
    	// the asset data; entries read before a parse error still count.
    	if (tmp.size() != 0) {
			Log.d("HolidayUtil", "readFromSDcard done");
    		holidayCache.put(year, tmp);
    	}
    }
    /**
     * Unlike the storage loader, this always stores the table, empty if the asset is missing or
     * bad, so such a year returns 0 for every day.
     */
    private void loadDefaultHolidays(Context context, int year){
    	SparseIntArray tmp = new SparseIntArray();
		try {
			byte[] holidayBytes = readAssetBytes(context, year+".txt");
			
			String json =new String(holidayBytes,"utf-8");
			
			JSONObject jsonObj = new JSONObject(json);
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			
			for(int i=0; i<jsonArray.length(); i++){
				JSONObject o = jsonArray.getJSONObject(i);
				int doy = o.optInt("t");
				int mark = o.optInt("h");
				tmp.put(doy, mark);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("HolidayUtil","readDefaultHolidays done, year=" + year);
		holidayCache.put(year, tmp);
    }
    
    // Returns 0 when no holiday data is loaded for the year
    public int getHolidayMark(int year, int doy){
    	// A day missing from a loaded year also yields 0, SparseIntArray's default.
    	SparseIntArray holidayMap = holidayCache.get(year);
    	if(holidayMap==null){
    		Log.d("HolidayUtil","no holiday map for year:"+year);
    		return 0;
    	}
    	return holidayMap.get(doy);
    }
    
	/**
	 * Synchronized so concurrent first calls build a single instance, which keeps only the
	 * application context; the first call reads the bundled assets on the calling thread.
	 */
	public static synchronized HolidayManager getInstance(Context context) {
    	if (instance == null) {
    		instance = new HolidayManager(context.getApplicationContext());
    	}

		return instance;
    }
	
}
