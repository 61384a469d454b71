package com.lenovo.feedback.feedback.query;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.R;
import com.lenovo.RPSFeedback.sdk.callbacklistener.OnQueryMessageListener;
import com.lenovo.RPSFeedback.sdk.model.local.Message;
import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;
import com.lenovo.RPSFeedback.sdk.task.QueryMessageTask;
import com.lenovo.RPSFeedback.sdk.task.TaskManager;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.util.NetworkUtil;
import com.lenovo.feedback.util.ToastUtil;

/**
 * The reports sent from this device and their replies, as QueryMessageTask reads them from the
 * server; reloaded after a new report is sent from here.
 */
public class MyFeedbackActivity extends BaseActivity {
    private Message[] mMessages = new Message[0];
    private MessageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskManager.init(this);
        if (getIntent().hasExtra("theme")) {
            FeedbackConfig.sTheme = getIntent().getStringExtra("theme");
        }
        super.configTheme();
        setContentView(R.layout.fb_activity_my_feedback);
        super.configActionBar();
        setTitle(R.string.fb_my_feedback);
        showAddFeedback();
        mAdapter = new MessageAdapter();
        ((ListView) findViewById(R.id.messageListView)).setAdapter(mAdapter);
        query();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fb_menu_my_feedback, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            query();
        }
    }

    void query() {
        if (!NetworkUtil.isNetworkConnected(this)) {
            ToastUtil.showNotNet(this);
            return;
        }
        QueryMessageTask task = new QueryMessageTask();
        task.init();
        task.setQueryMessageListener(new OnQueryMessageListener() {
            @Override
            public void onSuccess(final QueryMessageResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMessages = result.getMessages();
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFail(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyFeedbackActivity.this, getString(R.string.fb_query_fail) + " (" + errorCode + ")", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        TaskManager.execute(task);
    }

    class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMessages.length;
        }

        @Override
        public Object getItem(int position) {
            return mMessages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.fb_my_feedback_item, parent, false);
            }
            Message message = mMessages[position];
            ((TextView) convertView.findViewById(R.id.msgTitleTv)).setText(message.getTitle());
            ((TextView) convertView.findViewById(R.id.msgBodyTv)).setText(message.getBody());
            ((TextView) convertView.findViewById(R.id.msgReplyTv)).setText(
                    message.getReply() == null ? getString(R.string.fb_no_reply) : message.getReply());
            return convertView;
        }
    }
}
