/*
 * An app entry from the cloud whose size, version code, version name and checksum all come from
 * its current Version, defaulting to 0 or empty when none is set. It crosses component boundaries
 * as a Parcel, with writeToParcel and CREATOR kept in the same field order. toJson emits package
 * name, version code, version name and checksum under snake_case keys.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppInfo extends AppInfo{

	private Version version;
	
	private List<Version> versions;
	
	private Drawable icon2;
	private String dataUrl;
	private String extraInfo;
	private int sourceFlag;

	public int describeContents() {
		return 0;
	}

	public String getDataUrl() {
		return dataUrl;
	}

	/**
	 * The write order must match createFromParcel's read order exactly, since a single swap
	 * misreads every field after it. Null sizes are written as 0, so they come back as 0 and not
	 * null.
	 */
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(getAppName());
		parcel.writeString(getPackageName());
		parcel.writeString(iconUrl);
		parcel.writeString(dataUrl);
		parcel.writeLong(appDataSize == null?0:appDataSize);
		parcel.writeLong(zippedAppDataSize ==null?0:zippedAppDataSize);
		parcel.writeSerializable(appStatus);
		parcel.writeString(extraInfo);
		parcel.writeInt(sourceFlag);
		parcel.writeParcelable(version,i);
		parcel.writeList(versions);
	}
	
	public static final Parcelable.Creator<CloudAppInfo> CREATOR = new Parcelable.Creator<CloudAppInfo>() {
		public CloudAppInfo createFromParcel(Parcel parcel) {
			CloudAppInfo cloudApp = new CloudAppInfo();
			cloudApp.appName = parcel.readString();
			cloudApp.packageName=parcel.readString();
			cloudApp.iconUrl = parcel.readString();
			cloudApp.dataUrl = parcel.readString();
			cloudApp.appDataSize = parcel.readLong();
			// A zipped size that was null before parcelling arrives as 0, which
			// getZippedAppDataSize then replaces with the data size.
			cloudApp.zippedAppDataSize = parcel.readLong();
			cloudApp.appStatus = (AppStatus) parcel.readSerializable();
			cloudApp.extraInfo = parcel.readString();
			cloudApp.sourceFlag = parcel.readInt();
			cloudApp.version = parcel.readParcelable(Version.class.getClassLoader());
			// readList appends into an existing list, so the list is created before it is filled.
			cloudApp.versions = new ArrayList<Version>();
			parcel.readList(cloudApp.versions, Version.class.getClassLoader());
			return cloudApp;
		}

		public CloudAppInfo[] newArray(int size) {
			return new CloudAppInfo[size];
		}
	};

	public Version getVersion() {
		return version;
	}

	public long getSize() {
		return version!=null?version.getSize():0;
	}

	public int getVersionCode() {
		return version != null ? version.getVersionCode() : 0;
	}

	public String getVersionName() {
		// Both cases yield "": a missing version, and a version whose name is null.
		String v = version!=null?version.getVersionName():"";
		return v==null?"":v;
	}

	public String getChecksum() {
		// Empty when there is no version; a version without an md5 gives null here.
		return null != version ? version.getMd5() : "";
	}


	public JSONObject toJson() {
		JSONObject bean = new JSONObject();
		try {
			bean.put("package_name", getPackageName());
			bean.put("version_code", getVersionCode());
			bean.put("version_name", getVersionName());
			bean.put("checksum", getChecksum());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	@Override
	public String toString() {
		return "CloudAppInfo [versions=" + versions
				+ ", version=" + version + ", packageName=" + packageName
				+ ", iconUrl=" + iconUrl + ", appname=" + appName
				+ ", icon=" + icon2 + ", dataurl=" + dataUrl + "]";
	}

}
