package com.lenovo.feedback.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.ex.chips.R;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.bean.ModuleTypeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the app modules that ModuleTypeActivity set aside, then opens the report for it.
 */
public class ModuleAppChooseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.configTheme();
        setContentView(R.layout.fb_activity_module_type);
        super.configActionBar();
        setTitle(R.string.fb_specific_app);
        mFeedbackApplication.getActivities().add(this);

        final List<ModuleTypeBean> modules = new ArrayList<ModuleTypeBean>(ModuleTypeActivity.mAppModuleTypeList);
        List<String> names = new ArrayList<String>();
        for (ModuleTypeBean module : modules) {
            names.add(module.name);
        }
        ListView listView = (ListView) findViewById(R.id.moduleListView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                Intent intent = new Intent(ModuleAppChooseActivity.this, FeedbackActivity.class);
                intent.putExtras(getIntent());
                intent.setDataAndType(getIntent().getData(), "image/*");
                intent.putExtra("bugModuleType", modules.get(index).component);
                intent.putExtra("entry", "about");
                intent.putExtra("theme", FeedbackConfig.sTheme);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFeedbackApplication.getActivities().remove(this);
    }
}
