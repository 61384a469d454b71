/*
 * Plain item shown with the child row layout, whose constructor passes title and summary to the
 * base in the order that constructor expects.
 */
package com.lenovo.lenovoabout.info.model;

import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.lenovoabout.R;

public class InfoLeaf extends InfoItem {
    public InfoLeaf() {
    }

    public InfoLeaf(String title, String summary, Level level) {
        super(summary, title, level);
    }

    @Override
    public View inflateView(View convertView, LayoutInflater inflater) {
        return bindView(convertView, inflater, R.layout.dd_child_item);
    }
}
