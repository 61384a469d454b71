/*
 * Clickable report item that passes the text report of all its groups to ClipboardHelper.copy,
 * then shows a toast. The report is built at click time, so it reflects the groups' current
 * contents.
 */
package com.lenovo.lenovoabout.info.collect;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.lenovo.lenovoabout.ClipboardHelper;
import com.lenovo.lenovoabout.info.model.InfoGroup;

import java.util.ArrayList;

public class ClipboardAction extends ReportAction {
    public ClipboardAction(ArrayList<InfoGroup> infos) {
        super(infos, "拷贝到粘贴板", "将调试信息拷贝到粘贴板");
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        ClipboardHelper clipboard = new ClipboardHelper(context);
        clipboard.copy(buildReport());
        Toast.makeText(context, "已拷贝", Toast.LENGTH_LONG).show();
    }
}
