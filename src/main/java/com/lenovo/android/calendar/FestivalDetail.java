package com.lenovo.android.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows a festival or a solar term, opened from the special-day notification. Extras:
 * "IsFestivalOrNot" (true: a festival of R.array.festivals, false: a solar term of
 * R.array.solar_terms) and "FestivalID", its index there (FestivalUtil's ids).
 */
public class FestivalDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean festival = getIntent().getBooleanExtra("IsFestivalOrNot", true);
		int id = getIntent().getIntExtra("FestivalID", -1);
		String[] names = getResources().getStringArray(festival ? R.array.festivals : R.array.solar_terms);
		String[] texts = getResources().getStringArray(festival ? R.array.festival_texts : R.array.solar_term_texts);
		if (id < 0 || id >= names.length) {
			finish();
			return;
		}
		setContentView(R.layout.festival_detail);
		setTitle(names[id]);
		((TextView) findViewById(R.id.festival_name)).setText(names[id]);
		((TextView) findViewById(R.id.festival_text)).setText(texts[id]);
	}
}
