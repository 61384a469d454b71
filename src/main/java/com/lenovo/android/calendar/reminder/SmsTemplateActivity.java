package com.lenovo.android.calendar.reminder;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lenovo.android.calendar.R;

/**
 * Shows the kinds of bank and airline SMS from which card and flight reminders are read.
 */
public class SmsTemplateActivity extends Activity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.sms_template_title);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(TextUtils.join("\n\n", getResources().getStringArray(R.array.sms_template_labels)));
		setContentView(text);
	}
}
