package com.lenovo.feedback.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.android.ex.chips.R;
import com.lenovo.feedback.util.NetworkUtil;

/**
 * Warns that going on uses mobile data. On Wi-Fi, or once the user ticked "don't warn again"
 * (the preference prefKey), it goes on at once.
 */
public class DialogModel {
	public interface DialogListener {
		void onNotConfirmContinue();

		void onCancel();
	}

	private final Context mContext;

	public DialogModel(Context context) {
		mContext = context;
	}

	public void isConfirmFlowSubmit(final String prefKey, final DialogListener listener) {
		final SharedPreferences prefs = mContext.getSharedPreferences("feedback", Context.MODE_PRIVATE);
		if (prefs.getBoolean(prefKey, false) || NetworkUtil.isWifiConnected(mContext)) {
			listener.onNotConfirmContinue();
			return;
		}
		View view = View.inflate(mContext, R.layout.fb_dialog_flow, null);
		final CheckBox noWarn = (CheckBox) view.findViewById(R.id.noWarnCheckBox);
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.fb_flow_title)
				.setView(view)
				.setPositiveButton(R.string.fb_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(prefKey, noWarn.isChecked()).apply();
						listener.onNotConfirmContinue();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setCancelable(false)
				.show();
	}
}
