package com.lenovo.feedback.feedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.R;
import com.lenovo.RPSFeedback.sdk.callbacklistener.OnSendMessageListener;
import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.RPSFeedback.sdk.model.server.UploadParam;
import com.lenovo.RPSFeedback.sdk.task.CommitMessageTask;
import com.lenovo.RPSFeedback.sdk.task.TaskManager;
import com.lenovo.RPSFeedback.sdk.util.Constants;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.db.DbHelper;
import com.lenovo.feedback.setting.SettingsActivity;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.NetworkUtil;
import com.lenovo.feedback.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a report: the module (extra bugModuleType, else the calling app), the text and an
 * optional image (the intent's data or one picked), sent through CommitMessageTask. On success
 * every open feedback screen closes.
 */
public class FeedbackActivity extends BaseActivity {
    private static final int REQUEST_PICK_IMAGE = 1;

    private String mModule;
    private String mPkgName;
    private Uri mPicUri;
    private EditText mContentEt;
    private ImageView mImageIv;
    private Button mSendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DbHelper.init(this);
        TaskManager.init(this);
        if (getIntent().hasExtra("theme")) {
            FeedbackConfig.sTheme = getIntent().getStringExtra("theme");
        }
        super.configTheme();
        setContentView(R.layout.fb_activity_feedback);
        super.configActionBar();
        mFeedbackApplication.getActivities().add(this);
        initExtras();
        findViews();
        setListeners();
        setViews();
    }

    @Override
    protected void initExtras() {
        mPkgName = getIntent().getStringExtra("pkgname");
        if (mPkgName == null) {
            mPkgName = getPackageName();
        }
        mModule = getIntent().getStringExtra("bugModuleType");
        if (TextUtils.isEmpty(mModule)) {
            mModule = mPkgName;
        }
        mPicUri = getIntent().getData();
    }

    @Override
    protected void findViews() {
        mContentEt = (EditText) findViewById(R.id.contentEt);
        mImageIv = (ImageView) findViewById(R.id.imageIv);
        mSendBtn = (Button) findViewById(R.id.sendBtn);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.moduleTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, ModuleTypeActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("theme", FeedbackConfig.sTheme);
                intent.setData(mPicUri);
                startActivity(intent);
            }
        });
        findViewById(R.id.addImageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                } catch (Exception e) {
                    LogUtil.error(getClass(), "pick image", e);
                }
            }
        });
        findViewById(R.id.serviceTipTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FeedbackActivity.this, WebTipActivity.class));
            }
        });
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void setViews() {
        setTitle(R.string.fb_feedback);
        showMyFeedback();
        showMyInformation();
        ((TextView) findViewById(R.id.moduleTv)).setText(getString(R.string.fb_module) + ": " + mModule);
        showImage();
    }

    private void showImage() {
        mImageIv.setVisibility(mPicUri == null ? View.GONE : View.VISIBLE);
        if (mPicUri != null) {
            try {
                InputStream in = getContentResolver().openInputStream(mPicUri);
                mImageIv.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (Exception e) {
                LogUtil.error(getClass(), "show image " + mPicUri, e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fb_menu_feedback, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            mPicUri = data.getData();
            showImage();
        }
    }

    void send() {
        final String content = mContentEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.fb_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtil.isNetworkConnected(this)) {
            ToastUtil.showNotNet(this);
            return;
        }
        CommitMessageTask task = new CommitMessageTask();
        task.init();
        task.setMsgTitle(mModule);
        task.setMsgBody(content);
        task.setMsgLabel(SettingsActivity.getContact(this));
        UploadParam.MsgInfo msgInfo = task.getUploadParamJson().getMsgInfo();
        if (mPicUri != null) {
            File image = copyImage(msgInfo.getMessageID());
            if (image != null) {
                // parts and attachments are matched by position: 0 the text, 1 the image
                msgInfo.setDataType(Constants.MsgConstants.DataType.MSG.name() + "," + Constants.MsgConstants.DataType.IMAGE.name());
                msgInfo.setLocalFileName("msg," + image.getName());
                List<FileAttachment> attachments = new ArrayList<FileAttachment>();
                attachments.add(null);
                attachments.add(new FileAttachment(image.getAbsolutePath()));
                task.setAttachment(attachments);
            }
        }
        DbHelper.getInstance().saveMessage(msgInfo.getMessageID(), mModule, content, 0);
        mSendBtn.setEnabled(false);
        TaskManager.setSendMessageListener(new OnSendMessageListener() {
            @Override
            public void onSuccess(final String messageID) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DbHelper.getInstance().saveMessage(messageID, mModule, content, 1);
                        Toast.makeText(FeedbackActivity.this, R.string.fb_send_success, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        for (Activity activity : new ArrayList<Activity>(mFeedbackApplication.getActivities())) {
                            activity.finish();
                        }
                    }
                });
            }

            @Override
            public void onFail(final String messageID, final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DbHelper.getInstance().saveMessage(messageID, mModule, content, -1);
                        Toast.makeText(FeedbackActivity.this, getString(R.string.fb_send_fail) + " (" + errorCode + ")", Toast.LENGTH_SHORT).show();
                        mSendBtn.setEnabled(true);
                    }
                });
            }
        });
        TaskManager.execute(task);
    }

    private File copyImage(String messageId) {
        File file = new File(getCacheDir(), "fb_" + messageId + ".png");
        try {
            InputStream in = getContentResolver().openInputStream(mPicUri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            LogUtil.error(getClass(), "copy image " + mPicUri, e);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFeedbackApplication.getActivities().remove(this);
    }
}
