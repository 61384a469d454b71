/*
 * Builds the list of per-package update rows: one for the host app and one for each sub-app from
 * AboutConfig whose updates are supported. Each row is a new TwoLineListItemView in the
 * check-updates container, driven by its own UpdateCheckItem with status shown in the summary.
 * resume and refreshStatus pass on to every row, and they do nothing before init has filled
 * helpers.
 */
package com.lenovo.lenovoabout;

import android.view.View;
import android.widget.LinearLayout;

import com.lenovo.lenovoabout.api.AboutConfig;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.ui.TwoLineListItemView;
import com.lenovo.lenovoabout.update.base.UpdateSupportChecker;

import java.util.ArrayList;
import java.util.List;

public class UpdateListPresenter implements StatusSection {
    LenovoAboutActivity activity;
    LinearLayout checkUpdatesContainer;
    ListItemView checkUpdateItem;
    ArrayList<UpdateCheckItem> helpers = new ArrayList<UpdateCheckItem>();
    UpdateSupportChecker updateHelper;
    List<String> subApps;
    AboutConfig aboutConfig;


    public UpdateListPresenter(LenovoAboutActivity activity) {
        this.activity = activity;
        this.aboutConfig = new AboutConfig(activity);
        this.subApps = aboutConfig.getSubApps();

        updateHelper = new UpdateSupportChecker(activity);
    }

    @Override
    public void init() {
        this.checkUpdateItem = (ListItemView) activity.findViewById(R.id.tivCheckUpdate);
        this.checkUpdatesContainer = (LinearLayout) activity.findViewById(R.id.llCheckUpdates);
        this.checkUpdateItem.setArrowVisibility(View.VISIBLE);

        // The main check-update row only opens list 2 through the activity; checking happens in
        // the per-package rows.
        checkUpdateItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.displayList(2);
            }
        });

        addUpdateItem(activity.getPackageName());
        for (String subApp : subApps) {
            addUpdateItem(subApp);
        }

        // Helpers are bound after all rows are added, in list order: the host first, then the
        // sub-apps.
        bindHelpers();
    }

    void addUpdateItem(String packageName) {
        // An unsupported package gets no row and no helper.
        if (updateHelper.isSupported(packageName)) {
            ListItemView l = new TwoLineListItemView(activity);
            l.setSummaryVisibility(View.VISIBLE);
            l.setArrowVisibility(View.VISIBLE);
            // -2 is LayoutParams.WRAP_CONTENT, so each row is full width and as tall as its
            // content.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -2);
            checkUpdatesContainer.addView(l, lp);
            UpdateCheckItem m = new UpdateCheckItem(activity, l, packageName, false);
            helpers.add(m);
        }
    }

    void bindHelpers() {
        for (UpdateCheckItem checkItem : helpers) {
            checkItem.init();
        }
    }

    void resumeHelpers() {
        for (UpdateCheckItem checkItem : helpers) {
            // Resume reloads each package's version before refreshing, while refreshHelpers only
            // re-reads status.
            checkItem.reloadVersionAndRefresh();
        }
    }

    void refreshHelpers() {
        for (UpdateCheckItem checkItem : helpers) {
            checkItem.refreshStatus();
        }
    }

    @Override
    public void resume() {
        resumeHelpers();
    }

    @Override
    public void refreshStatus() {
        refreshHelpers();
    }

}
