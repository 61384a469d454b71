/*
 * Binds a list of files to rows that show each file's name, its last-modified time and a check box
 * mirroring the given ListView's checked state for that position. Rows are recycled through a
 * holder attached as the view tag, so each row's views are looked up once, when it is inflated.
 */
package com.lenovo.android.calendar.selectevent;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<File> {

    private Context context;
    private ListView listView;

    public FileListAdapter(Context context, ArrayList<File> files, ListView listView) {
        // The resource id 0 is never used for inflation, because getView builds every row itself.
        super(context, 0, files);
        this.context = context;
        this.listView = listView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final File file = getItem(position);
        ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_file_item, null);
			holder = new ViewHolder();
			holder.fileNameView = (TextView) convertView.findViewById(R.id.TVFileName);
			holder.fileTimeView = (TextView) convertView.findViewById(R.id.TVFileTime);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.CBFileSelect);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		if (holder.checkBox != null) {
			// Checked state lives in the ListView, not in the adapter, so a recycled row is reset
			// from it on every bind.
			holder.checkBox.setChecked(listView.isItemChecked(position));
		}
		if (holder.fileNameView != null) {
			String fileName = file.getName();
			holder.fileNameView.setText(fileName);
		}
		if (holder.fileTimeView != null) {
			long time = file.lastModified();
			String fileTime = DateFormat.format("yyyyMMdd kk:mm", time).toString();
			holder.fileTimeView.setText(fileTime);
		}
        return convertView;
    }
    
    public final class ViewHolder {
		
    	TextView fileNameView;
    	TextView fileTimeView;
    	CheckBox checkBox;
	}
}
