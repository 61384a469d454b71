/*
 * Renders BirthdayInfo2 rows for a ListView, each wrapped in a slide-menu group view. getView
 * builds or reuses a row, then fills in the name and photo. It then shows either the age and
 * days-left counter, or a send-wishes icon on the day itself, plus a lunar or solar date string;
 * rows whose year is 3333 show an input prompt instead. The mode field, set through setMode,
 * switches between browse mode (1), where the send-wishes icon opens an SMS/call popup, and
 * selection mode (0), where each row shows a checkbox that mirrors the ListView's checked state.
 */
package com.lenovo.android.calendar.birthday;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.widget.CircularImage;
import com.lenovo.android.calendar.extensions.ActionPopupMenu;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.List;
import java.util.Locale;

import lenovo.widget.LenovoSlideMenuGroupView;

public class BirthdayListAdapter extends ArrayAdapter<BirthdayInfo2>{
	
	/**
	 * Replaced by a new popup on each send-wishes click, so it only ever refers to the most recent
	 * one.
	 */
	ActionPopupMenu popupMenu;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Starts at 0, which is selection mode, until setMode is called; the fragment calls setMode(1)
	 * right after constructing the adapter.
	 */
	private int mode;
    private ListView listView;
    
    public BirthdayListAdapter(Context context, List<BirthdayInfo2> objects, ListView lv) {
        // The resource id passed is 0 because getView inflates its own layouts and never uses the
        // ArrayAdapter default.
        super(context, 0, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Kept only so getView can read each position's checked state.
        listView = lv;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;

        if (convertView == null) {
        	// A new row is the birthday item layout set as the content of a slide-menu group view.
        	// The holder is tagged on both views, and because the outer view is what gets
        	// returned, reused rows find the holder through its tag.
        	LenovoSlideMenuGroupView sectionView = (LenovoSlideMenuGroupView) inflater.inflate(R.layout.list_item_slide_menu, null);
            View itemView = inflater.inflate(R.layout.birthday_item_layout, parent, false);
            itemView.setBackgroundResource(R.drawable.agenda_item_bg_primary);
        	holder = new ViewHolder();
        	
        	holder.nameView = (TextView) itemView.findViewById(R.id.TVName);
        	holder.ageView = (TextView) itemView.findViewById(R.id.TVAge);
        	holder.birthdayView = (TextView) itemView.findViewById(R.id.TVBirthday);
        	holder.photoView = (CircularImage) itemView.findViewById(R.id.default_image);
        	holder.sendWishesView = (ImageView) itemView.findViewById(R.id.SendWishes);
        	holder.toDateDaysView = (TextView) itemView.findViewById(R.id.TVToDateDays);
        	holder.toDateDaysIndView = (TextView) itemView.findViewById(R.id.TVToDateDaysInd);
        	holder.unsetView = (ImageView) itemView.findViewById(R.id.unset_birthday);
            holder.checkBox = (CheckBox)itemView.findViewById(R.id.myCheckBox);

            itemView.setTag(holder);
		    sectionView.setTag(holder);
            sectionView.setContentView(itemView);
            
            convertView = sectionView;
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        BirthdayInfo2 birthdayModel = getItem(position);
        
        // Captured here so the click listener for this row keeps the contact it was bound with.
        String phoneNum = birthdayModel.phoneNum;
        long contactId = birthdayModel.rawContactId;
        
        // set name
        holder.nameView.setText(birthdayModel.name);
        // set photo
        BirthdayUtils utils = BirthdayUtils.getInstance(context);		
		utils.setBirthdayPhoto(context, holder.photoView,birthdayModel.photoUri, birthdayModel.sex,birthdayModel.isSystemHeadicon);
		
        // set age and days left
		if (birthdayModel.year != 3333) {
			// The age is shown only when the year is known. Otherwise it is made INVISIBLE so it
			// keeps its space, unless the daysLeft check below hides it entirely.
			if (birthdayModel.ignoreYear == 0) {
				holder.ageView.setVisibility(View.VISIBLE);
				int age = BirthdayUtils.getNextBirthdayAge(context, birthdayModel.year, birthdayModel.month, birthdayModel.day, birthdayModel.isLunar);
				holder.ageView.setText(String.format(context.getResources().getString(R.string.age), age));
			} else {
				holder.ageView.setVisibility(View.INVISIBLE);
			}
			
			
			BirthdayLog.log("BirthListDefaultAdapter nm.mDaysLeftToBirthday " + birthdayModel.daysLeft);
	    	//set TVToDateDays & SendWishes
	    	if (birthdayModel.daysLeft == 0) {
	    		// daysLeft 0 means the birthday is today. The counters and age are removed and the
	    		// send-wishes icon is shown, and only in browse mode does the icon get a click
	    		// listener.
	    		holder.toDateDaysView.setVisibility(View.GONE);
	    		holder.toDateDaysIndView.setVisibility(View.GONE);
	    		holder.ageView.setVisibility(View.GONE);
            	holder.sendWishesView.setVisibility(View.VISIBLE);
            	if (mode == 1) {
            		holder.sendWishesView.setOnClickListener(new SendClickListener(contactId, phoneNum));
            	}else{
            		holder.sendWishesView.setClickable(false);
            	}
            } else {
            	holder.toDateDaysView.setVisibility(View.VISIBLE);
            	// One day left shows the "tomorrow" text with no unit indicator. For example,
            	// daysLeft 5 shows "5" with the indicator visible.
            	if (birthdayModel.daysLeft == 1)
            	{
            		holder.toDateDaysView.setText(context.getString(R.string.str_tommorow));
            		holder.toDateDaysIndView.setVisibility(View.GONE);
            	}
            	else
            	{
            		holder.toDateDaysView.setText(String.valueOf(birthdayModel.daysLeft));
            		holder.toDateDaysIndView.setVisibility(View.VISIBLE);
            	}
            	holder.sendWishesView.setVisibility(View.GONE);
            }
		
		
        StringBuffer sb = new StringBuffer();
        // Lunar dates are only formatted when the default language is "zh"; for other languages sb
        // stays empty and the date text is blank.
        if (birthdayModel.isLunar == 1){
        if(Locale.getDefault().getLanguage().equals("zh")){	
        	  	    		LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
        	  	    		// With a known year the full lunar date is formatted. Otherwise the
        	  	    		// month and day strings are concatenated, so the year is left out.
        	  	    		LunarDate lunar = new LunarDate(birthdayModel.year, birthdayModel.month, birthdayModel.day, birthdayModel.isLeapMonth);
        	  	    		String lunarStr = null;
        	  	    		if(birthdayModel.ignoreYear == 0) {
        	  	    	        lunarStr = lunarUtil.formatLunarDate(lunar);
        	  	    	    } 
        	  	    		else {
        	  	    			String lunarMonth = lunarUtil.formatLunarMonth(lunar);
        	                    String lunarDay = lunarUtil.formatLunarDay(birthdayModel.day);
        	                    BirthdayLog.log("lunarMonth " + String.valueOf(lunarMonth) + " lunarDay" + lunarDay);
        	                    lunarStr = lunarMonth + lunarDay ;
        	                }
        	  	    		if (sb.length() > 0){
        	                    sb.setLength(0);
        	                }
        	  	    		if (lunarStr != null){
        	  	    		sb.append(lunarStr);	
        	  	    		}
        	  	    		}
            
        }else {
        	// Solar dates are formatted from birthdayMillis, and FORMAT_NO_YEAR drops the year
        	// when ignoreYear is 1.
        	String solar = null;
            if(birthdayModel.ignoreYear == 1) {
                solar = String.format("%s", DateUtils.formatDateTime(context, 
                        birthdayModel.birthdayMillis , DateUtils.FORMAT_NO_YEAR
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_CAP_NOON_MIDNIGHT));
            } else {              
                solar = String.format("%s", DateUtils.formatDateTime(context, 
                        birthdayModel.birthdayMillis , DateUtils.FORMAT_SHOW_DATE 
                        | DateUtils.FORMAT_SHOW_YEAR));
            }
             if (sb.length() > 0) {
                 sb.setLength(0);
             }
            sb.append(solar);
        }
        // set BirthdayDate
        holder.birthdayView.setText(sb);
        // The unset icon is hidden for dated rows, because recycled rows may still show it from an
        // earlier binding.
        holder.unsetView.setVisibility(View.GONE);
	} else {
		    // no birthday set: hide the day counters and show the input hint
		    holder.ageView.setVisibility(View.GONE);
		    holder.toDateDaysView.setVisibility(View.GONE);
            holder.toDateDaysIndView.setVisibility(View.GONE);
            holder.sendWishesView.setVisibility(View.GONE);
            // show set birth date text
            holder.birthdayView.setText(R.string.please_input_birthdate);
            // This is the only branch that shows the unset-birthday icon.
            holder.unsetView.setVisibility(View.VISIBLE);
	}
		
        // The checkbox is set on every bind because recycled rows would otherwise keep the checked
        // state of whatever position they showed before.
        if (mode == 0)
        {
        	holder.checkBox.setChecked(listView.isItemChecked(position));
    		holder.checkBox.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.checkBox.setVisibility(View.GONE);
        }
        return convertView;
    }
    
    /**
     * Only affects rows bound after the call. The fragment follows a mode change with
     * notifyDataSetChanged so that visible rows redraw.
     */
    public void setMode(int status)
    {
    	mode = status;
    }
    
    /**
     * Caches the child views of one row so that reused rows skip the findViewById lookups.
     */
    public final class ViewHolder {
        TextView nameView;
        TextView ageView;
        TextView birthdayView;
        ImageView unsetView;
        TextView toDateDaysView;
        TextView toDateDaysIndView;
        ImageView sendWishesView;
        CircularImage photoView;
        CheckBox checkBox; 
    }
    
    /**
     * Holds the contact id and phone number of the row it was created for, which the popup actions
     * below use.
     */
    class SendClickListener implements View.OnClickListener{
    	long contactId;
    	String phoneNumber;
    	public SendClickListener(long contactId, String mobileNum) {
    		this.contactId = contactId;
    		this.phoneNumber = mobileNum;
    	}
    	
    	 @Override
         public void onClick(View v) {
		        ActionPopupMenu.ItemClickListener popmenuClickListener = new ActionPopupMenu.ItemClickListener() {
					@Override
		            public void onItemClick(int position, Object tag) {
		                // Item 0 sends an SMS and item 1 places a call. Each uses the stored
		                // number directly when it is present. Otherwise, with a positive contact
		                // id it shows the phone dialog (third argument 0 for SMS, 1 for call), or
		                // else it opens the messaging or dialer app.
		                if (position == 0) {
		                	AnalyticsTracker.getInstance().trackEvent("BirthdayList"
								, "click_sms_btn", null, -1);
		                	if (phoneNumber != null && !phoneNumber.isEmpty()) {
		                    	PhoneNumberDialog.sendSms(context, phoneNumber);
		                    } else {
		                    	if (contactId > 0) {
		                    		PhoneNumberDialog.showPhoneDialog(context, contactId, 0);                        
		                        } else if (phoneNumber == null || phoneNumber.isEmpty()) {
		                            PhoneNumberDialog.openMessages(context); 
		                        }
		                    }
		                    
		                } else if (position == 1) {
		                	AnalyticsTracker.getInstance().trackEvent("BirthdayList"
									, "click_call_btn", null, -1);
		                	if (phoneNumber != null && !phoneNumber.isEmpty()) {
		                    	PhoneNumberDialog.dialNumber(context, phoneNumber);
		                    } else {
		                        if (contactId > 0) {
		                            PhoneNumberDialog.showPhoneDialog(context, contactId, 1);                        
		                        } else if (phoneNumber == null || phoneNumber.isEmpty()) {
		                            PhoneNumberDialog.openDialer(context); 
		                        }
		                    }
		                }
		            }
		        }; 
                // A new popup is built from the birthday title and icon arrays on every click and
                // anchored to the tapped icon.
                popupMenu = new ActionPopupMenu(context, 200, 80, 
	                    R.array.popmenu_birthday_titles, R.array.popmenu_birthday_icons, 
	                    popmenuClickListener);
	            popupMenu.show(v);
    	}
    	
    }
}
