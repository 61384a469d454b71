/*
 * Shows a list of InfoGroup entries in an alert dialog, with subclasses supplying the groups
 * through loadGroups. The dialog and its list are built once, lazily, and reused. Each time the
 * dialog is opened while not already visible, loadGroups is called again and its result replaces
 * the adapter's content, so the list reflects the data at that opening.
 */
package com.lenovo.lenovoabout.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ExpandableListView;

import com.lenovo.lenovoabout.R;
import com.lenovo.lenovoabout.info.model.InfoGroup;

import java.util.ArrayList;

/**
 *  显示InfoGroup 的对话框。
 */
abstract public class InfoDialog {
    protected Context context;
    String title;
    InfoAdapter adapter;
    LayoutInflater inflater;
    ExpandableListView listView;
    Dialog dialog;

    public InfoDialog(Context context, String title) {
        this.context = context;
        this.title = title;
        this.inflater = LayoutInflater.from(this.context);
        this.adapter = new InfoAdapter(this.context);
    }

    abstract protected ArrayList<InfoGroup> loadGroups(Context context);

    /**
     * 简单的显示对话框
     */
    public void show2() {
        if (this.dialog == null) {
            // The layout's root must be an ExpandableListView, because it is cast directly.
            this.listView = (ExpandableListView) this.inflater.inflate(R.layout.dd_content, null);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnChildClickListener(this.adapter);
            this.listView.setOnGroupClickListener(this.adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(this.title);
            builder.setView(this.listView);
            // A null listener still dismisses the dialog when OK is pressed.
            builder.setPositiveButton(android.R.string.ok, null);

            this.dialog = builder.create();
        }

        if (!this.dialog.isShowing()) {
            this.adapter.setGroups(loadGroups(this.context));
            this.dialog.show();
        }
    }
}
