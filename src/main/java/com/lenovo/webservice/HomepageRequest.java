/*
 * Fetches the day's homepage images. fetchHomepage returns today's cached image path at once and
 * starts the async request when a fetch is due and Wi-Fi is connected. The JSON reply reaches
 * onPostExecute, and parseResponse hands each valid, unexpired entry to HomepageImageHandler for
 * download.
 */
package com.lenovo.webservice;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lenovo.android.calendar.extensions.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HomepageRequest extends WebServiceTask {

	@Override
	protected void onPostExecute(Object result) {
		String jsonString = (String)result;
		
		parseResponse(jsonString);
	}

	public HomepageRequest(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Returns null when no image for today is cached. A null pkgName falls back to this app's
	 * package.
	 */
	public  String fetchHomepage(String pkgName) {
		if (pkgName == null) {
			pkgName = context.getPackageName();
		}
	
		HomepageImageHandler.HomepageData homepageData = HomepageImageHandler.getHomepageData(context,null);	
		Log.d("GetAppHomepageRequest", "homepageData.headimagePath = "+ homepageData.headimagePath);

		if(homepageData.needStart == true){
			Log.d("GetAppHomepageRequest", "homepageData.bNeedStart = true, prepare to download");
			if(PreferenceUtil.isWifiConnected(context)){
				RequestParams requestParams = new RequestParams();
				String dpi = getScreenDpi(context);
				String url = System.getProperty("com.lenovo.webservice.host", "http://calendar.example") + "/bless/homepage/getThreeDatas?pkgName=" + pkgName + "&dpi=" + dpi;
				requestParams.setUrl(url);
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				requestParams.setParams(params);
				execute(new RequestParams[]{requestParams});
				// Marks today as tried before any reply arrives, so a failed request is not
				// retried until the next day. parseResponse runs later in onPostExecute, so on the
				// main thread the old server images are deleted before new downloads begin.
				HomepageImageHandler.setDownloadDate(context);
				HomepageImageHandler.deleteServerImages();
			}else{
				Log.d("GetAppHomepageRequest", " jdoe download failed, wifi not connected");
			}
		}		
		return homepageData.headimagePath;
	}
	
	protected void parseResponse(String jsonString) {
		if (jsonString != null) {
			Log.i("GetAppHomepageRequest", "return from server:" + jsonString);
			HomepageEntry [] response = ResponseParser.parseArray(jsonString,HomepageEntry.class);
			// Acts only when the reply holds exactly three entries. Null entries, empty image URLs
			// and expired entries are skipped.
			if(response !=null && response.length == 3){
				for(int i = 0; i< 3; i++){
					HomepageEntry homepageRes = response[i];
					if(homepageRes != null) { 
					if(homepageRes.imageUrl != null && homepageRes.imageUrl.length()>0){
						ExpireChecker.ExpireStatus expireStatus = ExpireChecker.parseExpire(homepageRes.expireTime);				
						
						if (!expireStatus.expired) {
							String dpi = getScreenDpi(context);
							HomepageImageHandler.refreshHomepageImage(context, homepageRes.imageUrl,homepageRes.md5,homepageRes.dateKey,dpi);
						}
					}  
				} }
			}			
		} else {
			Log.i("GetAppHomepageRequest", "jsonData is null");
		}
	}

 
	/**
	 * Maps display density to a bucket name; for example, 1.5 gives hdpi and 2.625 gives xxhdpi.
	 * Densities above 3.0 keep the hdpi default.
	 */
	public static String getScreenDpi(Context context) {
		String dpi = "hdpi";
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		if (density <= 1.0f) {
			dpi = "mdpi";
		} else if (1.0f < density && density <= 1.5) {
			dpi = "hdpi";
		} else if (density > 1.5 && density <= 2.0f) {
			dpi = "xhdpi";
		} else if (density > 2.0f && density <= 3.0f) {
			dpi = "xxhdpi";
		}
		return dpi;
	}
}
