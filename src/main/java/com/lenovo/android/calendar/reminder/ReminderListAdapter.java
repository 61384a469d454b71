/*
 * Binds reminder data held in two parallel lists to an expandable list. Each group map supplies a
 * header title. Each child map supplies one reminder's fields, which getChildView unboxes into a
 * ReminderItem and renders either as a compact delete-mode row or as a full row with title, date
 * text, day labels and action buttons. Buttons wired by setupChildView toggle the alarm, edit,
 * delete, skip or open details, ending in a call to the owning ReminderListFragment or an activity
 * start. The fields year, month, day and dayDiff carry state between steps of a bind.
 */
package com.lenovo.android.calendar.reminder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.remember.LunarDateConverter;
import com.lenovo.android.calendar.remember.MainActivity;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements AnimationListener with empty callbacks; all list behaviour comes from the
 * BaseExpandableListAdapter overrides.
 */
public class ReminderListAdapter extends BaseExpandableListAdapter
        implements Animation.AnimationListener{

    /**
     * Used for inflating, resources, content resolver updates and starting activities from row
     * buttons.
     */
    private Context context;
    /**
     * One map per group; only its title entry is read, for the header text, and its size sets the
     * group count.
     */
    private List<Map<String, String>> groupData;
    /**
     * Indexed in step with groupData, so childData.get(g) holds the rows of group g. Each row map
     * must hold id, date and nextalarmtime as Long, alarmtype, hasalarm, type, alarmtime and
     * islunar as Integer, and title and description as String, or binding throws when casting or
     * unboxing.
     */
    private List<List<Map<String, Object>>> childData;
    /**
     * Receives reloadReminders after an alarm toggle or skip, and deleteReminderById after a
     * confirmed delete.
     */
    private ReminderListFragment fragment;
    private LayoutInflater inflater;
    /**
     * Set once in the constructor, so every child row from one adapter uses the same layout and a
     * recycled row's holder matches the layout being bound.
     */
    private boolean deleteMode = false;

    /**
     * The lists are kept by reference rather than copied, so changes the caller makes to them
     * appear on the next bind.
     */
    public ReminderListAdapter(Context context,
            List<Map<String, String>> groupData,
            List<List<Map<String, Object>>> childData,
            boolean isDeleteMode, ListView listview, ReminderListFragment fragment) {

        this.context = context;
        this.groupData = groupData;
        this.childData = childData;
        this.deleteMode = isDeleteMode;
        this.fragment = fragment;
        // Cached once and used for inflating child rows.
        inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return groupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // childData must have an entry for every group position, because it is indexed directly
        // here.
        return childData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group reports id 0, so group ids do not tell groups apart.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id entry is cast and unboxed; a missing entry makes the unboxing throw a
        // NullPointerException.
        Object o = childData.get(groupPosition).get(childPosition).get("id");
        return (Long) (o);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses a recycled header and its GroupViewHolder when one is passed in; otherwise
        // inflates main_groupadapter and stores a new holder as its tag, so later binds skip
        // findViewById.
        View view = convertView;
        GroupViewHolder holder;
        if (view == null) {
            holder = new GroupViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.main_groupadapter, null);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }
        holder.titleView.setText(groupData.get(groupPosition).get("title"));
        return view;
    }

    /**
     * Caches the header's title view on the row's tag.
     */
    public class GroupViewHolder {
        public TextView titleView;
    }

    /**
     * Reads one child map into locals and a ReminderItem, then fills either the delete-mode layout
     * or the full layout. In the full layout, later steps overwrite earlier ones. The time-view
     * section can replace a title set per type. The type 4 and 6 block near the end disables
     * buttons enabled above it. The order of steps therefore decides what the row finally shows.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        ReminderViewHolder holder = null;
        long mId = (Long)(childData.get(groupPosition).get(childPosition).get("id"));
        String mTitle = (String) (childData.get(groupPosition).get(childPosition).get("title"));
        String mDescription = (String) (childData.get(groupPosition).get(childPosition).get("description"));
        int mAlarmType = (Integer) (childData.get(groupPosition).get(childPosition).get("alarmtype"));
        long mStartTime = (Long) (childData.get(groupPosition).get(childPosition).get("date"));
        int mHasAlarm = (Integer) (childData.get(groupPosition).get(childPosition).get("hasalarm"));
        long mNextAlarmTime= (Long) (childData.get(groupPosition).get(childPosition).get("nextalarmtime"));
        int mType = (Integer) (childData.get(groupPosition).get(childPosition).get("type"));
        int mAlarmTime = (Integer) (childData.get(groupPosition).get(childPosition).get("alarmtime"));
        int misLunar = (Integer) (childData.get(groupPosition).get(childPosition).get("islunar"));
        // Argument order puts mAlarmType into alarmType and mType into type; the skip count starts
        // at 0 here.
        final ReminderItem item = new ReminderItem(mId, mTitle,
                mDescription, mStartTime, mAlarmTime, mAlarmType, mType, mNextAlarmTime, mHasAlarm, 0);


        // Delete mode shows only the title, the date text and a state icon.
        if (deleteMode) {
            if (view == null) {
                view = inflater.inflate(R.layout.reminder_delete_list_item, parent, false);
            }

            // A recycled view is reused only if its tag is a ReminderViewHolder; otherwise a new
            // holder is built and attached.
            Object tag = view.getTag();
            if (tag instanceof ReminderViewHolder) {
                holder = (ReminderViewHolder) view.getTag();
            }

            if (holder == null) {
                holder = new ReminderViewHolder();
                view.setTag(holder);

                holder.titleView = (TextView) view.findViewById(R.id.reminder_title);
                holder.textView = (TextView) view.findViewById(R.id.reminder_text);
                holder.deleteCheckBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
                holder.typeIcon = (ImageView) view.findViewById(R.id.reminder_type);

            }

            // Empty or null titles become an empty string, so a recycled row does not keep an old
            // title.
            if (TextUtils.isEmpty(item.title)) {
                holder.titleView.setText("");
            } else {
                holder.titleView.setText(item.title);
            }

            holder.textView.setText(ReminderUtils.formatAlarmDescription(context, item.alarmType, item.startTime));

            final Time now = new Time();
            now.setToNow();
            // A row counts as active only when its next alarm is still ahead and its alarm flag is
            // nonzero. For example, hasAlarm 1 with a next alarm one hour ago gets the off colours
            // and icon.
            if (item.nextAlarmTime > now.toMillis(true) && item.hasAlarm != 0) {
                holder.textView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_text_on));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_title_on));
                holder.typeIcon.setImageResource(R.drawable.typeon_reminder);
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                holder.typeIcon.setImageResource(R.drawable.typeoff_reminder);
            }
        } else {
            if (view == null) {
                view = inflater.inflate(R.layout.reminder_list_item, parent, false);
            }

            Object tag = view.getTag();
            if (tag instanceof ReminderViewHolder) {
                holder = (ReminderViewHolder) view.getTag();
            }

            if (holder == null) {
                holder = new ReminderViewHolder();
                view.setTag(holder);

                // Each view is looked up once; later binds of the same recycled row read it from
                // the holder.
                holder.showTimeView = (TextView) view.findViewById(R.id.reminder_showtime);
                holder.titleView = (TextView) view.findViewById(R.id.reminder_title);
                holder.textView = (TextView) view.findViewById(R.id.reminder_text);
                holder.timeView1 = (TextView) view.findViewById(R.id.reminder_time1);
                holder.timeView2 = (TextView) view.findViewById(R.id.reminder_time2);
                holder.typeIcon = (ImageView) view.findViewById(R.id.reminder_type);
                holder.alarmLayout = (LinearLayout) view.findViewById(R.id.alarm_layout);
                holder.alarmIcon = (ImageView) view.findViewById(R.id.alarm_icon);
                holder.alarmText = (TextView) view.findViewById(R.id.alarm_text);
                holder.editLayout = (LinearLayout) view.findViewById(R.id.edit_icon);
                holder.deleteLayout = (LinearLayout) view.findViewById(R.id.delete_icon);
                holder.skipLayout = (LinearLayout) view.findViewById(R.id.skip_layout);
                holder.skipIcon = (ImageView) view.findViewById(R.id.skip_icon);
                holder.skipText = (TextView) view.findViewById(R.id.skip_text);
                holder.hiddenLayout = (LinearLayout) view.findViewById(R.id.hidden_layout);
                holder.backgroundLayout = (LinearLayout) view.findViewById(R.id.background_layout);
                holder.descriptionView = (TextView) view.findViewById(R.id.descrip);
                

            }
            Date currentDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // whole days from today to the start date
            try {
				// Formatting to yyyy-MM-dd and parsing back cuts each instant to midnight in the
				// default time zone, so time of day is dropped before dividing by one day. A start
				// at 09:00 two days ahead, seen at 23:00 today, gives 2; a start yesterday gives
				// -1.
				dayDiff =(dateFormat.parse(dateFormat.format(new Date(mStartTime))).getTime()-
				        dateFormat.parse(dateFormat.format(new Date(currentDate.getTime()))).getTime()) / (24 * 60 * 60 * 1000);
			} catch (ParseException e2) {
				e2.printStackTrace();
			}
            
            // Custom reminders of type 1 show the title and clear the show-time view.
            if (mType == 1) {
                if (TextUtils.isEmpty(mTitle)) {
                    holder.titleView.setText("");
                    holder.showTimeView.setText("");
                } else {
                    holder.titleView.setText(mTitle);
                    holder.showTimeView.setText("");
                }
            } else if (mType == 4) {
            	// Type 4 rows split the start date into year, month and day in the shared fields;
            	// month is 1-based because of the +1. The lunar description branch further down
            	// reads these fields too.
            	Calendar cal = Calendar.getInstance();
        	    cal.setTime(new Date(mStartTime));
        	    year = cal.get(Calendar.YEAR);
        	    month =cal.get(Calendar.MONTH)+1;
        	    day = cal.get(Calendar.DATE);
            	// For lunar rows the solar date is converted first. month - 1 passes Calendar's
            	// zero-based month again, and the fields are then replaced with the lunar year,
            	// month and day.
            	if (misLunar == 1) {
            		LunarCalendarUtil lunarUtil = LunarCalendarUtil
                            .getInstance(context);
            		LunarDate lunar = lunarUtil.toLunar(year, month - 1, day);
            		year = lunar.lunarYear;
                    month = lunar.lunarMonth;
                    day = lunar.lunarDay;
            	}
            	
                // Milliseconds from now until the next occurrence that LunarDateConverter returns
                // for this date and lunar flag.
                long num = LunarDateConverter.getNextBirthdayTime(context, year, month, day,misLunar, 0, 0)
                	 		- currentDate.getTime();
                int yearnum = LunarDateConverter.getNextBirthdayAge(context,year, month, day,misLunar);
                Boolean today = LunarDateConverter.isBirthdayToday(context,year, month, day,misLunar);
                // Rounds up to whole days when part of a day remains. For 36 hours left,
                // 129,600,000 ms leaves a 43,200,000 ms remainder, so 1 day plus 1 gives 2. A span
                // that is an exact multiple of a day, zero or negative gives 0.
                if (num % DateUtils.DAY_IN_MILLIS > 0) {
                	num = num / (DateUtils.DAY_IN_MILLIS);
                	num = num+1;
                } else 
                    num = 0;
                // When the start date is after today only the title is shown. From the start day
                // onward, the age text from remember_yearnum is appended, with a space before it
                // when the occurrence is today.
                if (TextUtils.isEmpty(mTitle)) {
                    if (dayDiff > 0) {
                        holder.titleView.setText("");
                    } else {
                        String remember_yearnum = context.getString(R.string.remember_yearnum);
                        String yearnumformat = String.format(remember_yearnum, yearnum);
                        String remember_num = context.getString(R.string.remember_num);
                        final String numformat = String.format(remember_num, num);
                        if (!today) {
                            holder.titleView.setText(""+yearnumformat);
                        } else {
                            holder.titleView.setText("" + yearnumformat);
                        }
                    }
                } else {
                    if (dayDiff > 0) {
                        holder.titleView.setText(mTitle);
                    } else {
                        String remember_yearnum = context.getString(R.string.remember_yearnum);
                        String yearnumformat = String.format(remember_yearnum, yearnum);
                        String remember_num = context.getString(R.string.remember_num);
                        final String numformat = String.format(remember_num, num);
                        if (!today) {
                            holder.titleView.setText(mTitle + yearnumformat);
                        } else {
                            holder.titleView.setText(mTitle + " " + yearnumformat);
                        }
                    }
                }
            } else if (mType == 5) {
            	if (TextUtils.isEmpty(mTitle)) {
                    if (dayDiff >= 0) {
                    	String countdown_interval = context.getString(R.string.countdown_interval);
                        String countdownformat = String.format(countdown_interval, dayDiff);
                        holder.titleView.setText("");
                    } else if (dayDiff < 0) {
                        holder.titleView.setText("");
                    }
                } else {
                    if (dayDiff >= 0) {
                    	String countdown_interval = context.getString(R.string.countdown_interval);
                        String countdownformat = String.format(countdown_interval, dayDiff);
                        holder.titleView.setText(mTitle);
                    } else if (dayDiff < 0) {
                        holder.titleView.setText(mTitle);
                    }
                }
            } else if (mType == 6) {
            	// Type 6 rows negate dayDiff to count days since the start: a start three days ago
            	// gives dayDiff -3, and the interval text receives 3. The title set here may be
            	// rewritten in the time-view section.
            	String pasttime_interval = context.getString(R.string.pasttime_interval);
                String pasttimeformat = String.format(pasttime_interval, dayDiff*-1);
            	if (TextUtils.isEmpty(mTitle)) {
                    holder.titleView.setText("");
                } else {
                    holder.titleView.setText(mTitle);
                }
            }
            
            // The description view collapses with GONE when there is no text, so recycled rows do
            // not show an old description.
            if(!TextUtils.isEmpty(mDescription)){
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(mDescription);
            }else{
                holder.descriptionView.setVisibility(View.GONE);
            }
            // Type 6 rows always format the date text with their alarm type. Solar rows pass alarm
            // type 6 for type 4 and their own alarm type otherwise. Lunar rows use a lunar string
            // only when the default locale language is zh; in other locales they fall back to the
            // solar formatting.
            if (mType == 6) {
            	holder.textView.setText(ReminderUtils.formatAlarmDescription(context, mAlarmType, mStartTime));
            	
            }else if(misLunar == 0){
            	if (mType == 4) {
                	holder.textView.setText(ReminderUtils.formatAlarmDescription(context,6,mStartTime));
                }else{
                	holder.textView.setText(ReminderUtils.formatAlarmDescription(context, mAlarmType, mStartTime));
                }
            	
            }else{
            	String language = Locale.getDefault().getLanguage();
            	if (language.equals("zh")) {
            		 LunarCalendarUtil lunarUtil = LunarCalendarUtil
                             .getInstance(context);
                     // Built from the shared year, month and day set in the type 4 branch above,
                     // which hold lunar values once converted.
                     LunarDate lunar = new LunarDate(year, month, day);
                     String lunarStr = lunarUtil.formatLunar(lunar);
                     String yearword = context.getString(R.string.repeatyear);
                     // Keeps the text from one character past the first match of
                     // R.string.lunar_year. With no match, indexOf gives -1 and the whole string
                     // is kept. The repeat-year word is then put in front.
                     lunarStr = lunarStr.substring(lunarStr.indexOf(context.getString(R.string.lunar_year)) + 1, lunarStr.length());
                    
                     holder.textView.setText(yearword + lunarStr);
            	}else{
            		if (mType == 4){
                		holder.textView.setText(ReminderUtils.formatAlarmDescription(context,6,mStartTime));
                	}else{
                		holder.textView.setText(ReminderUtils.formatAlarmDescription(context, mAlarmType, mStartTime));
                	}
            	}
            	

            }

            // One snapshot of now serves all the comparisons below, so every check in this bind
            // sees the same instant.
            final Time time = new Time();
            time.setToNow();
            // When mNextAlarmTime is 0, both time views are left empty.
            holder.timeView1.setText("");
            holder.timeView2.setText("");
            // When the alarm is off, type 6 rows show the elapsed days in the second view. Other
            // rows show the closed label, with the expired label added after a slash once the next
            // alarm time has passed.
            if (mNextAlarmTime != 0) {
                if (mHasAlarm == 0) {
                	if (mType == 6) {
                		String pasttime_interval = context.getString(R.string.pasttime_interval);
                        String pasttimeformat = String.format(pasttime_interval, dayDiff*-1);
                		holder.titleView.setText(mTitle);
                        holder.timeView1.setText("");
                        holder.timeView2.setText(pasttimeformat);
                	}else {
                		holder.timeView1.setText("");
                		if (mNextAlarmTime <= time.toMillis(true)) {
                			holder.timeView2.setText(context.getString(R.string.str_alarm_closed) + "/"
                                    +context.getString(R.string.reminder_expired));
                		}else {
                			holder.timeView2.setText(context.getString(R.string.str_alarm_closed));
                		}
                        
                	}
                   
                } else {
                	// When the alarm is on and the next alarm is still ahead, type 6 rows move the
                	// elapsed-days text into the title and show days left plus a day label. Once
                	// that time has passed, they show elapsed days as in the off case. Other types
                	// always show days left and the day label.
                	if (mType == 6) {
                		String pasttime_interval = context.getString(R.string.pasttime_interval);
                        String pasttimeformat = String.format(pasttime_interval, dayDiff*-1);
                        if (mNextAlarmTime <= time.toMillis(true)) {
                    		holder.titleView.setText(mTitle);
                            holder.timeView1.setText("");
                            holder.timeView2.setText(pasttimeformat);
                    	} else {
                    		holder.titleView.setText(mTitle +"  "+pasttimeformat);
                            holder.timeView1.setText(ReminderTimeUtils.getDaysLeft(context, mNextAlarmTime) + " ");
                            holder.timeView2.setText(ReminderTimeUtils.getDayLabel(context, mNextAlarmTime));
                    	}
                	} else {
                		holder.timeView1.setText(ReminderTimeUtils.getDaysLeft(context, mNextAlarmTime) + " ");
                        holder.timeView2.setText(ReminderTimeUtils.getDayLabel(context, mNextAlarmTime));
                	}
                }
            }
            // Logs the title, next alarm and now at error level on every bind; this does not
            // change the row.
            Log.e("ReminderListAdapter", "yykkmm title:"+mTitle+"//nextalarmtime:"+mNextAlarmTime+"  "+DateFormat.format("MM/dd/yy h:mmaa", mNextAlarmTime)+"// now:"+DateFormat.format("MM/dd/yy h:mmaa", time.toMillis(true)));
            // The alarm and skip buttons are made visible only when the next alarm is still ahead;
            // a passed alarm leaves their visibility unchanged.
            if (mNextAlarmTime <= time.toMillis(true)) {
            	Log.e("ReminderListAdapter", "yykkmm all gone");
            }else {
            	Log.e("ReminderListAdapter", "yykkmm all visible");
            	holder.alarmLayout.setVisibility(View.VISIBLE);
                holder.skipLayout.setVisibility(View.VISIBLE);
                
            }
            
            // The toggle label offers the opposite of the current state: turn on when the flag is
            // 0, turn off otherwise.
            if (mHasAlarm == 0) {
                holder.alarmText.setText(context.getResources().getString(R.string.str_turn_on));
                holder.alarmIcon.setImageResource(R.drawable.turnon_reminder_drawable);
            } else {
                holder.alarmText.setText(context.getResources().getString(R.string.str_turn_off));
                holder.alarmIcon.setImageResource(R.drawable.turnoff_reminder_drawable);
            }
            // The alarm toggle is disabled only when the next alarm has passed and alarm type is
            // 0. A passed row with any other alarm type keeps it enabled.
            if (mNextAlarmTime <= time.toMillis(true) && mAlarmType == 0) {
            	Log.e("ReminderListAdapter", "yykkmm alarm gone");
            	holder.alarmLayout.setEnabled(false);
            	holder.alarmIcon.setEnabled(false);
            	holder.alarmText.setEnabled(false);
            } else {
            	Log.e("ReminderListAdapter", "yykkmm alarm visible");
            	holder.alarmLayout.setEnabled(true);
            	holder.alarmIcon.setEnabled(true);
            	holder.alarmText.setEnabled(true);
            }
            /*skip*/
            if (mNextAlarmTime > time.toMillis(true) && mAlarmType != 0 && mHasAlarm == 1) {  
            	Log.e("ReminderListAdapter", "yykkmm skip visible");
            	holder.skipLayout.setEnabled(true);
            	holder.skipIcon.setEnabled(true);
            	holder.skipText.setEnabled(true);
            } else {
            	Log.e("ReminderListAdapter", "yykkmm skip gone");
            	holder.skipLayout.setEnabled(false);
            	holder.skipIcon.setEnabled(false);
            	holder.skipText.setEnabled(false);
            }

            // Active rows get the on colours and their type's on icon. The time views are
            // highlighted only when the day label reads today or tomorrow; otherwise they use the
            // disabled text colour.
            if (mNextAlarmTime > time.toMillis(true) && mHasAlarm != 0) {
                holder.textView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_text_on));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_title_on));
                holder.descriptionView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_text_on));
                if (mType == 4) {
                	holder.typeIcon.setImageResource(R.drawable.remember_turnon);
                }else if (mType == 5) {
                	holder.typeIcon.setImageResource(R.drawable.countdown_turnon);
                }else if (mType == 6) {
                	holder.typeIcon.setImageResource(R.drawable.pasttime_turnon);
                }else if (mType == 1) {
                	holder.typeIcon.setImageResource(R.drawable.custom_turnon);
                }
                if (holder.timeView2.getText().equals(context.getResources().getString(R.string.today))
                        || holder.timeView2.getText().equals(context.getResources().getString(R.string.tomorrow))) {
                    holder.timeView1.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_on));
                    holder.timeView2.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_on));
                } else {
                    holder.timeView1.setTextColor(context.getResources().getColor(R.color.list_item_primary_text_disabled));
                    holder.timeView2.setTextColor(context.getResources().getColor(R.color.list_item_primary_text_disabled));
                }
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                holder.timeView1.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                holder.timeView2.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                holder.descriptionView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                if (mType == 4) {
                	holder.typeIcon.setImageResource(R.drawable.remember_turnon);
                }else if (mType == 5) {
                	holder.typeIcon.setImageResource(R.drawable.countdown_turnoff);
                }else if (mType == 6) {
                	holder.typeIcon.setImageResource(R.drawable.pasttime_turnon);
                }else if (mType == 1) {
                	holder.typeIcon.setImageResource(R.drawable.custom_turnoff);
                }
            }
            
            // Runs after the enable rules above, so for types 4 and 6 both buttons end disabled
            // and the time and date texts turn grey whatever the alarm state.
            if (mType == 4 || mType == 6) {
            	holder.alarmLayout.setEnabled(false);
            	holder.alarmIcon.setEnabled(false);
            	holder.alarmText.setEnabled(false);
            	holder.skipLayout.setEnabled(false);
            	holder.skipIcon.setEnabled(false);
            	holder.skipText.setEnabled(false);
            	holder.timeView1.setTextColor(context.getResources().getColor(R.color.list_item_primary_text_disabled));
                holder.timeView2.setTextColor(context.getResources().getColor(R.color.list_item_primary_text_disabled));
                holder.textView.setTextColor(context.getResources().getColor(R.color.list_item_primary_text_disabled));
                
            }
            // Listeners are set on every bind so they capture this row's item and holder,
            // replacing those of the row the recycled view showed before.
            setupChildView(item, holder, childPosition);
            // The hidden section is collapsed on every bind: its bottom margin is set to -50 on
            // the existing layout params, and it is set to GONE.
            final LinearLayout.LayoutParams lp1  =(LinearLayout.LayoutParams) holder.hiddenLayout.getLayoutParams();  
            lp1.bottomMargin = -50;  
            holder.hiddenLayout.setVisibility(View.GONE);  
          }
          return view;
      }

    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }


    /**
     * Wires the click handlers for one full-layout row. Each handler is attached only when its
     * view was found in the layout.
     */
    private void setupChildView(final ReminderItem item,
    		final ReminderViewHolder holder, final int position) {
    	
    	if(holder.alarmLayout !=null){
    		// Flips item.hasAlarm between 0 and 1, updates the label, then saves. Any nonzero
    		// value counts as on and becomes 0.
    		holder.alarmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	AnalyticsTracker.getInstance().trackEvent("ReminderList",
            				"click_alarm_btn", null, -1);
                	if (item.hasAlarm == 0) {
                        item.hasAlarm = 1;
                        holder.alarmText.setText(context.getResources().getString(R.string.str_turn_off));
                    } else {
                        item.hasAlarm = 0;
                        holder.alarmText.setText(context.getResources().getString(R.string.str_turn_on));
                    }
                    saveAlarmState(item);
                }
            });
    	}
    	if(holder.editLayout!=null){
    		// Types 1, 4, 5 and 6 all open MainActivity with the row id and a create-time extra of
    		// -1; any other type does nothing.
    		holder.editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	AnalyticsTracker.getInstance().trackEvent("ReminderList",
            				"click_edit_btn", null, -1);
                	if (item.type == 1) {
                		Intent intent = new Intent(context, MainActivity.class);
                	   	intent.putExtra("id", item.id);
                	   	intent.putExtra("add_MainReminder_extra_key_create_time", -1);
                	   	context.startActivity(intent);
               		}else if (item.type == 4) {
               			Intent intent = new Intent(context, MainActivity.class);
               		   	intent.putExtra("id", item.id);
               		    intent.putExtra("add_MainReminder_extra_key_create_time", -1);
               		    context.startActivity(intent);
               		}else if (item.type == 5) {
               			Intent intent = new Intent(context, MainActivity.class);
               		   	intent.putExtra("id", item.id);
               		   	intent.putExtra("add_MainReminder_extra_key_create_time", -1);
               		   	context.startActivity(intent);
               		}else if (item.type == 6) {
               			Intent intent = new Intent(context, MainActivity.class);
               		   	intent.putExtra("id", item.id);
               		   	intent.putExtra("add_MainReminder_extra_key_create_time", -1);
               			context.startActivity(intent);
               		}
                }
            });
    	}
    	if(holder.deleteLayout!=null){
    		
    		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	AnalyticsTracker.getInstance().trackEvent("ReminderList",
            				"click_delete_btn", null, -1);
                    // Deletion happens only from the OK button, through the fragment. Cancel has
                    // no listener and only closes the dialog.
                    new AlertDialog.Builder(context)
                    .setTitle(R.string.confirm_dialog_title)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fragment.deleteReminderById(item.id);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
                }
            });
    	
    	}
    	if(holder.skipLayout!=null){
    		
    		holder.skipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	AnalyticsTracker.getInstance().trackEvent("ReminderList",
            				"click_skip_btn", null, -1);
                    // The skip count is increased before the alarm is set again, so
                    // setReminderAlarm runs after the stored count has changed; the list is then
                    // reloaded.
                    ReminderUtils.incrementSkipCount(context, item.id);
                    ReminderUtils.setReminderAlarm(context, item.id);
                    refreshAfterSkip(holder, item);
                }
            });
    	}
    	if(holder.backgroundLayout!=null){
    		
    		holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	AnalyticsTracker.getInstance().trackEvent("ReminderList",
            				"click_list_item", null, -1);
                    // Tapping the row body opens the details screen for this id.
                    Intent intent = new Intent(context, ReminderInfoActivity.class);
                    intent.putExtra("id", item.id);
                    context.startActivity(intent);
                }
            });

    	
    	}

    }

    /**
     * Caches a child row's views. Delete mode fills only the title, text, checkbox and type icon,
     * and leaves the other fields null.
     */
    public class ReminderViewHolder {
        TextView titleView;
        TextView textView;
        TextView timeView1;
        TextView timeView2;
        ImageView typeIcon;
        ImageView alarmIcon;
        ImageView skipIcon;
        LinearLayout editLayout;
        LinearLayout deleteLayout;
        LinearLayout alarmLayout;
        TextView alarmText;
        LinearLayout skipLayout;
        TextView skipText;
        TextView descriptionView;
        TextView showTimeView;
        LinearLayout hiddenLayout;
        LinearLayout backgroundLayout;
        CheckBox deleteCheckBox;
    }

    /**
     * Mutable snapshot of one child map; the alarm toggle changes hasAlarm on it before saving.
     */
    private class ReminderItem {
        public long id;
        public String title;
        public String description;
        public long startTime;
        public int alarmTime;
        public int alarmType;
        public int type;
        public long nextAlarmTime;
        public int hasAlarm;
        public int skipCount;

        /**
         * The parameter named type fills alarmType and typeId fills type, so callers pass the
         * alarm type before the item type.
         */
        public ReminderItem(long id, String title, String description, long date, int time, int type, int typeId, long nextalarmtime, int hasAlarm,int skipnum) {
            this.id = id;
            this.title = title;
            this.description = description;
            startTime = date;
            alarmTime = time;
            alarmType = type;
            this.type = typeId;
            nextAlarmTime = nextalarmtime;
            this.hasAlarm = hasAlarm;
            skipCount = skipnum;
        }
    }

    /**
     * Writes the HasAlarm column for this _id into the table chosen by item type, reschedules with
     * the matching ReminderUtils call, then reloads the list through the fragment. Type 1, and any
     * type other than 4, 5 or 6, goes to the reminder table.
     */
    private void saveAlarmState(ReminderItem item) {
        ContentValues values = new ContentValues();
        values.put("HasAlarm", item.hasAlarm);
        if(item.type == 4){
        		context.getContentResolver().update(CalendarContract2.EventUris.APP_EVENT_REMEMBER, values, "_id=" + item.id, null);
        		ReminderUtils.updateRememberAlarm(context, item.id);
        }else if (item.type == 5) {
        	context.getContentResolver().update(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN, values, "_id=" + item.id, null);
        	ReminderUtils.updateCountdownAlarm(context, item.id);
		}else if (item.type == 6) {
			context.getContentResolver().update(CalendarContract2.EventUris.APP_EVENT_PASTTIME, values, "_id=" + item.id, null);
			ReminderUtils.updatePasttimeAlarm(context, item.id);
		}else{
			context.getContentResolver().update(CalendarContract2.EventUris.APP_EVENT_REMINDER, values, "_id=" + item.id, null);
	        ReminderUtils.setReminderAlarm(context, item.id);
		}
        // The reload comes last, so the list is rebuilt only after the stored flag has changed.
        fragment.reloadReminders();
    }

    /**
     * Shared bind state: year, month and day are set in getChildView's type 4 branch and read by
     * its lunar description branch. dayDiff is computed for each full-layout row.
     */
    private int year;
    private int month;
    private int day;
    private long dayDiff;
    /**
     * Refreshes by reloading the whole list through the fragment.
     */
    private void refreshAfterSkip(ReminderViewHolder holder, final ReminderItem item) {
        fragment.reloadReminders();
    }

	/**
	 * All three animation callbacks are empty, so using this adapter as an animation listener has
	 * no effect.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
 }
