/*
 * Shows each backup folder in a one-line list row as a formatted date and time. Row views are
 * recycled through a ViewHolder kept in the view's tag. Each folder name is parsed as milliseconds
 * since the epoch and formatted with DateUtils.
 */
package com.lenovo.android.calendar.common.backup;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class RestoreFileAdapter extends ArrayAdapter<File> {

    private Context context;
    public RestoreFileAdapter(Context context, ArrayList<File> eventlist) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default row view.
        super(context, 0, eventlist);
        this.context = context;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        File file = getItem(position);
        ViewHolder holder;
        // Inflation and the findViewById lookup happen only for new rows; a recycled view already
        // carries its holder through setTag below.
        if (view == null) {
            // No recycled view, inflate a new one
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(android.R.id.text1);
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        if (holder.textView != null) {
            String name = file.getName();
            Log.i("SelectRestoreAdapter", "yykkmm file name:"+name);
            // The name must be all digits, as BackupFileLoader ensures for the items it returns. A
            // name such as 1400000000000 is read as that many milliseconds and shown with date,
            // year and time.
            long time = Long.parseLong(name);
            holder.textView.setText(DateUtils.formatDateTime(
                    context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_TIME));
        }
        
        return view;
    }
    
    public final class ViewHolder {
        TextView textView;
    }
}
