/*
 * Lets the user pick which module a feedback report is about, then forwards the caller's
 * screenshot URI and app/version extras to the next screen. prepareData builds the list from a
 * JSON file on external storage, falls back to the bundled raw list when that is missing, empty or
 * unreadable, and splits it into system and app modules. It then fetches the server's copy, and
 * onRequestCallback saves that copy to external storage when its version differs, so a later
 * launch reads it. initExtras runs first so the click handler can forward its fields, and
 * setListeners binds the adapter to the list prepareData filled, so prepareData must run before
 * it. The appended last row always opens the app chooser; every other row opens FeedbackActivity
 * with that module's component.
 */
package com.lenovo.feedback.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.R;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.bean.ModuleTypeBean;
import com.lenovo.feedback.db.DbHelper;
import com.lenovo.feedback.model.DialogModel;
import com.lenovo.feedback.network.IRequestCallbackListener;
import com.lenovo.feedback.network.NetworkModel;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 子模块选择页面
 */
public class ModuleTypeActivity extends BaseActivity implements IRequestCallbackListener {

    public static final int REQUEST_CODE_MODULE_TYPE = 100001;
    public static final int RESULT_CODE_MODULE_TYPE = 200001;

    private List<ModuleTypeBean> mModuleTypeList = null;// 模块信息列表
    private List<ModuleTypeBean> mSysModuleTypeList = new ArrayList<ModuleTypeBean>();// 系统模块列表
    /**
     * Public and static, so one list is shared by every instance; prepareData clears and refills
     * it on each run.
     */
    public static List<ModuleTypeBean> mAppModuleTypeList = new ArrayList<ModuleTypeBean>();// 应用模块列表

    private NetworkModel mNetworkModel;

    private Uri mPicUri; //待反馈图片的URI

    private String mPkgName;
    private String mAppName;
    private String mVersionName; // 版本显示名称(如1.0.0.1018.URP.1292)
    private String mUpdateTime;
    private String mVersionType; // 版本类型（如URP,ROW）
    private int mVersionCode;

    private ListView moduleListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the database helper before any other work in this screen.
        DbHelper.init(this);
        // The theme extra is kept in a static so the same value can be passed on to whichever
        // screen is opened next.
        FeedbackConfig.sTheme = getIntent().getStringExtra("theme");
        super.configTheme();
        LogUtil.log(getClass(), "进入模块类型选择界面ModuleTypeActivity");
        setContentView(R.layout.fb_activity_module_type);
        super.configActionBar();
        // Registers this activity in the application's list; onDestroy removes it again.
        mFeedbackApplication.getActivities().add(this);

        mNetworkModel = NetworkModel.getNetworkModel();

