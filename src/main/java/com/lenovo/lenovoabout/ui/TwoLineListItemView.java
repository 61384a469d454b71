package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.view.View;

/**
 * A row made in code that shows its summary under the title from the start.
 */
public class TwoLineListItemView extends ListItemView {
    public TwoLineListItemView(Context context) {
        super(context);
        setSummaryVisibility(View.VISIBLE);
    }
}
