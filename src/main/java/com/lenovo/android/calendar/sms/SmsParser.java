/*
 * Turns SMS text into SmsInfo calendar entries by trying an ordered list of regular expressions
 * and handing the first match to an extractor chosen by that pattern's position in the list. The
 * constructor, reached only through getInstance, loads the patterns and a number-to-organization
 * map once. The map comes from a bundled JSON asset. The patterns come from a file downloaded to
 * external storage when allowed, or else from a bundled asset. Callers then use parseSms and
 * getOrganization on the shared instance.
 */
package com.lenovo.android.calendar.sms;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.common.CmccCountdown;
import com.lenovo.android.calendar.extensions.Downloader;
import com.lenovo.android.calendar.extensions.PreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsParser {

	private static final String TAG = "SmsParser";

	/**
	 * Patterns are kept one per line of the source file, and parseSms relies on each one's index,
	 * so the file order decides which extractor handles a match. The field stays null until some
	 * file is read, which is how the constructor knows to fall back to the assets.
	 */
	private ArrayList<String> smsRegexes = null;
	private HashMap<String, String> orgByNumber;
	private static SmsParser instance;

	/**
	 * The order matters: the server step runs first, and the assets are read only if it left
	 * smsRegexes null, so a cached or downloaded file wins. A file with no lines gives an empty
	 * list, which also skips the assets.
	 */
	private SmsParser(Context context) {
		loadNumberOrgs(context);
		updateRegexFromServer(context);
		if (smsRegexes == null) {
			Log.d(TAG, "read Regex From Assets");
			loadRegexFromAssets(context);
		}
	}

	public boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns early, leaving smsRegexes untouched, when any of the three checks rules out network
	 * use. Otherwise it fetches a JSON reply whose data field is the pattern file's URL. It reuses
	 * a local copy of that name under CalendarData/Regex and downloads and saves the file only
	 * when no copy exists. JSON and IO errors are printed and swallowed.
	 */
	private void updateRegexFromServer(Context context) {
		if(CmccCountdown.isCmccVersion(context)){
			Log.d(TAG, "cmcc version, just return");
			return;
		}else if(!CmccCountdown.isBackgroundDataEnabled()){
			Log.d(TAG, "background data not enabled, just return");
			return;
		}
		else if(!PreferenceUtil.isUpdateDataEnabled(context)){
			Log.d(TAG, "update data not enabled in settings, just return");
			return;
		}
		final String baseUrl = System.getProperty("com.lenovo.android.calendar.host", "http://calendar.example") + "/bless/calendar/getUrl";
		String rsJson = Downloader.download(baseUrl);
		if(TextUtils.isEmpty(rsJson)){
			Log.d(TAG, "get regex url return empty");
		}
		else{
			Log.d(TAG, "new regex data:" + rsJson);
			try {
				JSONObject obj = new JSONObject(rsJson);
				String url = obj.getString("data");
				if(!TextUtils.isEmpty(url) && url.length() > 55){
					// The local file name is everything from index 55 of the URL onward; URLs of
					// 55 characters or fewer are skipped by the check above.
					String filename = url.substring(55);
					File sdRoot = Environment.getExternalStorageDirectory();
					if(isSdCardMounted()){
						String dirPath = sdRoot.getPath() + "/CalendarData/Regex";
						File f = new File(dirPath);
						// Rejects names that resolve outside the regex folder, such as one
						// starting with ../, before anything is read or written.
						if(!isInsideDir(f, new File(dirPath + "/" + filename))){
							Log.d(TAG, "invalid regex file name:" + filename);
							return;
						}
						if(!f.exists()){
							boolean res = f.mkdirs();
							if(!res){
								Log.d(TAG, "fail to mkdir");
							}else{
								String filepath = dirPath + "/" + filename;
								f = new File(filepath);
								if(f.exists()){
									Log.i(TAG, "file exists, read it:" + filepath);
									FileInputStream fis = new FileInputStream(filepath);
									readRegexLines(fis);
									fis.close();
								}else{
									Log.i(TAG, "file not exists, download it an save:" + filepath);
									String content = Downloader.download(url);
									if(TextUtils.isEmpty(content)){
										Log.i(TAG, "download fail");
									}else{
										FileOutputStream fos = new FileOutputStream(filepath);
										byte[] bytes = content.getBytes();		
										fos.write(bytes);
										fos.close();
										FileInputStream fis = new FileInputStream(filepath);
										readRegexLines(fis);
										fis.close();
									}
								}	
							}
						}else{
							String filepath = dirPath + "/" + filename;
							f = new File(filepath);
							if(f.exists()){
								Log.i(TAG, "file exists, read it:" + filepath);
								FileInputStream fis = new FileInputStream(filepath);
								readRegexLines(fis);
								fis.close();
							}else{
								Log.i(TAG, "file not exists, download it an save:" + filepath);
								String content = Downloader.download(url);
								if(TextUtils.isEmpty(content)){
									Log.i(TAG, "download fail");
								}else{
									FileOutputStream fos = new FileOutputStream(filepath);
									byte[] bytes = content.getBytes();		
									fos.write(bytes);
									fos.close();
									FileInputStream fis = new FileInputStream(filepath);
									readRegexLines(fis);
									fis.close();
								}
							}
						}						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths so that .. segments are resolved first. The appended separator
	 * stops a sibling folder such as Regex2 from passing as a prefix of Regex.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private void loadRegexFromAssets(Context ctx) {
		AssetManager am = ctx.getAssets();
		try {
			InputStream is = am.open("smsregex.txt");
			readRegexLines(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Replaces the list rather than appending to it, so only the last stream read counts, and
	 * empty lines are kept as patterns. The caller closes the stream.
	 */
	private void readRegexLines(InputStream is) throws IOException{
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
		String line = null;
		this.smsRegexes = new ArrayList<String>();
		while ((line = br.readLine()) != null) {
			this.smsRegexes.add(line);
		}
	}

	/**
	 * Expects a JSON object whose data array holds objects with number and org keys. A missing key
	 * becomes an empty string, and a number listed twice keeps its last organization. On an error
	 * the map keeps whatever was added before it.
	 */
	private void loadNumberOrgs(Context ctx) {
		this.orgByNumber = new HashMap<String, String>();

		try {
			byte[] bytes = readAssetBytes(ctx, "numbers.txt");
			String js = new String(bytes, "utf-8");
			JSONArray data = (new JSONObject(js)).getJSONArray("data");
			for (int i = 0; i < data.length(); ++i) {
				JSONObject numAndOrg = data.getJSONObject(i);
				String number = numAndOrg.optString("number");
				String organization = numAndOrg.optString("org");
				orgByNumber.put(number, organization);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private byte[] readAssetBytes(Context ctx, String filename)
			throws IOException {
		AssetManager am = ctx.getAssets();
		InputStream is = am.open(filename);
		byte[] b = new byte[is.available()];
		is.read(b);
		is.close();
		return b;
	}

	/**
	 * Returns null for an empty or unknown number. A listed number with no org key gives an empty
	 * string.
	 */
	public String getOrganization(String number) {
		if (TextUtils.isEmpty(number) || !this.orgByNumber.containsKey(number)) {
			return null;
		}
		return this.orgByNumber.get(number);
	}

	/**
	 * Stops at the first pattern that finds a match anywhere in the text, so earlier patterns take
	 * priority. Index 0 to 3 gives date entries, 4 to 7 flights, 8 a timed entry and 9 a reminder.
	 * A match at a higher index, or at 9 with timeInMillis equal to -1, returns null. Null also
	 * comes back for empty text, no patterns, no match, or the first pattern that fails to
	 * compile.
	 */
	public SmsInfo parseSms(String sms, long timeInMillis) {
		SmsInfo result = null;
		if (TextUtils.isEmpty(sms) || smsRegexes == null) {
			Log.e(TAG, "empty string!");
			return result;
		}
		for (int i = 0; i < smsRegexes.size(); i++) {
			Pattern p;
			String regex = smsRegexes.get(i);
			try {
				p = Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				e.printStackTrace();
				Log.i(TAG, "parserSmsNew error, regex = " + regex);
				return result;
			}

			Matcher m = p.matcher(sms);
			if (m.find()) {
				switch (i) {
				case 0:
				case 1:
				case 2:
				case 3:
					result = parseDateEntry(m);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					result = parseFlightEntry(m);
					break;
				case 8:
					result = parseTimedEntry(m);
					break;
				case 9:
					if (timeInMillis != -1) {
						result = parseReminderEntry(m, timeInMillis);
					}
				}
				return result;
			}
		}

		Log.e(TAG, "mSmsRegex.size()=" + smsRegexes.size());
		return result;
	}

	/**
	 * The group count picks the layout. With 7 groups the organization is group 1, month 3, day 4
	 * and title 6. With 8 groups the title is group 2, organization 4, month 6 and day 7. The date
	 * is in the current year, and months are zero-based in Time, so month 3, day 15 sets month
	 * index 2. Any other count returns the bare entry.
	 */
	private SmsInfo parseDateEntry(Matcher m) {
		SmsInfo entry = new SmsInfo(3);
		if (m.groupCount() == 7) {
			String organization = m.group(1);
			int month = Integer.valueOf(m.group(3));
			int day = Integer.valueOf(m.group(4));
			String title = m.group(6);
			entry.setTitle(title);
			entry.setText(organization);
			
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			Time time = new Time();
			time.set(day, month - 1, year);
			entry.setDay(day);
			entry.setTime(time.toMillis(true));
		} else if (m.groupCount() == 8) {
			String organization = m.group(4);
			int month = Integer.valueOf(m.group(6));
			int day = Integer.valueOf(m.group(7));
			String title = m.group(2);
			entry.setTitle(title);
			entry.setText(organization);
			
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			Time time = new Time();
			time.set(day, month - 1, year);
			entry.setDay(day);
			entry.setTime(time.toMillis(true));
		}
		return entry;
	}

	/**
	 * Four layouts are keyed by group count, with the organization always in group 1 and seconds
	 * always 0. With 12 groups: code 2, month 3, day 4, time 5:6, from 8, to 10, empty title. With
	 * 10 groups the year comes from group 2, unlike the others, and the title from group 10. With
	 * 11 groups: code 2, from 5, time 6:7, to 8, title 11. With 9 groups there is no destination,
	 * so to is empty.
	 */
	private SmsInfo parseFlightEntry(Matcher m) {
		SmsInfo entry = new SmsInfo(2);
		if (m.groupCount() == 12) {
			String organization = m.group(1);
			String flightCode = m.group(2);
			int month = Integer.valueOf(m.group(3));
			int day = Integer.valueOf(m.group(4));
			String from = m.group(8);
			int hour = Integer.valueOf(m.group(5));
			int minute = Integer.valueOf(m.group(6));
			String to = m.group(10);
			entry.setFrom(from);
			entry.setTo(to);
			entry.setFlightId(flightCode);
			entry.setTitle("");
			entry.setText(organization);
			
			Time time = new Time();
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			time.set(0, minute, hour, day, month - 1, year);
			entry.setTime(time.toMillis(true));
		} else if (m.groupCount() == 10) {
			String organization = m.group(1);
			String flightCode = m.group(9);
			int year = Integer.valueOf(m.group(2));
			int month = Integer.valueOf(m.group(3));
			int day = Integer.valueOf(m.group(4));
			String from = m.group(7);
			int hour = Integer.valueOf(m.group(5));
			int minute = Integer.valueOf(m.group(6));
			String to = m.group(8);
			String title = m.group(10);
			entry.setFrom(from);
			entry.setTo(to);
			entry.setFlightId(flightCode);
			entry.setTitle(title);
			entry.setText(organization);
			Time time = new Time();
			time.set(0, minute, hour, day, month - 1, year);
			entry.setTime(time.toMillis(true));
		} else if (m.groupCount() == 11) {
			String organization = m.group(1);
			String title = m.group(11);
			String flightCode = m.group(2);
			int month = Integer.valueOf(m.group(3));
			int day = Integer.valueOf(m.group(4));
			String from = m.group(5);
			int hour = Integer.valueOf(m.group(6));
			int minute = Integer.valueOf(m.group(7));
			String to = m.group(8);
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			entry.setFrom(from);
			entry.setTo(to);
			entry.setFlightId(flightCode);
			entry.setTitle(title);
			entry.setText(organization);
			Time time = new Time();
			time.set(0, minute, hour, day, month - 1, year);
			entry.setTime(time.toMillis(true));
		} else if (m.groupCount() == 9) {
			String organization = m.group(1);
			String title = m.group(9);
			String flightCode = m.group(4);
			int month = Integer.valueOf(m.group(2));
			int day = Integer.valueOf(m.group(3));
			String from = m.group(5);
			int hour = Integer.valueOf(m.group(6));
			int minute = Integer.valueOf(m.group(7));
			String to = "";
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			entry.setFrom(from);
			entry.setTo(to);
			entry.setFlightId(flightCode);
			entry.setTitle(title);
			entry.setText(organization);
			Time time = new Time();
			time.set(0, minute, hour, day, month - 1, year);
			entry.setTime(time.toMillis(true));
		}
		return entry;
	}

	/**
	 * Reads only an 8-group pattern (organization 1, month 2, day 3, hour 4, minute 5, title 8) in
	 * the current year. Other counts return the bare entry.
	 */
	private SmsInfo parseTimedEntry(Matcher m) {

		SmsInfo entry = new SmsInfo(5);
		if (m.groupCount() == 8) {
			String organization = m.group(1);
			int month = Integer.valueOf(m.group(2));
			int day = Integer.valueOf(m.group(3));
			int hour = Integer.valueOf(m.group(4));
			int minute = Integer.valueOf(m.group(5));
			String title = m.group(8);
			entry.setTitle(title);
			entry.setText(organization);
			
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			Time time = new Time();
			time.set(0, minute, hour, day, month - 1, year);
			entry.setDay(day);
			entry.setTime(time.toMillis(true));
		}
		return entry;
	}

	/**
	 * Expects exactly two groups, organization then subject; the time comes from the caller, not
	 * the text, so a time of 09:30:00 becomes 09:31:00. Other counts return the bare entry.
	 */
	private SmsInfo parseReminderEntry(Matcher m, long timeInMillis) {
		SmsInfo entry = new SmsInfo(16);
		String subject;
		if (m.groupCount() == 2) {
			String organization = m.group(1);
			subject = m.group(2);
			entry.setTitle(subject);
			entry.setText(organization);
			// the reminder is set one minute after the given time
			Time time = new Time();
			time.set(timeInMillis + 60 * 1000);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			date.setTime(time.toMillis(true));
			Log.i(TAG, "test reminder time = " + simpleDateFormat.format(date));
			entry.setTime(time.toMillis(true));
		}
		return entry;
	}

	/**
	 * Uses the application context so the shared instance does not hold a shorter-lived context.
	 * The first call does all the loading, including any download, on the calling thread, and
	 * later calls reuse that result.
	 */
	public static SmsParser getInstance(Context ctx) {
		if (instance == null) {
			instance = new SmsParser(ctx.getApplicationContext());
		}
		return instance;
	}

}
