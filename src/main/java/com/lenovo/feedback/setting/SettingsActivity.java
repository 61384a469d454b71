package com.lenovo.feedback.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.ex.chips.R;
import com.lenovo.feedback.BaseActivity;

/**
 * The user's contact (e-mail or phone), sent with each report so that a reply can reach them.
 */
public class SettingsActivity extends BaseActivity {
    private EditText mContactEt;

    public static String getContact(Context context) {
        return context.getSharedPreferences("feedback", Context.MODE_PRIVATE).getString("contact", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.configTheme();
        setContentView(R.layout.fb_activity_settings);
        super.configActionBar();
        setTitle(R.string.fb_my_information);
        mContactEt = (EditText) findViewById(R.id.contactEt);
        mContactEt.setText(getContact(this));
        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences("feedback", MODE_PRIVATE).edit()
                        .putString("contact", mContactEt.getText().toString().trim()).apply();
                Toast.makeText(SettingsActivity.this, R.string.fb_saved, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
