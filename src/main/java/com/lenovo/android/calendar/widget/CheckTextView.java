/*
 * A TextView that switches between a normal and a checked background each time it is clicked. The
 * "Index" XML attribute picks which pair of drawables it uses; index 4 has the same drawable for
 * both states.
 */
package com.lenovo.android.calendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lenovo.android.calendar.R;

public class CheckTextView extends TextView {

	private int[] normalBackgroundIds = { R.drawable.cmcc_item_contants_normal,
			R.drawable.cmcc_item_back_normal,
			R.drawable.cmcc_item_pager_normal,
			R.drawable.cmcc_item_hoilday_normal, R.drawable.cmcc_item_5};

	private int[] checkedBackgroundIds = {
			R.drawable.cmcc_item_contants_check,
			R.drawable.cmcc_item_back_check, R.drawable.cmcc_item_pager_check,
			R.drawable.cmcc_item_hoilday_check,
			R.drawable.cmcc_item_5};

	private int index;
	private boolean checked = false;

	/**
	 * Reads the "Index" attribute with a null namespace, defaulting to 0. That value must be 0 to
	 * 4 before setCheck runs, or the array lookup throws.
	 */
	public CheckTextView(Context context, AttributeSet attr) {
		super(context, attr);
		index = attr.getAttributeIntValue(null, "Index", 0);
		setCheck(checked);
		setOnClickListener(clickListener);
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Stores the state and swaps the background from the array for that state.
	 */
	public void setCheck(boolean isChek) {
		checked = isChek;
		if (checked) {
			setBackgroundResource(checkedBackgroundIds[index]);
		} else {
			setBackgroundResource(normalBackgroundIds[index]);
		}
	}

	OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			setCheck(!checked);
		}
	};
}
