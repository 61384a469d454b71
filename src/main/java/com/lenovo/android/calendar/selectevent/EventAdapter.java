package com.lenovo.android.calendar.selectevent;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.vcalendar.event.CalendarEvent;

import java.util.ArrayList;

/** Each row shows an event's title, its start and a checkbox that follows the ListView's check. */
public class EventAdapter extends ArrayAdapter<CalendarEvent> {

    private final ListView listView;

    public EventAdapter(Context context, ArrayList<CalendarEvent> events, ListView listView) {
        super(context, 0, events);
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_file_item, parent, false);
        }
        CalendarEvent event = getItem(position);
        ((TextView) convertView.findViewById(R.id.TVFileName)).setText(event.title);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | (event.allDay ? DateUtils.FORMAT_UTC : DateUtils.FORMAT_SHOW_TIME);
        ((TextView) convertView.findViewById(R.id.TVFileTime)).setText(
                DateUtils.formatDateTime(getContext(), event.dtstart, flags));
        ((CheckBox) convertView.findViewById(R.id.CBFileSelect)).setChecked(listView.isItemChecked(position));
        return convertView;
    }
}
