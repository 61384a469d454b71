/*
 * Clickable report item that hands the text report to an email app through a send intent, with the
 * configured address as recipient and a fixed subject.
 */
package com.lenovo.lenovoabout.info.collect;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lenovo.lenovoabout.info.model.InfoGroup;

import java.util.ArrayList;

public class EmailAction extends ReportAction {
    String email;

    public EmailAction(ArrayList<InfoGroup> infos, String email) {
        super(infos, "发送邮件", "发送本页调试信息到: " + email);
        this.email = email;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email});
        intent.putExtra(Intent.EXTRA_SUBJECT, "About 调试信息");
        String text = buildReport();
        intent.putExtra(Intent.EXTRA_TEXT, text);

        Context context = v.getContext();
        // startActivity throws when no app can handle the intent, and that case is turned into a
        // toast instead of a crash.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "找不到电子邮件客户端", Toast.LENGTH_LONG).show();
        }
    }
}
