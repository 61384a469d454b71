/*
 * Holds one version of an app entry: version code and name, size, download URL, MD5, a match value
 * and a backup flag. These fields are carried through a Parcel in a fixed order. CloudAppInfo
 * reads its size, version code, name and checksum from its current Version.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

public class Version implements android.os.Parcelable {
	
	public static final Pattern versionPattern;
	public int versionCode;
	private String versionName;
	private long size;
	private String url;
	private String md5;
	private boolean backup;
	private int match;
    private long timestamp;

    static{
		// Matches a number followed by up to two dot-separated groups of one to three digits, so
		// "2.10.3" matches as a whole.
		versionPattern = Pattern.compile("([0-9]+)(\\.[0-9]{1,3}){0,2}");
	}
	
	public int getMatch() {
		return match;
	}
	
	public void setMatch(int match) {
		this.match = match;
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * This order must equal createFromParcel's read order. backup is written as one byte, 1 or 0,
	 * and reading treats only 1 as true.
	 */
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(versionCode);
		parcel.writeString(versionName);
		parcel.writeLong(size);
		parcel.writeString(url);
		parcel.writeString(md5);
		parcel.writeInt(match);
		parcel.writeByte((byte) (backup?1:0));
	}
	
	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
		public Version createFromParcel(Parcel parcel) {
			Version version = new Version();
			version.setVersionCode(parcel.readInt());
			version.setVersionName(parcel.readString());
			version.setSize(parcel.readLong());
			version.setUrl(parcel.readString());
			version.setMd5(parcel.readString());
			version.setMatch(parcel.readInt());
			version.setBackup(parcel.readByte()==1);
			return version;
		}
		
		public Version[] newArray(int size) {
			return new Version[size];
		}
	};

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

    public long getTimestamp() {
        return timestamp;
    }

}
