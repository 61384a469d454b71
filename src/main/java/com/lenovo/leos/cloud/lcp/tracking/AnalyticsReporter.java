/*
 * Lazily created singleton that implements Tracker by handing each result to BaseTracker or
 * ErrorTracker, which build parameters on a pool thread and then call back into sendEvent. Each
 * track call acquires the UsageCounter before queuing, and the queued task releases it. sendEvent
 * adds the common parameters before passing the event to AnalyticsTracker under the category
 * "SYNCit": the SPECIAL_TOKEN extra, the version name and code, and a channel for packages outside
 * SyncAppChecker.KNOWN_PACKAGES. Package name, version name and version code are read once and
 * then cached.
 */
package com.lenovo.leos.cloud.lcp.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.http.CurrentUriHolder;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.SyncAppChecker;
import com.lenovo.leos.cloud.lcp.util.UsageCounter;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.net.URI;

public final class AnalyticsReporter implements Tracker {
    
    private static AnalyticsReporter instance = null;

    /**
     * Set once in the constructor. When false, the version name is replaced by a built one and the
     * package name is also sent as the channel.
     */
    private boolean isLesyncPackage = false;

    private AnalyticsReporter() {
        checkLesyncPackage();
    }
    
    private void checkLesyncPackage() {
    	String packageName = getPackageName();
    	for (String lesyncPackage : SyncAppChecker.KNOWN_PACKAGES) {
            if (lesyncPackage.equals(packageName)) {
                isLesyncPackage = true;
                break;
            }
        }
		
	}

	public static AnalyticsReporter getInstance() {
        if (instance == null) {
            instance = new AnalyticsReporter();
        }

        return instance;
    }

	/**
	 * Starts a new map when params is null, so the result is never null. A known package sends its
	 * installed version name; any other package always gets buildDefaultVersionName(), even when
	 * the installed name is available.
	 */
	private ParamMap addCommonParams(ParamMap params) {

		ParamMap paramsTemp = params;
		if (paramsTemp == null) {
			paramsTemp = new ParamMap();
		}
		paramsTemp.putExtra("SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
		String verName = null;
		if(!TextUtils.isEmpty(getVersionName())){
			verName = getVersionName();
		}
		if(!isLesyncPackage){
			verName = buildDefaultVersionName();
		}
		if(!TextUtils.isEmpty(verName)){
		paramsTemp.putExtra("SPECIAL_V_NAME", verName);
		}
		
		if(!TextUtils.isEmpty(getVersionCode())){
		paramsTemp.putExtra("SPECIAL_V_CODE", getVersionCode());
		}
		if(!TextUtils.isEmpty(getPackageName()) && !isLesyncPackage){
		paramsTemp.putExtra("SPECIAL_CHANNEL", getPackageName());
		}
		return paramsTemp;
	}
	/**
	 * Takes the text after the last dot of the package name plus an underscore, then the fixed
	 * "2.3.2". For example "x.y.notes" gives "notes_2.3.2", while a name with no dot, or no
	 * package name, gives just "2.3.2".
	 */
	private String buildDefaultVersionName(){
	    StringBuffer eventName = new StringBuffer();
		String pkName = getPackageName();
		if(!TextUtils.isEmpty(pkName)){
			int lastIndex = pkName.lastIndexOf(".");
			if(lastIndex != -1){
				String appName = pkName.substring(lastIndex+1);
				eventName.append(appName);
				eventName.append("_");
			}
		}
		eventName.append("2.3.2");
		return eventName.toString();
	}

	void sendEvent(String event, String label, int value, ParamMap params) {
        params = addCommonParams(params);
        AnalyticsTracker.getInstance().trackEvent("SYNCit", event, label,
                value, params);
        LogUtil2.logDebug("SYNCit",event + ","
                + label + "," + value + ","
                + (params == null ? "null": params.getExtraParams().toString()));
    }

    @Override
    public void track(String eventName, int resultCode, int cost, int number) {
        // This acquire is paired with the release in the queued task's finally block.
        UsageCounter.getInstance().acquire();
        // The root message is read here, on the caller's thread, because RootCauseHolder keeps it
        // per thread and the pool thread would not see it.
        BaseTracker.trackEvent(eventName, resultCode, cost, number, getCurrentUrl(), RootCauseHolder.getRootMessage());
    }
    
    private String getCurrentUrl() {
    	URI u = CurrentUriHolder.getCurrentUri();
    	// Gives an empty string, not null, when no current URI is set.
    	return u == null ? "" : u.toString();
	}

    
    
    @Override
    public void trackWithError(String eventName, int resultCode, int cost,
                               int number, final String fileSize, String exceptionMsg) {
        UsageCounter.getInstance().acquire();
        ErrorTracker.reportError(eventName, resultCode, cost, number, getCurrentUrl(), fileSize,
                exceptionMsg);
    }
    String versionName = null;
    String versionCode = null;
    String packageName = null;
    /**
     * Repeats the lookup on each call while the cached value is empty. A missing context or a
     * NameNotFoundException leaves it null.
     */
    String getVersionName(){
    	if(TextUtils.isEmpty(versionName)){
	    	Context context = ContextUtil.getContext();
	        if(context != null){
	        	try {
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					if(pInfo != null){
						versionName = pInfo.versionName; 
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	        }
    	}
        return versionName;
    }
    String getVersionCode(){
    	if(TextUtils.isEmpty(versionCode)){
	    	Context context = ContextUtil.getContext();
	        if(context != null){
	        	try {
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					if(pInfo != null){
						versionCode = String.valueOf(pInfo.versionCode); 
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	        }
    	}
        return versionCode;
    }
    String getPackageName(){
    	if(TextUtils.isEmpty(packageName)){
	    	Context context = ContextUtil.getContext();
	        if(context != null){
	        	 packageName = context.getPackageName();
	        }
    	}
        return packageName;
    }
}
