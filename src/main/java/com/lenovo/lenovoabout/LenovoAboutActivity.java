package com.lenovo.lenovoabout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lenovoabout.api.AboutConfig;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.ui.tab.MainTabController;
import com.lenovo.lenovoabout.ui.tab.TabController;
import com.lenovo.lenovoabout.ui.tab.UpdateTabController;
import com.lenovo.lenovoabout.update.LocalAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The About screen: the app's icon and version, its contacts (from AboutConfig), the feedback row
 * and the update rows. List 1 shows every contact, list 2 every update row; a tablet in landscape
 * keeps the main rows beside them.
 */
public class LenovoAboutActivity extends Activity {
    AboutConfig mAboutConfig;
    NetworkHelper mNetworkHelper;
    ToastHelper mToastHelper;
    CmccPromptHelper mCmccPromptHelper;

    ListItemView tivQQGroup, tivSina, tivEmail, tivContact, tivWebsite, tivWeixin, tivBBS, tivOtherOne, tivOtherTwo;

    private View centerView, contactsList, updatesList;
    private TabController tabController;
    private final List<AboutSection> sections = new ArrayList<AboutSection>();
    private int listIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lenovo_about);
        mAboutConfig = new AboutConfig(this);
        mNetworkHelper = new NetworkHelper(this);
        mToastHelper = new ToastHelper(this);
        mCmccPromptHelper = new CmccPromptHelper(this, mAboutConfig);

        tivContact = (ListItemView) findViewById(R.id.tivContact);
        tivEmail = bindContact(R.id.tivEmail, mAboutConfig.getEmail());
        tivQQGroup = bindContact(R.id.tivQQGroup, mAboutConfig.getQQGroup());
        tivSina = bindContact(R.id.tivSina, mAboutConfig.getWeibo());
        tivWebsite = bindContact(R.id.tivWebsite, mAboutConfig.getWebSite());
        tivWeixin = bindContact(R.id.tivWeixin, mAboutConfig.getWeixin());
        tivBBS = bindContact(R.id.tivBBS, mAboutConfig.getBBS());
        tivOtherOne = bindContact(R.id.tivOtherOne, mAboutConfig.getOtherOneValue());
        tivOtherTwo = bindContact(R.id.tivOtherTwo, mAboutConfig.getOtherTwoValue());
        centerView = findViewById(R.id.llCenter);
        contactsList = findViewById(R.id.llContacts);
        updatesList = findViewById(R.id.llUpdates);

        LocalAppInfo appInfo = new LocalAppInfo(this);
        ((TextView) findViewById(R.id.tvVersion)).setText(appInfo.appName + " " + appInfo.versionName);
        if (mAboutConfig.isCmcc() || mAboutConfig.isRow()) {
            findViewById(R.id.tivCheckUpdate).setVisibility(View.GONE);
        }

        tabController = getResources().getBoolean(R.bool.ab_tablet_land)
                ? new UpdateTabController(this) : new MainTabController(this);
        tabController.init();
        sections.add(new ContactsSection(this));
        sections.add(new FeedbackEntry(this));
        sections.add(new UpdateListPresenter(this));
        sections.add(new AboutEasterEgg(this));
        for (AboutSection section : sections) {
            section.init();
        }
        displayList(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AboutSection section : sections) {
            section.resume();
        }
    }

    @Override
    public void onBackPressed() {
        if (!tabController.handleBack()) {
            super.onBackPressed();
        }
    }

    public void displayList(int index) {
        tabController.showIndex(index);
        contactsList.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        updatesList.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    }

    public void setListIndex(int index) {
        listIndex = index;
    }

    public int getListIndex() {
        return listIndex;
    }

    public void hideCenterView() {
        centerView.setVisibility(View.GONE);
    }

    public void showCenterView() {
        centerView.setVisibility(View.VISIBLE);
    }

    /**
     * A click writes an e-mail to an address, opens a web address, and copies anything else (a QQ
     * group, an account name).
     */
    private ListItemView bindContact(int id, final String value) {
        ListItemView item = (ListItemView) findViewById(id);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (value.contains("@") && !value.startsWith("@") && !value.contains("://")) {
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value)));
                        return;
                    } else if (value.startsWith("http://") || value.startsWith("https://")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                        return;
                    }
                } catch (Exception e) {
                    // no app for it: copy it instead
                }
                new ClipboardHelper(LenovoAboutActivity.this).copy(value);
                mToastHelper.show(R.string.ab_copied);
            }
        });
        return item;
    }

    static class NetworkHelper {
        private final Context context;

        NetworkHelper(Context context) {
            this.context = context;
        }

        boolean isAvailable() {
            NetworkInfo info = activeNetwork();
            return info != null && info.isConnected();
        }

        boolean isWifi() {
            NetworkInfo info = activeNetwork();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        }

        private NetworkInfo activeNetwork() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        }
    }

    static class ToastHelper {
        private final Context context;

        ToastHelper(Context context) {
            this.context = context;
        }

        void show(int resId) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Operator (CMCC) builds ask before going online, until the user ticks "don't ask again";
     * other builds go on at once.
     */
    static class CmccPromptHelper {
        private final Context context;
        private final AboutConfig config;

        CmccPromptHelper(Context context, AboutConfig config) {
            this.context = context;
            this.config = config;
        }

        void runWithPrompt(final String key, final Runnable action) {
            final SharedPreferences prefs = context.getSharedPreferences("about_config", Context.MODE_PRIVATE);
            if (!config.isCmcc() || prefs.getBoolean(key, false)) {
                action.run();
                return;
            }
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_cta_prompt, null);
            ((TextView) view.findViewById(R.id.lenovo_cta_alert)).setText(R.string.ab_cta_network);
            final CheckBox noPrompt = (CheckBox) view.findViewById(R.id.lenovo_about_cmcc_checkbox);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.lenovo_about_prompt)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(key, noPrompt.isChecked()).apply();
                            action.run();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
