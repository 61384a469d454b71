/*
 * Builds the rows of a one-day agenda list from DayEventRow objects. getView chooses between two
 * layouts by the row's type. Type 11 gets the almanac layout with two text lines, and every other
 * type gets the event layout with a title and up to two time labels. Each layout caches its child
 * views in a holder stored as the view's tag, so recycled views skip findViewById. Besides
 * ArrayAdapter's own backing list, the adapter keeps a second copy in items for getItemViewType,
 * and replaceItems refills both together so they keep the same length and order.
 */
package com.lenovo.android.calendar.day;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.PreferenceUtil;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

public   class AgendaAdapter extends ArrayAdapter<DayEventRow> {

	    private final Context context;
	    /**
	     * Read once in the constructor, so a later change to the system 24-hour setting is only
	     * seen by a new adapter.
	     */
	    private boolean is24Hour;
	    
	    /**
	     * Fallback texts used when a row's title or subtitle is null or empty.
	     */
	    private final String noTitleText;
	    private final String noTitleYiText;
		private final String noTitleJiText;
	    private final Formatter formatter;
	    private final StringBuilder formatBuilder;
	  
	    
	    private int supernoteImageSize;
	    
	    private LayoutInflater inflater;
	    
	    /**
	     * Copy of the rows that getItemViewType reads. It is filled only in the constructor and
	     * replaceItems and is never handed to the superclass, so rows added through other
	     * ArrayAdapter methods would not appear here.
	     */
	    ArrayList<DayEventRow> items;
	    
        private final Resources resources;
      
	    /**
	     * objList becomes ArrayAdapter's backing list and is also copied into items; resource 0 is
	     * passed because getView inflates its own layouts.
	     */
	    public AgendaAdapter(Context ctx,  ArrayList<DayEventRow> objList) {
	        super(ctx, 0, objList);
	        this.context = ctx;
		    is24Hour = DateFormat.is24HourFormat(this.context);
	        // A new list, not the one given to ArrayAdapter, so the two lists only match while
	        // replaceItems keeps them in step.
	        items=new ArrayList<DayEventRow>();
	        items.addAll(objList);

	        resources = this.context.getResources();
	        noTitleText = resources.getString(R.string.no_title_label);
	        noTitleYiText= context.getResources().getString(R.string.no_titleyi_label);
	        noTitleJiText=context.getResources().getString(R.string.no_titleji_label);
		    formatBuilder = new StringBuilder(50);
		    formatter = new Formatter(formatBuilder, Locale.getDefault());
		    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    supernoteImageSize = this.context.getResources().getDimensionPixelSize(
				    R.dimen.supernote_image_size);
	        
	    }
	    
