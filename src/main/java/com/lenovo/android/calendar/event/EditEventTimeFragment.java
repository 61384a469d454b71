/*
 * Lets the user change an event's start, end, all-day flag and time zone, then hands the result
 * back to EditEventActivity. onCreate turns the model's millis into two Time objects in the
 * model's zone. onCreateView builds the wheel pickers, and onResume refreshes the labels and
 * attaches the click handlers. The date and time listeners edit the Time fields directly, and
 * updateDisplay re-renders the labels from them. OK writes the Times into the model and copies it
 * to the activity's static editTimeModel; Cancel and onStop pass originalState, the pre-edit
 * snapshot, back to the activity instead.
 */
package com.lenovo.android.calendar.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;

import com.lenovo.android.calendar.EventModel;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.DatePickerBase;
import com.lenovo.android.calendar.extensions.GregorianDateTimePicker;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.TimeZoneAdapter;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Serves as the click callback for the time zone dialog's list, and as an AnimationListener whose
 * onAnimationEnd clears the animating flag that togglePicker checks.
 */
public class EditEventTimeFragment extends Fragment
        implements
        DialogInterface.OnClickListener,
        android.view.animation.Animation.AnimationListener {

    Activity activity;
    /**
     * slideInAfterOut has a start offset equal to the shrink duration, so an incoming picker grows
     * only after the outgoing one has shrunk.
     */
    Animation slideInAnimation, slideOutAnimation, slideInAfterOut;

    private TextView startDateView;
    private TextView startTimeView;
    private TextView startLabel;
    private TextView endDateView;
    private TextView endTimeView;
    private TextView endLabel;
    private CheckBox allDayCheckBox;
    private TextView timezoneButton;
    private Button okButton;
    private Button cancelButton;

    private LinearLayout mainLayout;
    private LinearLayout startPickerLayout;
    private LinearLayout endPickerLayout;
    private LinearLayout startLayout;
    private LinearLayout endLayout;
    private LinearLayout timezoneLayout;
    private View dividerUnderTimezone;

    private GregorianDateTimePicker startDateTimePicker;
    private AbstractWheel startYearWheel;
    private AbstractWheel startMonthWheel;
    private AbstractWheel startDayWheel;
    private AbstractWheel startHourWheel;
    private AbstractWheel startMinuteWheel;

    private GregorianDateTimePicker endDateTimePicker;
    private AbstractWheel endYearWheel;
    private AbstractWheel endMonthWheel;
    private AbstractWheel endDayWheel;
    private AbstractWheel endHourWheel;
    private AbstractWheel endMinuteWheel;

    private Calendar calendar;

    private TimeZoneAdapter timeZoneAdapter;
    private Time startTime;
    private Time endTime;
    /**
     * Set only while the end picker is driving edits; while true, OK refuses to save and the end
     * labels are struck through.
     */
    private boolean endBeforeStart = false;

    /**
     * True while the start row is selected; it chooses which branch the date and time listeners
     * take and which picker updatePickers refreshes.
     */
    private boolean startDrivesEnd = true;
    /**
     * The all-day state last applied by setAllDay, which compares against it so the end date is
     * shifted only on a real change.
     */
    private boolean allDay = false;
    /**
     * Zone id shared by both Times, the pickers' Calendars and the adapter; saving an all-day
     * event overwrites it with UTC.
     */
    private String timezoneId;

    private AlertDialog timeZoneDialog;

    private boolean animating = false;//avoid repeat time click;

    EventModel model = null;
    EventModel savedModel = null;//keep model when orientation changed;
    /**
     * Snapshot taken in the model constructor before any edits; it is saved in the bundle and is
     * what Cancel and onStop hand back to the activity.
     */
    EditEventTimeState originalState = new EditEventTimeState();

    /**
     * Leaves model null, so onCreate needs a "key_model" entry in the saved bundle, because it
     * reads model.start.
     */
    public EditEventTimeFragment() {
    }

    public EditEventTimeFragment(EventModel model) {
        this.model = model;
        originalState.loadFromModel(model);
    }

    @Override
    public void onAttach(final Activity activity) {
        Log.i("EditEventTimeFragment", "yykkmm onAttach");
        this.activity = activity;
        slideInAnimation = AnimationUtils.loadAnimation(this.activity,
                R.anim.grow_fade_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this.activity,
                R.anim.shrink_fade_out);
        slideInAfterOut = AnimationUtils.loadAnimation(this.activity,
                R.anim.grow_fade_in);
        // The offset is the shrink duration; togglePicker starts both animations at once and
        // relies on this to order them.
        slideInAfterOut.setStartOffset(slideOutAnimation.getDuration());

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("EditEventTimeFragment", "yykkmm onCreate");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("key_model")) {
                // A restored model replaces the constructor's model, and originalState is
                // overwritten from the bundle, so edits made before recreation survive.
                savedModel = (EventModel) savedInstanceState.getSerializable("key_model");
            }
            if (savedInstanceState.containsKey("bundle_key_originalmode")) {
                originalState.copyFrom((EditEventTimeState) savedInstanceState.getSerializable("bundle_key_originalmode"));
            }
        }
        if (savedModel != null) {
            model = savedModel;
            savedModel = null;
        }

        final long begin = model.start;
        final long end = model.end;
        timezoneId = model.timezone;
        // Both Times hold wall-clock fields in the model's zone; the listeners later change those
        // fields directly and leave normalizing to updateDisplay.
        startTime = new Time(timezoneId);
        endTime = new Time(timezoneId);
        startTime.timezone = timezoneId;
        startTime.set(begin);
        startTime.normalize(true);
        endTime.timezone = timezoneId;
        endTime.set(end);
        endTime.normalize(true);

        calendar = Calendar.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i("EditEventTimeFragment", "yykkmm onCreateView");
        View v = inflater.inflate(R.layout.edit_event_time, container, false);

        startDateView = (TextView) v.findViewById(R.id.start_date);
        startTimeView = (TextView) v.findViewById(R.id.start_time);
        endDateView = (TextView) v.findViewById(R.id.end_date);
        endTimeView = (TextView) v.findViewById(R.id.end_time);
        allDayCheckBox = (CheckBox) v.findViewById(R.id.allday_checkbox);
        timezoneButton = (TextView) v.findViewById(R.id.timezone_button);
        okButton = (Button) v.findViewById(R.id.btn_ok);
        cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        startLayout = (LinearLayout) v.findViewById(R.id.start_layout);
        endLayout = (LinearLayout) v.findViewById(R.id.end_layout);
        startPickerLayout = (LinearLayout) v.findViewById(R.id.start_picker_layout);
        endPickerLayout = (LinearLayout) v.findViewById(R.id.end_picker_layout);

        startYearWheel = (AbstractWheel) startPickerLayout.findViewById(R.id.year_view);
        startMonthWheel = (AbstractWheel) startPickerLayout.findViewById(R.id.month_view);
        startDayWheel = (AbstractWheel) startPickerLayout.findViewById(R.id.day_view);
        startHourWheel = (AbstractWheel) startPickerLayout.findViewById(R.id.hour_view);
        startMinuteWheel = (AbstractWheel) startPickerLayout.findViewById(R.id.minute_view);
        
        endYearWheel = (AbstractWheel) endPickerLayout.findViewById(R.id.year_view);
        endMonthWheel = (AbstractWheel) endPickerLayout.findViewById(R.id.month_view);
        endDayWheel = (AbstractWheel) endPickerLayout.findViewById(R.id.day_view);
        endHourWheel = (AbstractWheel) endPickerLayout.findViewById(R.id.hour_view);
        endMinuteWheel = (AbstractWheel) endPickerLayout.findViewById(R.id.minute_view);


        mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
        timezoneLayout = (LinearLayout) v.findViewById(R.id.timezone_layout);
        dividerUnderTimezone = (View) v.findViewById(R.id.divider_under_timezone);
        startLabel = (TextView) v.findViewById(R.id.start_label);
        endLabel = (TextView) v.findViewById(R.id.end_label);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime.toMillis(true));
        // The start picker is seeded from the start instant here; updatePickers later resets it
        // with a Calendar in timezoneId.
        startDateTimePicker = new GregorianDateTimePicker(activity, calendar, 
                startYearWheel, startMonthWheel, startDayWheel, 
                startHourWheel, startMinuteWheel);
        startDateTimePicker.commitDate();
        startDateTimePicker.setTimeChangeListener(timeListener);
        startDateTimePicker.setListener(dateListener);

        endLabel.setTextColor(getResources().getColor(R.color.list_item_primary_text_normal));
        endDateView.setTextColor(getResources().getColor(R.color.list_item_primary_text_normal));
        endTimeView.setTextColor(getResources().getColor(R.color.list_item_primary_text_normal));
        
        ActionBar actionbar = ((EditEventActivity) activity).getSupportActionBar();
        // show home, home-as-up and title
        actionbar.setDisplayOptions(14);
        actionbar.setIcon((Drawable) null);

        actionbar.setTitle(getResources().getString(R.string.when_label));

        // setAllDay must run before updateDisplay and updatePickers, because it shifts endTime and
        // sets allDay, which both of them read.
        allDayCheckBox
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        setAllDay(isChecked);
                        updateDisplay();
                        updatePickers();
                    }
                });

        // setChecked only fires the listener when the state changes, so if the box already matched
        // the model, setAllDay is called directly. Because allDay is reset to false first,
        // setAllDay(true) still treats this as a change: an all-day event stored as day 5 00:00 to
        // day 6 00:00 then shows its end as day 5.
        boolean prevAllDay = allDayCheckBox.isChecked();
        allDay = false;
        if(model.allDay) {
            allDayCheckBox.setChecked(true);
            // All-day events take the zone from PreferenceUtil rather than from the model.
            timezoneId = PreferenceUtil.getTimeZone(activity);
            startTime.timezone = timezoneId;
            endTime.timezone = timezoneId;
            endTime.normalize(true);
        }else {
            allDayCheckBox.setChecked(false);
        }

        if (prevAllDay == allDayCheckBox.isChecked()) {
            setAllDay(prevAllDay);
        }

        // The start picker opens first, which matches startDrivesEnd starting as true.
        startPickerLayout.setVisibility(View.VISIBLE);
        // Creates the time zone adapter for the start instant and selects timezoneId, which also
        // sets the zone button's text.
        loadTimezones(startTime.normalize(true));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("EditEventTimeFragment", "yykkmm onResume");
        // Picker callbacks are ignored until this point, so seeding the wheels during view
        // creation does not rewrite the Times.
        paused = false;
        refreshViews();
        setupListeners();
        
    }
    
    /**
     * Reapplies allDay to the checkbox; its listener fires only if the box differs.
     */
    private void refreshViews() {
        if (allDayCheckBox != null) {
            allDayCheckBox.setChecked(allDay);
        }
        // The raw id is shown first; selectTimezone, reached through loadTimezones, replaces it
        // with the adapter item's text when a row is found.
        timezoneButton.setText(timezoneId);
        
        loadTimezones(startTime.normalize(true));
        updateDisplay();
        updatePickers();
    }

    /**
     * DateUtils.formatDateTime formats in the JVM default zone, so the default is switched to
     * timezoneId while the labels are built. TimeZone.setDefault(null) then restores the system
     * default. Locking TimeZone.class keeps this apart only from other code that takes the same
     * lock.
     */
    private void updateDisplay() {
        synchronized (TimeZone.class) {
            TimeZone.setDefault(TimeZone.getTimeZone(timezoneId));
            // The normalize(true) calls inside the format arguments also carry any out-of-range
            // fields left by the listeners, for example day 33 of January becomes February 2.
            if (allDay) {
                startTimeView.setVisibility(View.INVISIBLE);
                endTimeView.setVisibility(View.INVISIBLE);
                startDateView.setText(DateUtils.formatDateTime(
                        getActivity(),
                        startTime.normalize(true),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_DATE));

                endDateView.setText(DateUtils.formatDateTime(getActivity(),
                        endTime.normalize(true),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_DATE));
            } else {
                startTimeView.setVisibility(View.VISIBLE);
                endTimeView.setVisibility(View.VISIBLE);
                startDateView.setText(DateUtils.formatDateTime(
                        getActivity(),
                        startTime.normalize(true),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_DATE));
                startTimeView.setText(DateUtils.formatDateTime(getActivity(),
                        startTime.normalize(true), DateUtils.FORMAT_SHOW_TIME));

                endDateView.setText(DateUtils.formatDateTime(
                        getActivity(),
                        endTime.normalize(true),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_DATE));
                endTimeView.setText(DateUtils.formatDateTime(getActivity(),
                        endTime.normalize(true), DateUtils.FORMAT_SHOW_TIME));
            }

            if (endBeforeStart) {
                endDateView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                endTimeView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // Copying the start label's paint flags onto the end labels removes a
                // strike-through left from an earlier invalid state.
                int flag = startDateView.getPaintFlags();
                endDateView.getPaint().setFlags(flag);
                endTimeView.getPaint().setFlags(flag);
            }

            TimeZone.setDefault(null);
        }
    }

    /**
     * With the start row selected, the existing start picker is given a fresh Calendar. Otherwise
     * a new end picker is built on each call from endTime's current instant, so its wheels match
     * the end.
     */
    private void updatePickers() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(timezoneId));
        if (startDrivesEnd) {
            cal.setTimeInMillis(startTime.normalize(true));
            startDateTimePicker.setCalendar(cal);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone(timezoneId));
            calendar.setTimeInMillis(endTime.toMillis(true));
            endDateTimePicker = new GregorianDateTimePicker(activity, calendar,
                    endYearWheel, endMonthWheel, endDayWheel,
                    endHourWheel, endMinuteWheel);
            endDateTimePicker.commitDate();
            endDateTimePicker.setTimeChangeListener(timeListener);
            endDateTimePicker.setListener(dateListener);
        }
        // Hour and minute wheels on both pickers are hidden for all-day events, leaving only year,
        // month and day.
        if (allDay) {
            startHourWheel.setVisibility(View.GONE);
            startMinuteWheel.setVisibility(View.GONE);
            endHourWheel.setVisibility(View.GONE);
            endMinuteWheel.setVisibility(View.GONE);
        } else {
            startHourWheel.setVisibility(View.VISIBLE);
            startMinuteWheel.setVisibility(View.VISIBLE);
            endHourWheel.setVisibility(View.VISIBLE);
            endMinuteWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles four cases based on which picker is visible. With neither open, the chosen one grows
     * in. Tapping the open row shrinks it and hides it after the shrink duration, so the animation
     * plays before the view becomes GONE. Tapping the other row shrinks the open one and grows the
     * other with slideInAfterOut.
     */
    private void togglePicker(boolean isStart) {
        if (animating) {
            return;
        }
        animating = false;

        boolean startPickerOn = false, endPickerOn = false;
        startPickerOn = (startPickerLayout.getVisibility() == View.VISIBLE);
        endPickerOn = (endPickerLayout.getVisibility() == View.VISIBLE);
        if (!startPickerOn && !endPickerOn) {
            if (isStart) {
                startPickerLayout.setVisibility(View.VISIBLE);
                startPickerLayout.startAnimation(slideInAnimation);
            } else {
                endPickerLayout.setVisibility(View.VISIBLE);
                endPickerLayout.startAnimation(slideInAnimation);
            }
        } else if (startPickerOn && !endPickerOn) {
            if (isStart) {
                startPickerLayout.startAnimation(slideOutAnimation);
                startPickerLayout.postOnAnimationDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                startPickerLayout
                                        .setVisibility(View.GONE);
                            }
                        }, slideOutAnimation.getDuration());
            } else {
                startPickerLayout.startAnimation(slideOutAnimation);
                startPickerLayout.setVisibility(View.GONE);
                endPickerLayout.setVisibility(View.VISIBLE);
                endPickerLayout.startAnimation(slideInAfterOut);
            }
        } else if (!startPickerOn && endPickerOn) {
            if (isStart) {
                endPickerLayout.startAnimation(slideOutAnimation);
                endPickerLayout.setVisibility(View.GONE);
                startPickerLayout.setVisibility(View.VISIBLE);
                startPickerLayout.startAnimation(slideInAfterOut);
            } else {
                endPickerLayout.startAnimation(slideOutAnimation);
                endPickerLayout.postOnAnimationDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                endPickerLayout
                                        .setVisibility(View.GONE);
                            }
                        }, slideOutAnimation.getDuration());
            }
        } else {
            // Both pickers visible is not an expected state; it is only logged.
            Log.e("ykm", "yykkmm two pickerLL");
        }

    }

    /**
     * In the start branch, the end keeps the year, month and day differences it had. For example,
     * start Jan 10 and end Jan 12 give a day difference of 2, so moving the start to Feb 3 sets
     * the end to Feb 5. In the end branch, only the end changes and endBeforeStart records the
     * order.
     */
    private DatePickerBase.DateChangeListener dateListener = new DatePickerBase.DateChangeListener() {

        @Override
        public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
            if (paused) {
                return;
            }

            final Time startTime = EditEventTimeFragment.this.startTime;
            final Time endTime = EditEventTimeFragment.this.endTime;
            if (startDrivesEnd) {
                // Keep end in sync with start
                int yearDuration = endTime.year - startTime.year;
                int monthDuration = endTime.month - startTime.month;
                int monthDayDuration = endTime.monthDay - startTime.monthDay;
                startTime.year = year;
                startTime.month = monthOfYear;
                startTime.monthDay = dayOfMonth;
                // Only startTime is normalized here; the end fields may stay out of range until
                // updateDisplay normalizes them.
                long startMillis = startTime.normalize(true /* ignore DST */);
                endTime.year = year + yearDuration;
                endTime.month = monthOfYear + monthDuration;
                endTime.monthDay = dayOfMonth + monthDayDuration;
                loadTimezones(startMillis);
            } else {
                // Only the end moves; flag an end before the start
                endTime.year = year;
                endTime.month = monthOfYear;
                endTime.monthDay = dayOfMonth;
                if(endTime.before(startTime)) {
                    endBeforeStart = true;
                } else {
                    endBeforeStart = false;
                }
            }
            updateDisplay();
        }
    };

    /**
     * Mirrors dateListener for hour and minute. For example, start 9:30 and end 11:00 give
     * differences of 2 and -30, so setting the start to 10:45 sets the end to 12:15. The start is
     * normalized with false here, so DST is taken into account, unlike the date path.
     */
    private GregorianDateTimePicker.TimeChangeListener timeListener = new GregorianDateTimePicker.TimeChangeListener() {
        @Override
        public void onTimeChanged(int hourOfDay, int minute) {
            if (paused)
                return;

            final Time startTime = EditEventTimeFragment.this.startTime;
            final Time endTime = EditEventTimeFragment.this.endTime;
            if (startDrivesEnd) {
                // Keep end in sync with start
                int hourDuration = endTime.hour - startTime.hour;
                int minuteDuration = endTime.minute - startTime.minute;
                startTime.hour = hourOfDay;
                startTime.minute = minute;
                long startMillis = startTime.normalize(false);
                endTime.hour = hourOfDay + hourDuration;
                endTime.minute = minute + minuteDuration;
                loadTimezones(startMillis);
            } else {
                // Only the end moves; flag an end before the start
                endTime.hour = hourOfDay;
                endTime.minute = minute;
                if(endTime.before(startTime)) {
                    endBeforeStart = true;
                } else {
                    endBeforeStart = false;
                }
            }
            updateDisplay();
        }
    };

    /**
     * Starts true, is cleared in onResume and is set again in onDestroy; both picker listeners
     * return early while it is true.
     */
    private boolean paused = true;

    private void setupListeners() {

        // Tapping the start row toggles its picker and, if the end was driving, switches back to
        // the start and reseeds the pickers.
        if (startLayout != null) {
            startLayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    togglePicker(true);
                    if (!startDrivesEnd) {
                        startDrivesEnd = true;
                        updatePickers();
                    }
                    
                }
            });
        }
        
        if(endLayout != null){
            endLayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Tapping the end row toggles the end picker; switching to end mode makes
                    // updatePickers build the end picker from endTime.
                    togglePicker(false);
                    if (startDrivesEnd) {
                        startDrivesEnd = false;
                        updatePickers();
                    }
                }
            });
        }
        
        if(timezoneButton != null){
            timezoneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showTimezoneDialog();

                }
            });    
        }

        if(okButton != null){
            okButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Setting timePickConfirmed also makes onStop skip restoring
                    // editTimeOriginalModel. When the end is before the start, nothing is saved
                    // and a toast is shown.
                    if (!endBeforeStart) {
                        fillModelFromUI();
                        EditEventActivity.timePickConfirmed = true;
                        EditEventActivity.editTimeModel.loadFromModel(model);
                        getActivity().onBackPressed();
                    } else {
                        Toast toast = Toast.makeText(getActivity(), 
                                getResources().getString(R.string.str_end_must_after_start), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    
                }
            });
        }

        if(cancelButton != null){
            cancelButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Discards edits by copying the pre-edit snapshot into the activity's
                    // editTimeModel.
                    getActivity().onBackPressed();
                    EditEventActivity.setBackFromTimePick(true);
                    EditEventActivity.editTimeModel.copyFrom(originalState);
                }
            });
        }

    }

    /**
     * Shows the adapter as a single-choice list with the current zone checked. A "more" footer is
     * added only while the adapter shows a partial list. Tapping the footer removes it, expands
     * the list and re-checks the current row inside post(), after the list has updated.
     */
    private void showTimezoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Context alertDialogContext = builder.getContext();
        builder.setTitle(R.string.timezone_label);
        builder.setSingleChoiceItems(timeZoneAdapter,
                timeZoneAdapter.getRowById(timezoneId), this);
        timeZoneDialog = builder.create();

        LayoutInflater inflater = (LayoutInflater) alertDialogContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView timezoneFooterView = (TextView) inflater.inflate(
                R.layout.timezone_footer, null);

        // set Footer view
        timezoneFooterView.setText(getResources().getString(
                R.string.str_more_timezones));
        timezoneFooterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timeZoneDialog.getListView().removeFooterView(timezoneFooterView);
                timeZoneAdapter.showAllTimezones();
                final int row = timeZoneAdapter.getRowById(timezoneId);
                timeZoneDialog.getListView().post(new Runnable() {
                    public void run() {
                        timeZoneDialog.getListView().setItemChecked(row, true);
                        timeZoneDialog.getListView().setSelection(row);
                    }
                });

            }
        });
        if (!timeZoneAdapter.isShowingAllTimezones()) {
            timeZoneDialog.getListView().addFooterView(timezoneFooterView);
        }
        timeZoneDialog.setCanceledOnTouchOutside(true);
        timeZoneDialog.show();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The range check ignores values outside the list, such as the negative ids
        // DialogInterface uses for buttons.
        if (dialog == timeZoneDialog && which >= 0 && which < timeZoneAdapter.getCount()) {
            selectTimezone(which);
            dialog.dismiss();
        }
    }

    /**
     * After the zone field changes, normalize keeps each Time's wall-clock fields and reads them
     * in the new zone, so 09:00 stays 09:00 and the instant moves.
     */
    private void selectTimezone(int i) {
        if (i >= 0 && i < timeZoneAdapter.getCount()) {
            TimeZoneAdapter.TimeZoneItem timezone = timeZoneAdapter.getItem(i);
            timezoneButton.setText(timezone.toString());
            timezoneId = timezone.id;
            startTime.timezone = timezoneId;
            startTime.normalize(true);
            endTime.timezone = timezoneId;
            endTime.normalize(true);
            timeZoneAdapter.setCurrentTimezone(timezoneId);
        } else {
            // An index outside the adapter's range shows the zone label as the button's hint.
            showTimezoneHint();

        }
    }

    private void showTimezoneHint() {
        timezoneButton.setHint(R.string.timezone_label);
    }

    /**
     * Creates the adapter once and afterwards only updates its time. It rebinds an existing
     * dialog's list to the adapter, then reselects timezoneId.
     */
    private void loadTimezones(long eventStartTime) {
        if (timeZoneAdapter == null) {
            timeZoneAdapter = new TimeZoneAdapter(getActivity(), timezoneId, eventStartTime);
        } else {
            timeZoneAdapter.setTime(eventStartTime);
        }
        if (timeZoneDialog != null) {
            timeZoneDialog.getListView().setAdapter(timeZoneAdapter);
        }
        selectTimezone(timeZoneAdapter.getRowById(timezoneId));
    }

    @Override
    public void onStop() {
        Log.i("EditEventTimeFragment", "yykkmm onStop");
        EditEventActivity.setBackPressed(false);
        // Unless OK was pressed, the activity's editTimeOriginalModel is reset to the pre-edit
        // snapshot.
        if(!EditEventActivity.timePickConfirmed) {
            EditEventActivity.editTimeOriginalModel.copyFrom(originalState);
            Log.i("EditEventTimeFragment", "yykkmm on stop from time fragment start:" +
                    EditEventActivity.editTimeOriginalModel.startMillis);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i("EditEventTimeFragment", "yykkmm onDestroy");
        paused = true;
        super.onDestroy();
    }

    /**
     * The end of a timed event that falls at midnight marks the day after; in all-day mode the end
     * shows the last day. Checking the box moves a 00:00 end back one day, and unchecking moves it
     * forward one day. For example, day 5 00:00 to day 6 00:00 shows as day 5 to day 5 and returns
     * to day 6. The allDay comparison keeps repeated calls from shifting the end twice.
     */
    protected void setAllDay(boolean isChecked) {
        if (isChecked) {
            if (endTime.hour == 0 && endTime.minute == 0) {
                if (allDay != (isChecked)) {
                    // Do not decrement date if the previous
                    // state was already all-day.
                    endTime.monthDay--;
                }
                
                // If moving the end back a day would place it before the start, the end is set
                // equal to the start.
                if (endTime.before(startTime)) {
                    endTime.set(startTime);
                }
            }
            timezoneLayout.setVisibility(View.GONE);
            //Hide the dividing region when time zone option hidden.
            dividerUnderTimezone.setVisibility(View.GONE);
        } else {
            if (endTime.hour == 0 && endTime.minute == 0) {
                if (allDay != (isChecked)) {
                    // Only increment the date when leaving
                    // the all-day state.
                    endTime.monthDay++;
                }
                
            }
            timezoneLayout.setVisibility(View.VISIBLE);
            dividerUnderTimezone.setVisibility(View.VISIBLE);
        }

        allDay = isChecked;
    }

    /**
     * Returns true only when a model exists and the end is not before the start; otherwise the
     * model is left unchanged.
     */
    private boolean fillModelFromUI() {
        boolean b = false;
        boolean isAllDay;
        long normalizedEndTimeMillis;

        if (model != null && !endBeforeStart) {
            isAllDay = allDayCheckBox.isChecked();
            model.allDay = isAllDay;

            if (isAllDay) {
                
                // All-day events are stored at UTC midnights; this also changes the fragment's own
                // timezoneId.
                timezoneId = Time.TIMEZONE_UTC;

                startTime.hour = 0;
                startTime.minute = 0;
                startTime.second = 0;
                startTime.timezone = timezoneId;
                model.start = startTime
                        .normalize(true);

                endTime.hour = 0;
                endTime.minute = 0;
                endTime.second = 0;
                endTime.timezone = timezoneId;
                // All-day events end one day after the last date.
                normalizedEndTimeMillis = endTime
                        .normalize(true) + 86400000L;

                // Do not allow an event to have an end time before the start
                // time.
                if (normalizedEndTimeMillis < model.start) {
                    model.end = model.start + 86400000L;
                } else {
                    model.end = normalizedEndTimeMillis;
                }
            } else {
                // Make sure everything is accurate
                
                startTime.timezone = timezoneId;
                endTime.timezone = timezoneId;
                
                // Timed events convert the edited wall-clock fields in timezoneId to millis,
                // ignoring DST.
                model.start = startTime.toMillis(true);
                model.end = endTime.toMillis(true);
            }
            model.timezone = timezoneId;

            // The recent-zone list is updated only for timed events, since all-day events were
            // just given UTC.
            if (!isAllDay) {
                timeZoneAdapter.saveRecentTimezone(timezoneId);
            }

            Log.i("EditEventTimeFragment", "yykkmm fillModelFromUI mModel; mStart:"
                    + DateFormat.format("MM/dd/yy h:mmaa", model.start) + "; mEnd:"
                    + DateFormat.format("MM/dd/yy h:mmaa", model.end) + "; mAllday"
                    + model.allDay + "; mTimezone" + model.timezone + "; mRrule"
                    + model.rrule + "; mReminders" + model.reminders + "; mLastDate"
                    + model.lastDate);
            
            b = true;
        }

        return b;
    }


    @Override
    public void onAnimationEnd(Animation arg0) {
        // Clears the flag that togglePicker checks before starting a new toggle.
        animating = false;

    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the current picks into the model before serializing, so onCreate restores them;
        // if the end is before the start, the model keeps its previous values.
        fillModelFromUI();
        outState.putSerializable("key_model", model);
        outState.putSerializable("bundle_key_originalmode", originalState);
    }

    
}
