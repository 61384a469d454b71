/*
 * Binds flight ReminderInfo items to list rows, each row being a slide-menu group that wraps the
 * flight item view. A ViewHolder of six text views is made once per new row and reused through the
 * view tag when rows are recycled. Flights whose start time has passed get a visible past label
 * and struck-through date.
 */
package com.lenovo.android.calendar.reminder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lenovo.android.calendar.R;

import java.util.List;

import lenovo.widget.LenovoSlideMenuGroupView;

public class FlightListAdapter extends ArrayAdapter<ReminderInfo>{
	
	private LayoutInflater inflater;
	private Activity activity;
	
	public FlightListAdapter(Activity context, List<ReminderInfo> objects) {
		super(context, 0, objects);
		activity = context;
		// Strings, drawables and date formatting all use this stored activity.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		
		// The holder is tagged on the wrapper as well as the inner view, because the wrapper is
		// what is returned and later comes back as convertView.
		if (convertView == null) {
			LenovoSlideMenuGroupView mSlideMenuGroup = (LenovoSlideMenuGroupView) inflater.inflate(R.layout.list_item_slide_menu, null);
			
			View view = inflater.inflate(R.layout.fly_list_item, parent, false);
			view.setBackgroundResource(R.drawable.agenda_item_bg_primary);
			
			mViewHolder = new ViewHolder();
			mViewHolder.titleView = (TextView)view.findViewById(R.id.fly_title);
			mViewHolder.timeView = (TextView)view.findViewById(R.id.fly_time);
			mViewHolder.pastView = (TextView)view.findViewById(R.id.time_past);
			mViewHolder.fromView = (TextView)view.findViewById(R.id.from_location);
			mViewHolder.toView = (TextView)view.findViewById(R.id.to_location);
			mViewHolder.alarmView = (TextView)view.findViewById(R.id.alarm_time);
			view.setTag(mViewHolder);
			
			mSlideMenuGroup.setTag(mViewHolder); 
			mSlideMenuGroup.setContentView(view);
			
			convertView = mSlideMenuGroup;
		} else {
			mViewHolder = (ViewHolder)convertView.getTag();
		}
		
		ReminderInfo info = getItem(position);
		mViewHolder.titleView.setText(info.title + " " + info.flightId);
		Drawable icon = activity.getResources().getDrawable(info.iconResId);
		mViewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// Date line shows date and weekday; alarmView below shows the same start as 24-hour time.
		int flags = DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_WEEKDAY;
    	String date = DateUtils.formatDateTime(activity, info.startDate, flags);
    	Time now = new Time();
    	now.setToNow();
    	mViewHolder.timeView.setText(date);
    	
    	// Both branches set the flag and label explicitly because a recycled row keeps the paint
    	// flags of the item it showed before; a start an hour before now gets the label and
    	// strike-through.
    	if(now.toMillis(true) > info.startDate) {
    		mViewHolder.pastView.setVisibility(View.VISIBLE);
    		mViewHolder.timeView.setPaintFlags(mViewHolder.timeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    	} else {
    		mViewHolder.pastView.setVisibility(View.GONE);
    		mViewHolder.timeView.setPaintFlags(mViewHolder.timeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    	}
    	mViewHolder.fromView.setText(activity.getString(R.string.from_text, info.fromLocation));
    	mViewHolder.toView.setText(activity.getString(R.string.to_text, info.toLocation));
    	mViewHolder.alarmView.setText(DateUtils.formatDateTime(activity, info.startDate, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR));
		
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		ReminderInfo info = getItem(position);
		// -1 for a null item, which the list fragment's click handler treats as no row.
		return info != null ? info.id : -1L;
	}
	
	 class ViewHolder {
		TextView titleView;
		TextView timeView;
		TextView pastView;
		TextView fromView;
		TextView toView;
		TextView alarmView;
	}
}
