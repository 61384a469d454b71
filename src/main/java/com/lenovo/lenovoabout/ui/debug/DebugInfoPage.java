/*
 * Builds a debug dialog that lists diagnostic groups and then a group of actions. `loadGroups`
 * adds them in display order: system config flags, the manifest check, system info, app info for
 * this package, and optionally a second configured package. After those come the `about_config`
 * preferences and the function group. The constructor stores the `AboutConfig` and context in
 * fields that the builders, click handlers and intent helpers all read. The function leaves read
 * raw resources through `readStream` and start the feedback screens with intents carrying the
 * package name, entry tag and theme.
 */
package com.lenovo.lenovoabout.ui.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.lenovoabout.R;
import com.lenovo.lenovoabout.info.InfoDialog;
import com.lenovo.lenovoabout.info.model.InfoGroup;
import com.lenovo.lenovoabout.info.model.InfoLeaf;
import com.lenovo.lenovoabout.info.collect.AppInfoCollector;
import com.lenovo.lenovoabout.info.collect.ClipboardAction;
import com.lenovo.lenovoabout.info.collect.EmailAction;
import com.lenovo.lenovoabout.info.collect.PreferencesInfo;
import com.lenovo.lenovoabout.info.collect.SaveFileAction;
import com.lenovo.lenovoabout.info.collect.SystemInfo;
import com.lenovo.lenovoabout.info.model.InfoItem.Level;
import com.lenovo.lenovoabout.api.AboutConfig;

import java.io.InputStream;
import java.util.ArrayList;

public class DebugInfoPage extends InfoDialog {

	AboutConfig config;
	Context context2;
	
	/**
	 * Keeps the context in `context2` so that `getAbVersion`, the click handlers and the intent
	 * builders can use it after construction.
	 */
	public DebugInfoPage(Context context) {
		super(context, "About 调试信息");
		config = new AboutConfig(context);
		context2 = context;
	}

	@Override
	protected ArrayList<InfoGroup> loadGroups(Context context) {
		ArrayList<InfoGroup> groups = new ArrayList<InfoGroup>();
		groups.add(new SystemConfigItem(config));
		groups.add(new ManifestCheckItem(context2));
		InfoGroup sysInfo = new SystemInfo();
		groups.add(sysInfo);
		InfoGroup appInfo = new AppInfoCollector(context);
		groups.add(appInfo);
		// `TextUtils.isEmpty` is true for null or "", so a second app info group is added only
		// when a second check-update package name is actually set.
		if(!TextUtils.isEmpty(config.getSecondCheckUpdateAppPackageName())){
			appInfo = new AppInfoCollector(context, config.getSecondCheckUpdateAppPackageName());
			groups.add(appInfo);
		}
		
		InfoGroup sharedFile = new PreferencesInfo(context, "about_config");
		groups.add(sharedFile);
		
		// The function group goes last, after every diagnostic group has been added to the same
		// list.
		addFunctionItems(groups);
		return groups;
	}

	private void addFunctionItems(ArrayList<InfoGroup> groups) {
		InfoGroup newGroup = new InfoGroup("功能", "功能列表");
		groups.add(newGroup);
		
		// The version text is read once, when the group is built, not on each click.
		newGroup.addItem(new InfoLeaf("about当前版本号", getAbVersion(), Level.NORMAL));
		newGroup.addItem(new InfoLeaf("意见反馈", "跳转到意见反馈页面", Level.NORMAL) {
			
			@Override
			public void onClick(View v) {
				Intent intent = createFeedbackIntent();
				// Any failure to start the activity, such as an undeclared component, is
				// swallowed, so the click silently does nothing.
				try{
				context2.startActivity(intent);
				}catch (Exception e) {
				}
			}
		});
		newGroup.addItem(new InfoLeaf("我的反馈", "跳转到我的反馈页面", Level.NORMAL) {
			@Override
			public void onClick(View v) {
				Intent intent = createMyFeedbackIntent();
				try{
				context2.startActivity(intent);
				}catch (Exception e) {
				}
			}
		});
		// The email, clipboard and save actions receive the whole groups list, which by now also
		// holds this function group.
		newGroup.addItem(new EmailAction(groups, "debug.contact@mail.example"));
		newGroup.addItem(new ClipboardAction(groups));
		newGroup.addItem(new SaveFileAction(groups, "/sdcard/about.txt"));
		newGroup.addItem(new InfoLeaf("About版本信息", "点击显示当前About版本信息", Level.NORMAL) {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				String value = "";
				try {
					InputStream is = context.getResources().openRawResource(R.raw.readme);
					value = readStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A readme that is empty or could not be read both end up as the fallback message,
				// so the dialog always has text.
				if(TextUtils.isEmpty(value)){
					value = "不能读取readme信息!";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("About 版本信息");
				builder.setMessage(value);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
			}
		});
	}
	
	/**
	 * Returns the raw `ab_version` text, a not-found message when the resource is missing, or a
	 * generic error message for any other failure.
	 */
	private String getAbVersion(){
		String version = "";
		try {
			InputStream is = context2.getResources().openRawResource(R.raw.ab_version);
			version = readStream(is);
		} catch (Resources.NotFoundException e) {
			version = "无法找到文件";
			e.printStackTrace();
		} catch (Exception e) {
			version = "发生错误";
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Sizes the buffer from `available()`, fills it with one `read` call and decodes it as UTF-8.
	 * An empty stream yields "", which the readme handler treats as unreadable.
	 */
	String readStream(InputStream is) throws Exception{
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		String str = new String(buffer, "utf-8");
		return str;
		
	}
	
	/**
	 * The extras tell the feedback screen the calling package, the entry tag "about" and the
	 * configured theme. `createMyFeedbackIntent` sends the same three extras.
	 */
	Intent createFeedbackIntent(){
		Intent intent = new Intent(context2, FeedbackActivity.class);
		intent.putExtra("pkgname", context2.getPackageName());
		intent.putExtra("entry", "about");
		intent.putExtra("theme", config.getTheme());
		return intent;
	}
	
	Intent createMyFeedbackIntent(){
		Intent intent = new Intent(context2,MyFeedbackActivity.class);
		intent.putExtra("pkgname", context2.getPackageName());
		intent.putExtra("entry", "about");
		intent.putExtra("theme", config.getTheme());
		return intent;
	}
}
