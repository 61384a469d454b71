/*
 * Binds a list of ReminderItem objects into list rows and handles the actions offered on each row.
 * With deleteMode set, every row uses a compact layout whose checkbox mirrors the ListView's
 * checked state; otherwise rows show the time left, on/off colouring and a collapsed action strip
 * with toggle, edit, delete and skip buttons. Every button writes its change through ReminderUtils
 * or the content resolver and then asks the owning ReminderListFragment to reload, so rows are
 * rebuilt from fresh data rather than patched. Touches on a row background go to one shared
 * GestureDetector; the touch listener records which row's holder was touched, and onSingleTapUp
 * uses that holder, expandedHolder and the animating flag to expand or collapse the strip.
 */
package com.lenovo.android.calendar.reminder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.List;

/**
 * The adapter is also the gesture listener for every row and the listener for every slide
 * animation it starts, so the animating flag is shared across all rows.
 */
public class ReminderListAdapter2 extends ArrayAdapter<ReminderItem> implements GestureDetector.OnGestureListener,
    Animation.AnimationListener {
    private Context context;

    /**
     * Fixed at construction, so one adapter instance always inflates a single layout kind for all
     * its rows.
     */
    private boolean deleteMode;
    private ListView listView;
    private LayoutInflater inflater;
    private ReminderListFragment fragment;
    private GestureDetector gestureDetector;
    private LinearLayout touchedLayout;
    /**
     * Written by a row's touch listener just before the event reaches gestureDetector.
     * onSingleTapUp reads it without a null check, so a tap is handled only after some row's touch
     * listener has run.
     */
    private ViewHolder touchedHolder;
    /**
     * The row whose strip was last expanded by a tap. It is kept across rebinds, so it may point
     * to a holder that getView has since collapsed and reused for another item.
     */
    private ViewHolder expandedHolder;
    /**
     * True from the start of a slide animation until any animation reports its end. While it is
     * true, taps are ignored.
     */
    private boolean animating = false;

    public ReminderListAdapter2(Context context, List<ReminderItem> items, boolean deleteMode,
        ListView listView, ReminderListFragment fragment) {
        // Resource id 0 is never used for inflation, because getView always inflates its own
        // layout. The items list is the adapter's backing data.
        super(context, 0, items);

        this.context = context;
        this.deleteMode = deleteMode;
        this.listView = listView;
        this.fragment = fragment;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter passes itself as the listener, so the gesture callbacks below receive the
        // events forwarded from every row.
        gestureDetector = new GestureDetector(this.context, this);
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;

        // The delete-mode branch fills only the title, text, checkbox and type icon. It attaches
        // no listeners and starts no animation.
        if (deleteMode) {
            if (view == null) {
                view = inflater.inflate(R.layout.reminder_delete_list_item, parent, false);
            }
            // A recycled view whose tag is not a ViewHolder gets a new holder, so the view lookups
            // run once per inflated view.
            Object tag = view.getTag();
            if (tag instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            }
            if (holder == null) {
                holder = new ViewHolder();
                view.setTag(holder);

                holder.titleView = (TextView) view.findViewById(R.id.reminder_title);
                holder.textView = (TextView) view.findViewById(R.id.reminder_text);
                holder.checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
                holder.typeIcon = (ImageView) view.findViewById(R.id.reminder_type);
            }

            ReminderItem item = getItem(position);

            // Checked state is taken from the ListView on every bind, so a selection stays with
            // its position when row views are recycled.
            holder.checkBox.setChecked(listView.isItemChecked(position));
            if (TextUtils.isEmpty(item.title)) {
                holder.titleView.setText("");
            } else {
                holder.titleView.setText(item.title);
            }
            holder.textView.setText(ReminderUtils.formatAlarmDescription(context, item.alarmType,
                item.startTime));
            Time nowtime = new Time();
            nowtime.setToNow();
            // A row counts as active only when its next alarm is still in the future and its
            // status is non-zero. For example, status 1 with the alarm an hour ahead uses the "on"
            // colours; status 0 with the same time uses the "off" colours.
            if (item.nextAlarmTime > nowtime.toMillis(true) && item.status != 0) {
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
            if (tag instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            }
            if (holder == null) {
                holder = new ViewHolder();
                view.setTag(holder);
                holder.titleView = (TextView) view.findViewById(R.id.reminder_title);
                holder.textView = (TextView) view.findViewById(R.id.reminder_text);
                holder.time1View = (TextView) view.findViewById(R.id.reminder_time1);
                holder.time2View = (TextView) view.findViewById(R.id.reminder_time2);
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
                holder.description = (TextView) view.findViewById(R.id.descrip);
            }

            final ReminderItem item = getItem(position);
            if (TextUtils.isEmpty(item.title)) {
                holder.titleView.setText("");
            } else {
                holder.titleView.setText(item.title);
            }
            if (TextUtils.isEmpty(item.description)) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(item.description);
            }
            holder.textView.setText(ReminderUtils.formatAlarmDescription(context, item.alarmType,
                item.startTime));
            Time nowtime = new Time();
            nowtime.setToNow();
            // A nextAlarmTime of 0 leaves both time labels blank. When the status is 0, the second
            // label reads "closed", and "closed/expired" once the next alarm time has passed. Any
            // other status shows the days left followed by a day label.
            if (item.nextAlarmTime != 0) {
                if (item.status == 0) {
                    holder.time1View.setText("");
                    if ((item.nextAlarmTime <= nowtime.toMillis(true))) {

                        holder.time2View.setText(context.getString(R.string.str_alarm_closed) + "/"
                            + context.getString(R.string.reminder_expired));
                    } else {
                        holder.time2View.setText(context.getString(R.string.str_alarm_closed));
                    }
                } else {

                    holder.time1View
                        .setText(ReminderTimeUtils.getDaysLeft(context, item.nextAlarmTime) + " ");
                    holder.time2View.setText(ReminderTimeUtils.getDayLabel(context,
                        item.nextAlarmTime));

                }
            } else {
                holder.time1View.setText("");
                holder.time2View.setText("");
            }

            android.util.Log.e("ReminderListAdapter", "yykkmm title:" + item.title
                + "//nextalarmtime:" + item.nextAlarmTime + "  "
                + DateFormat.format("MM/dd/yy h:mmaa", item.nextAlarmTime) + "// now:"
                + DateFormat.format("MM/dd/yy h:mmaa", nowtime.toMillis(true)));
            {
                // The toggle label shows the action a click would take: status 0 offers "turn on",
                // and any other status offers "turn off".
                if (item.status == 0) {
                    holder.alarmText.setText(context.getResources().getString(R.string.str_turn_on));
                    holder.alarmIcon.setImageResource(R.drawable.turnon_reminder_drawable);
                } else {
                    holder.alarmText
                        .setText(context.getResources().getString(R.string.str_turn_off));
                    holder.alarmIcon.setImageResource(R.drawable.turnoff_reminder_drawable);
                    if (item.alarmTime != 0 && item.nextAlarmTime != -1
                        || item.alarmTime != 0) {
                    }
                }
                // The toggle is disabled only when the next alarm has already passed and alarmTime
                // is 0. For example, an alarm due yesterday with alarmTime 5 stays enabled.
                if (item.nextAlarmTime <= nowtime.toMillis(true) && item.alarmTime == 0) {
                    android.util.Log.e("ReminderListAdapter", "yykkmm alarm gone");
                    holder.alarmLayout.setEnabled(false);
                    holder.alarmIcon.setEnabled(false);
                    holder.alarmText.setEnabled(false);
                } else {
                    android.util.Log.e("ReminderListAdapter", "yykkmm alarm visible");
                    holder.alarmLayout.setEnabled(true);
                    holder.alarmIcon.setEnabled(true);
                    holder.alarmText.setEnabled(true);
                }
                // Skip is enabled only when all three hold: a future alarm, a non-zero alarmTime
                // and a status of exactly 1.
                if (item.nextAlarmTime > nowtime.toMillis(true) && item.alarmTime != 0
                    && item.status == 1) {
                    android.util.Log.e("ReminderListAdapter", "yykkmm skip visible");
                    holder.skipLayout.setEnabled(true);
                    holder.skipIcon.setEnabled(true);
                    holder.skipText.setEnabled(true);
                } else {
                    android.util.Log.e("ReminderListAdapter", "yykkmm skip gone");
                    holder.skipLayout.setEnabled(false);
                    holder.skipIcon.setEnabled(false);
                    holder.skipText.setEnabled(false);
                }
            }

            if (item.nextAlarmTime > nowtime.toMillis(true) && item.status != 0) {
                holder.textView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_text_on));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_title_on));
                holder.description.setTextColor(context.getResources().getColor(
                    R.color.reminder_list_item_text_on));

                holder.typeIcon.setImageResource(R.drawable.typeon_reminder);
                // Highlighting compares the text already set on time2View with the "today" and
                // "tomorrow" strings. It therefore works only when getDayLabel returns exactly
                // those strings; any other day label is drawn in the disabled colour.
                if (holder.time2View.getText().equals(
                    context.getResources().getString(R.string.today))
                    || holder.time2View.getText().equals(
                        context.getResources().getString(R.string.tomorrow))) {
                    holder.time1View.setTextColor(context.getResources().getColor(
                        R.color.reminder_list_item_time_on));
                    holder.time2View.setTextColor(context.getResources().getColor(
                        R.color.reminder_list_item_time_on));
                } else {
                    holder.time1View.setTextColor(context.getResources().getColor(
                        R.color.list_item_primary_text_disabled));
                    holder.time2View.setTextColor(context.getResources().getColor(
                        R.color.list_item_primary_text_disabled));
                }
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.reminder_list_item_time_off));
                holder.time1View.setTextColor(context.getResources().getColor(
                    R.color.reminder_list_item_time_off));
                holder.time2View.setTextColor(context.getResources().getColor(
                    R.color.reminder_list_item_time_off));
                holder.description.setTextColor(context.getResources().getColor(
                    R.color.reminder_list_item_time_off));

                holder.typeIcon.setImageResource(R.drawable.typeoff_reminder);
            }

            // Listeners are attached again on every bind, because a recycled view must act on its
            // current item and holder. Each closure captures those two objects.
            setupClickListeners(item, holder, position);
            ((LinearLayout.LayoutParams) holder.hiddenLayout.getLayoutParams()).bottomMargin = -50;
            holder.hiddenLayout.setVisibility(View.GONE);
            {
                Animation animation = AnimationUtils
                    .loadAnimation(context, R.anim.push_left_in);
                // The entry animation is staggered by 30 ms per position. For example, the row at
                // position 4 starts 120 ms after the row at position 0.
                animation.setStartOffset(position * 30);
                view.setAnimation(animation);
            }
        }
        return view;
    }

    /**
     * Each listener is attached only when the inflated layout supplied that view. The closures act
     * on the item bound at the time of the call.
     */
    private void setupClickListeners(final ReminderItem item, final ViewHolder holder, int position) {

        if (holder.alarmLayout != null) {
            holder.alarmLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    AnalyticsTracker.getInstance().trackEvent("ReminderList", "click_alarm_btn",
                        null, -1);
                    // The in-memory status and the label flip at once. updateAlarm then stores the
                    // new status, reschedules the alarm and triggers a reload that rebinds the
                    // row.
                    if (item.status == 0) {
                        item.status = 1;
                        holder.alarmText.setText(context.getResources().getString(
                            R.string.str_turn_off));
                    } else

                    {
                        item.status = 0;
                        holder.alarmText.setText(context.getResources().getString(
                            R.string.str_turn_on));
                    }
                    updateAlarm(item);
                }
            });
        }

        if (holder.editLayout != null) {
            holder.editLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    AnalyticsTracker.getInstance().trackEvent("ReminderList", "click_edit_btn",
                        null, -1);
                    // Editing opens only for items whose hasAlarm is 1. For any other item the
                    // click still logs the analytics event but does nothing else.
                    if (item.hasAlarm == 1) {
                        Intent intent = new Intent(context, EditReminderActivity.class);
                        intent.putExtra("id", item.eventId);
                        intent.putExtra("add_reminder_extra_key_create_time", -1);
                        context.startActivity(intent);
                    }
                }

            });
        }

        if (holder.deleteLayout != null) {
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().trackEvent("ReminderList", "click_delete_btn",
                        null, -1);
                    // Deletion waits for the OK button. The fragment then deletes the item by
                    // event id and restarts its loader. Cancel and dismiss do nothing.
                    new AlertDialog.Builder(context).setTitle(R.string.confirm_dialog_title)
                        .setIconAttribute(android.R.attr.alertDialogIcon).setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fragment.deleteReminder(item);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create().show();
                }
            });
        }

        if (holder.skipLayout != null) {

            holder.skipLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().trackEvent("ReminderList", "click_skip_btn",
                        null, -1);
                    // The skip count for the event is raised before the alarm is rescheduled for
                    // that event, and only then is the list reloaded.
                    ReminderUtils.incrementSkipCount(context, item.eventId);
                    ReminderUtils.setReminderAlarm(context, item.eventId);

                    refreshAfterSkip(holder, item);
                }

            });
        }

        if (holder.backgroundLayout != null) {
            holder.backgroundLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent ev) {
                    // The touched holder is recorded on every event, before forwarding, so
                    // onSingleTapUp sees the row the gesture came from. The switch has no effect
                    // on the outcome.
                    touchedLayout = holder.backgroundLayout;
                    touchedHolder = holder;
                    switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    }

                    gestureDetector.onTouchEvent(ev);
                    // Returning false leaves the event unconsumed here, so the view's own touch
                    // handling still runs after the detector has seen it.
                    return false;
                }
            });
        }

    }

    /**
     * The holder and item are not used. The whole list is reloaded through the fragment.
     */
    private void refreshAfterSkip(ViewHolder holder, ReminderItem item) {
        fragment.reloadReminders();
    }

    /**
     * The item's status is written as the HasAlarm column of the row whose _id equals eventId. For
     * example, toggling off writes HasAlarm=0. The alarm is then rescheduled from the stored data
     * and the fragment reloads.
     */
    private void updateAlarm(final ReminderItem item) {

        ContentValues values = new ContentValues();
        values.put("HasAlarm", item.status);
        context.getContentResolver().update(CalendarContract2.EventUris.APP_EVENT_REMINDER, values,
            "_id=" + item.eventId, null);

        ReminderUtils.setReminderAlarm(context, item.eventId);

        fragment.reloadReminders();
    }

    /**
     * Caches the views of one row. Holders built in delete mode fill only the title, text,
     * checkbox and type icon; all other fields stay null.
     */
    public final class ViewHolder {
        TextView titleView;
        TextView textView;
        TextView time1View;
        TextView time2View;
        ImageView typeIcon;
        LinearLayout alarmLayout;
        ImageView alarmIcon;
        TextView alarmText;
        LinearLayout editLayout;
        LinearLayout deleteLayout;
        LinearLayout skipLayout;
        ImageView skipIcon;
        TextView skipText;
        TextView description;
        LinearLayout hiddenLayout;
        LinearLayout backgroundLayout;
        CheckBox checkBox;
    }

    /**
     * onDown returns false, and only a single tap produces an action among these gesture
     * callbacks.
     */
    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    /**
     * Every tap is logged, but it acts only while no slide animation is running. It returns true
     * when it handled the tap and false when the tap was ignored.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {

        AnalyticsTracker.getInstance().trackEvent("ReminderList", "click_list_item", null, -1);
        if (!animating) {
            // A collapsed strip on the tapped row starts an opening slide. If another row is
            // already expanded, a slide starts on that row's strip first, and the tapped row then
            // becomes expandedHolder.
            if (touchedHolder.hiddenLayout.getVisibility() == View.GONE) {
                // Collapse the previously expanded row before expanding the tapped one
                if (expandedHolder != null
                    && expandedHolder.hiddenLayout.getVisibility() == View.VISIBLE) {
                    animating = true;
                    SlideAnimation expandAniPre = new SlideAnimation(expandedHolder.hiddenLayout,
                        250, 0);
                    expandAniPre.setAnimationListener(this);
                    expandedHolder.hiddenLayout.startAnimation(expandAniPre);
                }

                animating = true;
                SlideAnimation expandAni = new SlideAnimation(touchedHolder.hiddenLayout,
                    250, 0);
                expandAni.setAnimationListener(this);
                touchedHolder.hiddenLayout.startAnimation(expandAni);
                expandedHolder = touchedHolder;
                return true;
            } else {
                // When the tapped row's strip is already visible, a SlideAnimation with arguments
                // 10 and 0 starts on the tapped row's strip, provided some row has been expanded
                // before.
                if (expandedHolder != null) {
                    animating = true;
                    SlideAnimation expandAniPre = new SlideAnimation(expandedHolder.hiddenLayout,
                        10, 0);
                    expandAniPre.setAnimationListener(this);
                    touchedHolder.hiddenLayout.startAnimation(expandAniPre);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Any slide animation ending clears the flag. When two slides start together, the first one to
     * finish re-enables taps.
     */
    @Override
    public void onAnimationEnd(Animation arg0) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }
}