        initExtras();
        // Loading the list and wiring the click handler happen only inside this callback, while
        // setViews below always runs, so the title is set even if the list is never built.
        new DialogModel(mContext).isConfirmFlowSubmit("isNoWarnFlowModuleType", new DialogModel.DialogListener() {
            @Override
            public void onNotConfirmContinue() {
                prepareData();
                findViews();
                setListeners();
            }
            @Override
            public void onCancel() {

            }
        });
        setViews();
    }

    @Override
    protected void prepareData() {
        super.prepareData();
        try {
            File sdFile = new File(Environment.getExternalStorageDirectory(), ".modules.json");
            if (!sdFile.exists()) {
                LogUtil.log(getClass(), "MODULE_TYPE_JSON_FILE is not exist");
                mModuleTypeList = null;
            } else {
                String fileContent = FileUtils.readFile(sdFile);
                // Any exception from reading or parsing is caught below and treated like a missing
                // file.
                mModuleTypeList = FeedbackModel.getInstance(mContext).parseResponseJson(fileContent);
            }
        } catch (Exception e) {
            LogUtil.error(getClass(), "read sdCard MODULE_TYPE_JSON_FILE Exception", e);
            mModuleTypeList = null;
        }
        // An empty parse result also falls back to the raw resource, not only a failed read.
        if (mModuleTypeList == null || mModuleTypeList.size() == 0) {
            // parse common modules from raw res
            mModuleTypeList = FeedbackModel.getInstance(mContext).parseModuleFromRaw();
        }

        if (mModuleTypeList != null && mModuleTypeList.size() > 0) {
            // parsing to system modules and apps
            String catalogCondition = "";
            mAppModuleTypeList.clear();
            mSysModuleTypeList.clear();
            for (ModuleTypeBean moduleType : mModuleTypeList) {
                if (TextUtils.isEmpty(catalogCondition)) {
                    catalogCondition = moduleType.catalog;
                }
                if (moduleType.catalog.equals(catalogCondition)) {
                    mSysModuleTypeList.add(moduleType);
                } else {
                    mAppModuleTypeList.add(moduleType);
                }
            }
            // Synthetic entry with only a name, always appended last; the click handler and the
            // adapter both find it by being the final position.
            ModuleTypeBean appModuleType = new ModuleTypeBean();
            appModuleType.name = getString(R.string.fb_specific_app);
            mSysModuleTypeList.add(appModuleType);
        }
        // get modules from server to compare
        String url = System.getProperty("com.lenovo.feedback.files.host", "http://feedback-files.example") + "/feedbackWeb/script/module.txt";
        mNetworkModel.sendGetRequest(url, this);
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        mPicUri = getIntent().getData();
        mPkgName = getIntent().getStringExtra("pkgname");
        mAppName = getIntent().getStringExtra("appName");
        mVersionCode = getIntent().getIntExtra("version_code", -1);
        mVersionName = getIntent().getStringExtra("version_name");
        mUpdateTime = getIntent().getStringExtra("update_time");
        mVersionType = getIntent().getStringExtra("version_type");
    }

    @Override
    protected void findViews() {
        super.findViews();
        moduleListView = (ListView) findViewById(R.id.moduleListView);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        moduleListView.setAdapter(new MyGridViewAdapter(this, mSysModuleTypeList));
        moduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                LogUtil.log(getClass(), "onClickFeedbackItem:" + index);
                try {
                    // The last index is the synthetic entry, which has no component, so it opens
                    // the app chooser instead of the feedback form.
                    if (index == mSysModuleTypeList.size() - 1) {
                        // go to 应用类型选择界面ModuleAppChooseActivity
                        Intent intent = new Intent(ModuleTypeActivity.this, ModuleAppChooseActivity.class);
                        intent.putExtra("theme", FeedbackConfig.sTheme);
                        intent.setDataAndType(mPicUri, "image/*");

                        intent.putExtra("pkgname", mPkgName);
                        intent.putExtra("appName", mAppName);
                        intent.putExtra("version_code", mVersionCode);
                        intent.putExtra("version_name", mVersionName);
                        intent.putExtra("update_time", mUpdateTime);
                        intent.putExtra("version_type", mVersionType);
                        startActivity(intent);
                    } else {
                        // go to 报错模块选择界面FeedbackActivity
                        ModuleTypeBean clickModuleType = mSysModuleTypeList.get(index);
                        Intent intent = new Intent(ModuleTypeActivity.this, FeedbackActivity.class);
                        intent.putExtra("bugModuleType", clickModuleType.component);
                        intent.putExtra("entry", "about");
                        intent.putExtra("theme", FeedbackConfig.sTheme);
                        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);// 允许多个相同页面共存
                        intent.setDataAndType(mPicUri, "image/*");

                        intent.putExtra("pkgname", mPkgName);
                        intent.putExtra("appName", mAppName);
                        intent.putExtra("version_code", mVersionCode);
                        intent.putExtra("version_name", mVersionName);
                        intent.putExtra("update_time", mUpdateTime);
                        intent.putExtra("version_type", mVersionType);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    LogUtil.error(getClass(), "onClickFeedbackItem", e);
                }
            }
        });
    }

    @Override
    protected void setViews() {
        super.setViews();
        setTitle(R.string.fb_choose_module);
        super.hideBackButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFeedbackApplication.getActivities().remove(this);
    }

    @Override
    public void onRequestCallback(Integer stat, String url, String result) {
        // Only status 0 does anything; the negative statuses and any other value are ignored.
        switch (stat) {
            case -2:
                break;
            case -1:
                break;
            case -3:
                break;
            case 0:
                // save the server's modules when their version differs from the local one
                if (mModuleTypeList != null && mModuleTypeList.size() > 0) {
                    // The local version is read from the first item only, so the whole list is
                    // assumed to share one version.
                    String oldVersion = mModuleTypeList.get(0).version;
                    String newVersion = FeedbackModel.getInstance(mContext).getVersion(result);
                    // The file is rewritten only when the server gives a non-empty version that
                    // differs, for example local 3 against server 4; an equal version leaves the
                    // file as it is.
                    if (!TextUtils.isEmpty(newVersion) && !newVersion.equals(oldVersion)) {
                        FileUtils.writeFileToSdCard(result, ".modules.json");
                    }
                }
                break;
        }
    }

    /**
     * Adapter over the system list; it holds the list passed in, so later changes to that list
     * show on the next redraw.
     */
    public class MyGridViewAdapter extends BaseAdapter {
        List<ModuleTypeBean> moduleTypeList;

        public MyGridViewAdapter(Context context, List<ModuleTypeBean> moduleTypeList) {
            this.moduleTypeList = moduleTypeList;
        }

        public int getCount() {
            return moduleTypeList.size();
        }

        public Object getItem(int position) {
            return moduleTypeList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through a ViewHolder kept in the row's tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LinearLayout.inflate(mContext, R.layout.fb_module_gridview_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.moduleNameTv);
                holder.imgView = (ImageView) convertView.findViewById(R.id.arrowImgView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ModuleTypeBean moduleType = (ModuleTypeBean) getItem(position);

            // The arrow is set visible or gone on every bind, because a recycled row may still
            // carry the previous row's state; only the last row, which opens the app chooser,
            // shows it.
            if (position == getCount() - 1) {
                holder.imgView.setVisibility(View.VISIBLE);
            } else {
                holder.imgView.setVisibility(View.GONE);
            }
            holder.textView.setText(moduleType.name);

            return convertView;
        }

        private class ViewHolder {
            TextView textView;
            ImageView imgView;
        }
    }
}
