/*
 * Clickable report item that writes the text report to a fixed file path, replacing any existing
 * file, and shows a toast on success. The text is encoded with the platform default charset. On
 * any failure the stack trace is printed and no toast appears.
 */
package com.lenovo.lenovoabout.info.collect;

import android.view.View;
import android.widget.Toast;

import com.lenovo.lenovoabout.info.model.InfoGroup;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class SaveFileAction extends ReportAction {
    String path;


    public SaveFileAction(ArrayList<InfoGroup> infos, String path) {
        super(infos, "保存调试信息", "保存调试信息到文件" + path);
        this.path = path;
    }

    @Override
    public void onClick(View v) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(this.path);
            fileOutputStream.write(buildReport().getBytes());
            fileOutputStream.close();
            Toast.makeText(v.getContext(), "已保存到文件", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
