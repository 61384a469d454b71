/*
 * Abstract parcelable base for one app entry, holding its name, package, sizes, status, flags and
 * display fields, while subclasses supply the version code and the JSON form. Equality and hashing
 * use only package name plus version code, and any AppInfo subclass qualifies, so a local entry
 * and a cloud entry for the same package and version compare equal. The size getters fill gaps: a
 * missing data size reads as 0, and a missing or zero zipped size reads as the unzipped data size.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public abstract class AppInfo implements Parcelable {
	
	protected String appName;
	protected String packageName;
	protected long size;
    protected AppStatus appStatus;
    
    protected int flags;
    
    protected boolean checked;
    
    protected boolean visible=true;
    
    protected boolean ignored=false;
    protected String backupTime;
    
    protected int dataState;
    
    protected String versionName;
    
    protected ApplicationInfo applicationInfo;
	protected Long appDataSize;
	protected Long zippedAppDataSize;
	protected Drawable icon;
	
	protected String tag;
	protected String signature;
	protected boolean enabled;
	protected String iconUrl;
	protected int sortOrder;
	
	public String getAppName() {
		return this.appName;
	}
	
	public String getPackageName(){
		return this.packageName;
	}
	
	public String getVersionName() {
		return this.versionName;
	}
	
	public long getSize() {
		return this.size;
	}
	
	public AppStatus getStatus() {
		return appStatus;
	}
	
	public abstract int getVersionCode();

	public Long getAppDataSize() {
		// Null means unknown and is reported as 0, so callers can unbox the result without a null
		// check.
		return appDataSize == null?0:appDataSize;
	}

	public Long getZippedAppDataSize() {
		// Null or zero falls back to getAppDataSize; for example, zipped 0 with data 5000 gives
		// 5000, and both null gives 0.
		return (zippedAppDataSize == null || zippedAppDataSize == 0)?getAppDataSize():zippedAppDataSize;
	}

	public void setAppDataSize(Long appDataSize) {
		this.appDataSize = appDataSize;
	}
	
	public void setZippedAppDataSize(Long zipedAppDataSize) {
		this.zippedAppDataSize = zipedAppDataSize;
	}

	public void setStatus(AppStatus appStatus) {
		this.appStatus = appStatus;
	}

	public String getBackupTime() {
		return backupTime;
	}

	/**
	 * Only input in the full date-time pattern is kept, reduced to its year-month-day part. Null
	 * input, or input that fails to parse, leaves the previous value unchanged, and a parse
	 * failure is only logged.
	 */
	public void setBackupTime(String dataBackupTime) {
		DateFormat fromFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat toFormatter = new SimpleDateFormat("yyyy-MM-dd");
		
		if(dataBackupTime !=null){
			Date fromDate = null;
			try {
				fromDate = fromFormatter.parse(dataBackupTime);
				this.backupTime =toFormatter.format(fromDate);
			} catch (ParseException e) {
				Log.d("SelectableAppInfo", e.getMessage());
			}
		}
	}

	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public boolean equals(Object obj) {
		boolean flag = true;
		if (this == obj) {
			flag = true;
			return flag;
		}
		if (obj == null) {
			flag = false;
			return flag;
		}
		if (obj instanceof AppInfo) {
			AppInfo other = (AppInfo) obj;
			if (getPackageName() == null) {
				if (other.getPackageName() != null) {
					flag = false;
					return flag;
				}
			} else if (!getPackageName().equals(other.getPackageName())) {
				flag = false;
				return flag;
			}
			// Reached only when both package names are null or equal, so the version code alone
			// decides.
			flag = getVersionCode() == other.getVersionCode();
		} else {
			flag = false;
		}
		return flag;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Built from what equals compares, so equal local and cloud entries hash alike.
		result = prime * result + ((getPackageName() == null) ? 0 : getPackageName().hashCode());
		result = prime * result + getVersionCode();
		return result;
	}

	public abstract JSONObject toJson();
}
