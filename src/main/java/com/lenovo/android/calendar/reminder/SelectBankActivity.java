package com.lenovo.android.calendar.reminder;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lenovo.android.calendar.R;

/**
 * Lists the banks a card reminder can name; the one tapped is returned as extra_key_bank.
 */
public class SelectBankActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.select_bank_title);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(R.array.bank_labels)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("extra_key_bank", (String) l.getItemAtPosition(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
