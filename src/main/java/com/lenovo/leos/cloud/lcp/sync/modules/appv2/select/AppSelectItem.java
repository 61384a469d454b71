/*
 * Stores one selectable app as a row of the table "app_select_item" through the ActiveModel base,
 * with one column per public field. The fields cover both local app data and cloud app data.
 * AppSelectManager fills the fields that fit its source, local or cloud, and leaves the rest at
 * their defaults. copy builds a new item field by field, and clone returns that same copy.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.select;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

@Table(name = "app_select_item")
public class AppSelectItem extends ActiveModel<AppSelectItem> {
	@Column(name = "package_name")
	public String packageName;
	@Column(name = "app_status")
	public int appStatus;
	@Column(name = "data_backup_time")
    public String dataBackupTime;
	/**
	 * Filled from the local app data size for local items, but from the zipped data size for cloud
	 * items.
	 */
	@Column(name = "data_size")
    public long dataSize;
	@Column(name = "exclude_data_dir")
    public String excludeDataDir;
	@Column(name = "data_dir")
    public String dataDir;
	@Column(name = "icon_url")
	public String iconUrl;
	@Column(name = "app_name")
	public String appName;
	@Column(name = "data_url")
	public String dataUrl;
	/**
	 * Set only for cloud items, where it holds the unzipped data size.
	 */
	@Column(name = "real_size")
	public long realSize;
	@Column(name = "backup")
	public boolean backupEnabled;
	/**
	 * Holds the signature MD5 for local items and the version's MD5 for cloud items.
	 */
	@Column(name = "check_sum")
	public String checkSum;
	@Column(name = "size")
	public long appSize;
	@Column(name = "time")
	public long timestamp;
	@Column(name = "url")
	public String appUrl;
	@Column(name = "match")
	public int match;
	@Column(name = "version_code")
	public int versionCode;
	@Column(name = "version_name")
	public String versionName;
	@Column(name = "remarks")
	public String remarks;

	/**
	 * Returns copy() and never calls super.clone(), so the result is a new object made by the
	 * no-argument constructor.
	 */
	@Override
	public AppSelectItem clone() {
		return copy();
	}

	/**
	 * Assigns all nineteen column fields one by one. State held by the ActiveModel base is not
	 * copied here, so any new column needs its own line.
	 */
	public AppSelectItem copy() {
		AppSelectItem item = new AppSelectItem();
		item.packageName = this.packageName;
		item.appStatus = this.appStatus;
		item.dataBackupTime = this.dataBackupTime;
		item.dataSize = this.dataSize;
		item.excludeDataDir = this.excludeDataDir;
		item.dataDir = this.dataDir;
		item.iconUrl = this.iconUrl;
		item.appName = this.appName;
		item.dataUrl = this.dataUrl;
		item.realSize = this.realSize;
		item.backupEnabled = this.backupEnabled;
		item.checkSum = this.checkSum;
		item.appSize = this.appSize;
		item.timestamp = this.timestamp;
		item.appUrl = this.appUrl;
		item.match = this.match;
		item.versionCode = this.versionCode;
		item.versionName = this.versionName;
		item.remarks = this.remarks;
		return item;
	}
}
