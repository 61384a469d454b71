package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

/**
 * A small popup list under an anchor view. Each row shows a title from the titles array with the
 * icon at the same index of the icons array; a click reports the row position and the anchor's
 * tag, then closes the popup. Width and row height are given in dp.
 */
public class ActionPopupMenu {

    public interface ItemClickListener {
        void onItemClick(int position, Object tag);
    }

    private final ListPopupWindow popup;
    private final ItemClickListener listener;

    public ActionPopupMenu(Context context, int width, int height, int titlesArrayRes,
            int iconsArrayRes, ItemClickListener listener) {
        this.listener = listener;
        Resources res = context.getResources();
        final float density = res.getDisplayMetrics().density;
        final int rowHeight = (int) (height * density);
        final TypedArray icons = res.obtainTypedArray(iconsArrayRes);
        final int[] iconIds = new int[icons.length()];
        for (int i = 0; i < iconIds.length; i++) {
            iconIds[i] = icons.getResourceId(i, 0);
        }
        icons.recycle();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, res.getStringArray(titlesArrayRes)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setMinHeight(rowHeight);
                view.setCompoundDrawablePadding((int) (8 * density));
                view.setCompoundDrawablesWithIntrinsicBounds(
                        position < iconIds.length ? iconIds[position] : 0, 0, 0, 0);
                return view;
            }
        };
        popup = new ListPopupWindow(context);
        popup.setAdapter(adapter);
        popup.setWidth((int) (width * density));
        popup.setModal(true);
    }

    public void show(final View anchor) {
        popup.setAnchorView(anchor);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                listener.onItemClick(position, anchor.getTag());
            }
        });
        popup.show();
    }
}
