/*
 * Builds a dependency check against the host app's own package. It registers the activities,
 * receivers, named values and permissions that the About and feedback components expect in the
 * manifest. When none of those checks leaves an item in the group, a single "passed" entry is
 * added so the group is never shown empty.
 */
package com.lenovo.lenovoabout.ui.debug;

import android.content.Context;

import com.lenovo.lenovoabout.info.collect.DependencyCheck;

public class ManifestCheckItem extends DependencyCheck {
	public ManifestCheckItem(Context context) {
		// Passing `context.getPackageName()` makes every check run against the package that embeds
		// this component, not a fixed one.
		super("About Manifest 检查", "检查AndroidManifest.xml 中About组件的配置信息", context, context.getPackageName());
		
		checkActivity("com.lenovo.lenovoabout.LenovoAboutActivity");
		checkActivity("com.lenovo.lenovoabout.LenovoUpdateInfoActivity");
		
		checkReceiver("com.lenovo.lenovoabout.LenovoNetReceiver");
		checkReceiver("com.lenovo.lenovoabout.UpdateAlarmReceiver");
		checkReceiver("com.lenovo.feedback.FeedbackBroadcastReceiver");
		
		checkActivity("com.lenovo.feedback.feedback.FeedbackActivity");
		checkActivity("com.lenovo.feedback.feedback.query.MyFeedbackActivity");
		checkActivity("com.lenovo.feedback.setting.SettingsActivity");
		checkActivity("com.lenovo.feedback.editimage.ImageEditActivity");
		checkActivity("com.lenovo.feedback.feedback.im.FeedbackIMActivity");
		
		
		checkValue("SUS_APPKEY");
		checkValue("SUS_CHANNEL");
		
		checkPermission("android.permission.INTERNET");
		checkPermission("android.permission.ACCESS_WIFI_STATE");
		checkPermission("android.permission.ACCESS_NETWORK_STATE");
		checkPermission("android.permission.MOUNT_UNMOUNT_FILESYSTEMS");
		checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		checkPermission("android.permission.READ_PHONE_STATE");
		checkPermission("android.permission.WAKE_LOCK");
		checkPermission("android.permission.GET_TASKS");
		checkPermission("android.permission.READ_EXTERNAL_STORAGE");
		checkPermission("android.permission.GET_ACCOUNTS");
		checkPermission("android.permission.USE_CREDENTIALS");
		checkPermission("android.permission.READ_LOGS");
		
		// This must run after all checks, because only then does an empty `items` list mean that
		// nothing was reported.
		if(items.isEmpty()){
			addInfo("检查通过", "配置完整...");
		}
	}
}
