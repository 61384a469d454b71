package com.lenovo.feedback.feedback;

import android.content.Context;

import com.android.ex.chips.R;
import com.lenovo.feedback.bean.ModuleTypeBean;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads module lists: {"version":"..","modules":[{"name","catalog","component"}]}. The first
 * catalog holds the system modules, the others the apps.
 */
public class FeedbackModel {
	private static FeedbackModel sInstance;
	private final Context mContext;

	private FeedbackModel(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized FeedbackModel getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FeedbackModel(context);
		}
		return sInstance;
	}

	/** The modules of the list, or null when it can't be read. */
	public List<ModuleTypeBean> parseResponseJson(String json) {
		try {
			JSONObject root = new JSONObject(json);
			String version = root.optString("version");
			JSONArray modules = root.getJSONArray("modules");
			List<ModuleTypeBean> list = new ArrayList<ModuleTypeBean>();
			for (int i = 0; i < modules.length(); i++) {
				JSONObject m = modules.getJSONObject(i);
				ModuleTypeBean bean = new ModuleTypeBean();
				bean.name = m.optString("name");
				bean.catalog = m.optString("catalog");
				bean.component = m.optString("component");
				bean.version = version;
				list.add(bean);
			}
			return list;
		} catch (JSONException e) {
			LogUtil.error(getClass(), "parseResponseJson", e);
			return null;
		}
	}

	/** The module list shipped with the app. */
	public List<ModuleTypeBean> parseModuleFromRaw() {
		try {
			return parseResponseJson(FileUtils.readStream(mContext.getResources().openRawResource(R.raw.fb_modules)));
		} catch (IOException e) {
			LogUtil.error(getClass(), "parseModuleFromRaw", e);
			return null;
		}
	}

	public String getVersion(String json) {
		try {
			return new JSONObject(json).optString("version", null);
		} catch (JSONException e) {
			return null;
		}
	}
}
