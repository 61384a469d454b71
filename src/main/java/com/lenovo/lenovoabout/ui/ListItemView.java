package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lenovoabout.R;

/**
 * A row of the About screen: a title (android:text in a layout), a summary that starts hidden, and
 * an arrow. Checked rows are highlighted.
 */
public class ListItemView extends LinearLayout {
    TextView titleView;
    TextView summaryView;
    ImageView arrowView;

    public ListItemView(Context context) {
        this(context, null);
    }

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.ab_list_item_bg);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.ab_list_item, this, true);
        titleView = (TextView) findViewById(R.id.abItemTitle);
        summaryView = (TextView) findViewById(R.id.abItemSummary);
        arrowView = (ImageView) findViewById(R.id.abItemArrow);
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        titleView.setText(ta.getText(0));
        ta.recycle();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    public void setSummary(int resId) {
        summaryView.setText(resId);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public CharSequence getSummary() {
        return summaryView.getText();
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setSummaryVisibility(int visibility) {
        summaryView.setVisibility(visibility);
    }

    public void setArrowVisibility(int visibility) {
        arrowView.setVisibility(visibility);
    }

    public void setChecked(boolean checked) {
        setActivated(checked);
    }

    /** Shows what the other row shows: its texts and which parts are visible. */
    public void copy(ListItemView other) {
        titleView.setText(other.titleView.getText());
        titleView.setVisibility(other.titleView.getVisibility());
        summaryView.setText(other.summaryView.getText());
        summaryView.setVisibility(other.summaryView.getVisibility());
        arrowView.setVisibility(other.arrowView.getVisibility());
    }
}
