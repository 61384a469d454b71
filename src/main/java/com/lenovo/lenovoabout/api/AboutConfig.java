package com.lenovo.lenovoabout.api;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.lenovo.lenovoabout.R;

import java.util.Arrays;
import java.util.List;

/**
 * What the host app configures for its About and feedback screens, in its resources
 * (res/values/config_about.xml): the contacts, the theme, and the update check rules.
 */
public class AboutConfig {
    private final Context context;
    private final Resources res;

    public AboutConfig(Context context) {
        this.context = context;
        this.res = context.getResources();
    }

    public String getEmail() {
        return res.getString(R.string.ab_config_email);
    }

    public String getWeibo() {
        return res.getString(R.string.ab_config_weibo);
    }

    public String getQQGroup() {
        return res.getString(R.string.ab_config_qq_group);
    }

    public String getWebSite() {
        return res.getString(R.string.ab_config_website);
    }

    public String getWeixin() {
        return res.getString(R.string.ab_config_weixin);
    }

    public String getBBS() {
        return res.getString(R.string.ab_config_bbs);
    }

    public String getOtherOneName() {
        return res.getString(R.string.ab_config_other_one_name);
    }

    public String getOtherOneValue() {
        return res.getString(R.string.ab_config_other_one_value);
    }

    public String getOtherTwoName() {
        return res.getString(R.string.ab_config_other_two_name);
    }

    public String getOtherTwoValue() {
        return res.getString(R.string.ab_config_other_two_value);
    }

    /** Overseas (ROW) builds show no feedback. */
    public boolean isShowFeedback() {
        return res.getBoolean(R.bool.ab_config_show_feedback) && !isRow();
    }

    /** "dark" or "light", handed to the feedback screens. */
    public String getTheme() {
        return res.getString(R.string.ab_config_theme);
    }

    public boolean isAutoCheckUpdateOnAboutActivityCreate() {
        return res.getBoolean(R.bool.ab_config_auto_check_update) && !isCmcc() && isBackgroundDataEnabled();
    }

    public boolean isAutoCheckUpdateOnlyWiFi() {
        return res.getBoolean(R.bool.ab_config_auto_check_only_wifi);
    }

    public boolean isCmcc() {
        return res.getBoolean(R.bool.ab_config_cmcc);
    }

    public boolean isRow() {
        return res.getBoolean(R.bool.ab_config_row);
    }

    /** Further packages whose updates the About screen checks, after the host app. */
    public List<String> getSubApps() {
        return Arrays.asList(res.getStringArray(R.array.ab_config_sub_apps));
    }

    public String getSecondCheckUpdateAppPackageName() {
        List<String> subApps = getSubApps();
        return subApps.isEmpty() ? null : subApps.get(0);
    }

    @SuppressWarnings("deprecation")
    public boolean isBackgroundDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null || cm.getBackgroundDataSetting();
    }

    /** A style for the feedback screens' own action bar; 0 uses the system action bar. */
    public int getActionBarTheme() {
        return res.getInteger(R.integer.ab_config_action_bar_theme);
    }
}
