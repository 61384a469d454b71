package com.lenovo.android.calendar.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.lenovo.android.calendar.R;

/**
 * The "more colours" screen of the widget configuration: a colour and its transparency. Done saves
 * the background as ARGB under "backgroundColor" and returns result code 1, which
 * WidgetConfigurationActivity waits for.
 */
public class BackgroundTransparencyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_background_transparency);
		final RadioGroup colors = (RadioGroup) findViewById(R.id.background_colors);
		final SeekBar alpha = (SeekBar) findViewById(R.id.background_alpha);
		int saved = PreferenceManager.getDefaultSharedPreferences(this).getInt("backgroundColor", 0x80000000);
		alpha.setProgress(Color.alpha(saved));
		findViewById(R.id.background_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int rgb = getResources().getColor(colorOf(colors.getCheckedRadioButtonId()));
				int color = (alpha.getProgress() << 24) | (rgb & 0xffffff);
				PreferenceManager.getDefaultSharedPreferences(BackgroundTransparencyActivity.this).edit()
						.putInt("backgroundColor", color).commit();
				setResult(1);
				finish();
			}
		});
	}

	private static int colorOf(int buttonId) {
		if (buttonId == R.id.background_white) {
			return R.color.background_color_light;
		} else if (buttonId == R.id.background_blue) {
			return R.color.widget_background_blue;
		}
		return R.color.background_color_dark;
	}
}