		/**
		 * Reuses convertView when given. The instanceof check on the tag rebuilds the holder
		 * whenever the recycled view carries no holder or the other holder type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	View v = null; 	   	
	    	DayEventRow item = this.getItem(position);
	    	
	    	
	    	if(item.type==11 ){
	    		
	    		v=convertView;
                if(v==null)
                    v=inflater.inflate(R.layout.mergeagenda_item_almanac, parent,false);
    			AlmanacViewHolder holder=(v.getTag() instanceof AlmanacViewHolder)? (AlmanacViewHolder)v.getTag() : null;
                
				if (holder == null) {
					holder=new AlmanacViewHolder();
					v.setTag(holder);
					holder.yiTitle = (TextView)v.findViewById(R.id.titleyi);
					holder.jiTitle = (TextView)v.findViewById(R.id.titleji);
					
					holder.yiIcon=(ImageView)v.findViewById(R.id.iconyi);
					holder.jiIcon=(ImageView)v.findViewById(R.id.iconji);
				   
               
					holder.markerLine=v.findViewById(R.id.anenda_marker_line);
					holder.divider=v.findViewById(R.id.mergeagenda_divider);
                    holder.itemBackground= (LinearLayout) v.findViewById(R.id.mergeagenda_item_bg);
                    holder.dateLayout= (FrameLayout) v.findViewById(R.id.date_layout);
                    holder.timeLayout= (LinearLayout) v.findViewById(R.id.mergeagenda_time_layout);
				}
				
			    // Visibility and background are set on every bind, because a recycled view keeps
			    // whatever state the previous row left on it.
			    holder.timeLayout.setVisibility(View.GONE);
				holder.dateLayout.setVisibility(View.INVISIBLE);
				holder.markerLine.setVisibility(View.INVISIBLE);
				holder.divider.setVisibility(View.VISIBLE);
				holder.itemBackground.setBackgroundColor(Color.WHITE);

		
				TextView titleyi=holder.yiTitle;
				TextView titleji=holder.jiTitle;
				String nametitleyi=item.title;
				String nametitleji=item.subtitle;
				
				// Null or empty texts fall back to the yi and ji strings loaded in the
				// constructor.
				if(nametitleyi==null || nametitleyi.length()==0)
					nametitleyi=noTitleYiText;	
				if(nametitleji==null || nametitleji.length()==0)
					nametitleji=noTitleJiText;
				
				titleyi.setText(nametitleyi);
				titleji.setText(nametitleji);
				
		    	// Stores the row's dataId on the holder, so the bound view carries it.
		    	holder.dataId = item.dataId;

	    	}
	    	else {  		

	    		v=convertView;
	    		if(v==null) 
	    	        v=inflater.inflate(R.layout.mergeagenda_item, parent,false);
								
				EventViewHolder holder=(v.getTag() instanceof EventViewHolder)?(EventViewHolder)v.getTag() : null;
                
			    if (holder == null) {
					holder=new EventViewHolder();
					v.setTag(holder);
					holder.title =(TextView)v.findViewById(R.id.title);
					holder.timeText1 = (TextView)v.findViewById(R.id.time_text1);
					holder.timeText2=(TextView)v.findViewById(R.id.time_text2);
				    holder.markerLine=v.findViewById(R.id.anenda_marker_line);
                    holder.divider= v.findViewById(R.id.mergeagenda_divider);
                    holder.itemBackground= (LinearLayout) v.findViewById(R.id.mergeagenda_item_bg);
                    holder.dateLayout= (FrameLayout) v.findViewById(R.id.date_layout);
                    holder.timeLayout= (LinearLayout) v.findViewById(R.id.mergeagenda_time_layout);
				}
				
				// Reset on every bind for the same reason as the almanac branch: recycled views
				// keep old visibility.
				holder.dateLayout.setVisibility(View.VISIBLE);
				holder.markerLine.setVisibility(View.INVISIBLE);
				holder.divider.setVisibility(View.INVISIBLE);
                holder.itemBackground.setBackgroundColor(Color.TRANSPARENT);
		
				holder.startMillis=item.startMillis;
				// Any nonzero allDay value counts as true.
				holder.allDay=(item.allDay==0)?false:true;
				
				
				
				TextView title=holder.title;
				TextView time1=holder.timeText1;
				TextView time2=holder.timeText2;

				String nametitle=item.title;
				
				if(nametitle==null || nametitle.length()==0)
					nametitle=noTitleText;				
				title.setText(nametitle);

            		
				// Types 8, 9 and 10 hide both time labels and the divider. Types 1, 2 and 4 hide
				// only the time labels. Every other type shows both labels.
				if(item.type==9 ||item.type==8 || item.type==10){
					time1.setVisibility(View.GONE);
					time2.setVisibility(View.GONE);
		        	holder.divider.setVisibility(View.GONE);
				}	
				else if(item.type==1){ 
					
		  	
					// A nonzero lunar flag picks the lunar birthday wording; either string wraps
					// the (possibly fallback) title.
					if(item.lunar!=0) 
						title.setText(context.getString(R.string.name_lunar_birthday_text, nametitle));
					else 
						title.setText(context.getString(R.string.name_birthday_text, nametitle));
					
					time1.setVisibility(View.GONE);
					time2.setVisibility(View.GONE);
					
				}
				else if(item.type==2 || item.type==4){
					time1.setVisibility(View.GONE);
					time2.setVisibility(View.GONE);
				}
				else {
					
				    time1.setVisibility(View.VISIBLE);
				    time2.setVisibility(View.VISIBLE);
				}
							
				// Runs for every type, so hidden labels still get text. In 24-hour mode the whole
				// time goes into time1 and time2 is hidden even where it was shown above.
				// Otherwise the first two entries of splitTime fill the two labels.
				if(is24Hour){
					time1.setText(DateUtils.formatDateTime(context, item.startMillis, DateUtils.FORMAT_SHOW_TIME));
					time2.setVisibility(View.GONE);
				}else{

					String[] times=PreferenceUtil.splitTime(item.startMillis);
					time1.setText(times[0]);
					time2.setText(times[1]);
				}
				
				
				// These overrides run last and replace the title set above. Types 2 and 3 show the
				// subtitle, and types 12 to 14 show the raw title, in both cases without the
				// no-title fallback.
				if(item.type==2 || item.type==3){
					title.setText(item.subtitle);
				}
				
				if(item.type==12||item.type==13||item.type==14){
					title.setText(item.title);
				}
				
		    	holder.dataId=item.dataId;

	    	}
	    	
	    	return v;
	    }


	    @Override
	    public long getItemId(int position) {    	
	    	DayEventRow item = this.getItem(position);
	        // Returns the row's id, or 0 when getItem gives null.
	        return (item != null ? item.id : 0);
	    }
	    
        @Override
		public int getViewTypeCount() {
			// ListView keeps one recycle pool per type and requires getItemViewType to return a
			// value from 0 to 15, so every row type must stay in that range.
			return 16;
		}
	    
	    @Override
		public int getItemViewType(int position) {
	    	// Reads the items copy rather than getItem. When items is empty it returns 6;
	    	// otherwise position must be valid in items.
	    	return (items==null || items.isEmpty())?6:items.get(position).type;

		}
	   
	    /**
	     * Child views of the event layout plus the bound row's start time, all-day flag and
	     * dataId.
	     */
	    static class EventViewHolder {
		     TextView title;
		     TextView timeText1;
		     TextView timeText2;
		     View markerLine;
		     LinearLayout itemBackground;
		     LinearLayout timeLayout;
		     View divider;
		     FrameLayout dateLayout;
			 long startMillis;
			 boolean allDay;
		     int dataId;
	    }
	    
	    /**
	     * Child views of the almanac layout plus the bound row's dataId.
	     */
	    static class AlmanacViewHolder {
	   
	    	TextView yiTitle;
	    	TextView jiTitle;
            ImageView yiIcon;
	    	ImageView jiIcon;
	    	View markerLine;
	    	LinearLayout itemBackground;
	    	LinearLayout timeLayout;
	    	FrameLayout dateLayout;
	    	View divider;
	    	int dataId;
	    }
	   

	    
	    /**
	     * A null list is ignored and keeps the current rows. Otherwise both lists are cleared and
	     * refilled with the same rows, so view types line up with getItem. ArrayAdapter's clear
	     * and addAll notify the list by default.
	     */
	    public void replaceItems(ArrayList<DayEventRow> items) {
	    	
	        if(items != null) {
	            this.clear();
	            this.addAll(items);
	            this.items.clear();
	            this.items.addAll(items);
	        }

	    }
}
