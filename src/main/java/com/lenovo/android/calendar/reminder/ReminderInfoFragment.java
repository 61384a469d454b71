/*
 * Shows one event read from the app's event URI by id and lets the user toggle its alarm, edit it,
 * or delete it. The id comes from the arguments set by newInstance; onActivityCreated starts an
 * async query, and InfoQueryHandler.onQueryComplete stores the row's values in fields, sets
 * eventType, calls bindDetails and fades the details in. eventType stays -1 until a row loads, and
 * its value picks the delete, alarm-restart and alarm-update calls in ReminderUtils for types 1,
 * 4, 5 and 6. A delayed runnable shows a loading message only if the query takes longer than 600
 * ms; the fade is then delayed so that the message stays up for about 600 ms.
 */
package com.lenovo.android.calendar.reminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.remember.MainActivity;

public class ReminderInfoFragment extends Fragment {
    /**
     * Remains -1 until a row loads; with any value other than 1, 4, 5 or 6, deleting does nothing
     * and an alarm toggle reschedules nothing.
     */
    private int eventType = -1;
    private TextView titleView;
    private TextView whenTimeView;
    private TextView descriptionView;
    private TextView reminderLabelView;
    private Switch alarmSwitch;
    private Button editButton;
    private Button deleteButton;
    private View loadingView;
    private ScrollView scrollView;
    private ObjectAnimator fadeAnimator;
    private TextView otherTimeView;

    private InfoQueryHandler queryHandler;

    /**
     * Set when the fade ends, so a later query result shows the details at once instead of fading
     * again.
     */
    private boolean fadeDone = false;
    private Context context;
    /**
     * -1 means no id was given; onCreate then closes the host activity.
     */
    private long reminderId = -1;
    private String titleText;
    private String whenText;
    private String otherTimeText;
    private String descriptionText;
    private String reminderText;
    private boolean hasAlarmFlag;
    /**
     * When the loading message became visible, used to hold it for at least 600 ms.
     */
    private long loadTimeMillis;

    /**
     * When true, a loaded row has its alarm restarted through startAlarm.
     */
    private boolean fromNotification = false;

    public static ReminderInfoFragment newInstance(long eventID, boolean fromNotification) {
        ReminderInfoFragment eventInfoFragment = new ReminderInfoFragment();
        Bundle args = new Bundle();
        args.putLong("bundle_key_id", eventID);
        args.putBoolean("bundle_key_is_from_notif", fromNotification);
        eventInfoFragment.setArguments(args);
        return eventInfoFragment;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        queryHandler = new InfoQueryHandler(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reminderId = getArguments().getLong("bundle_key_id", -1);
            fromNotification = getArguments().getBoolean("bundle_key_is_from_notif", false);
        }

        // Without an id nothing can be queried, so the host activity is asked to finish.
        if (reminderId == -1) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reminder_info_fragment, container, false);

        titleView = (TextView) view.findViewById(R.id.title);
        whenTimeView = (TextView) view.findViewById(R.id.when_time);
        otherTimeView = (TextView) view.findViewById(R.id.other_time);
        descriptionView = (TextView) view.findViewById(R.id.description);
        reminderLabelView = (TextView) view.findViewById(R.id.reminder_label);

        alarmSwitch = (Switch) view.findViewById(R.id.alarm_switch);
        loadingView = view.findViewById(R.id.event_info_loading_msg);
        scrollView = (ScrollView) view.findViewById(R.id.event_info_scroll_view);

        // Writes the switch state into HasAlarm for this row; onUpdateComplete then reschedules
        // the alarm by eventType. Ids of zero or less are not written.
        alarmSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean hasAlarm = alarmSwitch.isChecked();
                if (reminderId > 0) {
                    Uri reminderUri = Uri.parse(CalendarContract2.EventUris.APP_EVENT + "/" + reminderId);
                    ContentValues values = new ContentValues();
                    values.put("HasAlarm", hasAlarm);
                    queryHandler.startUpdate(0, null, reminderUri, values, null, null);
                }
            }
        });

        editButton = (Button) view.findViewById(R.id.btn_edit);
        editButton.setEnabled(false);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edit id
                if (reminderId > 0) {
                    // The edit screen is opened with this id and a create time of -1, and this
                    // screen closes; the button stays disabled until the query finds the row.
                    final Intent intent = new Intent(context,MainActivity.class);
                    intent.putExtra("id", reminderId);
                    intent.putExtra("add_MainReminder_extra_key_create_time", -1);
                    context.startActivity(intent);
                    getActivity().finish();
                }
            }
        });
        deleteButton = (Button) view.findViewById(R.id.btn_delete);
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context == null && reminderId == -1) {
                    return;
                }
                new AlertDialog.Builder(context)
                .setTitle(R.string.delete_message)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteEvent();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create().show();
            }
        });

        // Fades the details from alpha 0 to 1 over 300 ms once the query result is bound.
        fadeAnimator = ObjectAnimator.ofFloat((Object) scrollView, "Alpha", 0, 1);
        // fade in event details
        fadeAnimator.setDuration(300);
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            int layerType;
            @Override
            public void onAnimationStart(Animator animation) {
                // Uses a hardware layer during the fade and restores the previous layer type on
                // end or cancel. Starting the fade also cancels the pending loading runnable and
                // hides the loading view, so it cannot appear over the details.
                layerType = scrollView.getLayerType();
                scrollView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                loadingView.removeCallbacks(hideLoadingRunnable);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                scrollView.setLayerType(layerType, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                scrollView.setLayerType(layerType, null);
                fadeDone = true;
            }
        });
        // Both views start invisible; the loading message is shown only if the runnable fires 600
        // ms later before the fade starts.
        loadingView.setAlpha(0);
        scrollView.setAlpha(0);
        loadingView.postDelayed(hideLoadingRunnable, 600);
        return view;
    }

    /**
     * Picks the delete call by eventType, e.g. 5 deletes a countdown. Any other type, including -1
     * before loading, deletes nothing and keeps the screen open.
     */
    private void deleteEvent() {
        boolean deleted = true;
        switch (eventType) {
            case 1:
                ReminderUtils.deleteReminder(context, reminderId);
                break;

            case 5:
                ReminderUtils.deleteCountdown(context, reminderId);
                break;

            case 6:
                ReminderUtils.deletePasttime(context, reminderId);
                break;

            case 4:
                ReminderUtils.deleteRemember(context, reminderId);
                break;
            default:
                deleted = false;
                break;
        }
        if (deleted && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The row is addressed by appending the id, e.g. id 42 gives APP_EVENT + "/42"; the answer
        // arrives in onQueryComplete.
        Uri reminderUri = Uri.parse(CalendarContract2.EventUris.APP_EVENT + "/" + reminderId);
        queryHandler.startQuery(0, null, reminderUri, null, null, null,
                "_id ASC");
    }

    /**
     * Copies the fields filled by onQueryComplete into the views. Types 4, 5 and 6 also retitle
     * the support action bar, which assumes the host is an ActionBarActivity; other types keep the
     * current title.
     */
    private void bindDetails() {
        titleView.setText(titleText);

        whenTimeView.setText(whenText);
        otherTimeView.setText(otherTimeText);
        descriptionView.setText(descriptionText);
        reminderLabelView.setText(reminderText);

        alarmSwitch.setChecked(hasAlarmFlag);
        switch (eventType) {
            case 4:
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
                        R.string.rememberday);
                break;

            case 5:
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
                        R.string.countdownday);
                break;

            case 6:
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.keeptime);
                break;

            default:
                break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each type cancels its alarm action before starting it again.
     */
    private void startAlarm() {
        // Any type other than 1, 4, 5 or 6, including -1, starts no alarm.
        switch (eventType) {
            case 1:
                ReminderUtils.cancelAlarm(context, reminderId,
                        "action.start_reminder_alarm");
                ReminderUtils.startAlarm(context, reminderId,
                        "action.start_reminder_alarm");
                break;
            case 4:
                ReminderUtils.cancelAlarm(context, reminderId,
                        "action.start_remember_alarm");
                ReminderUtils.startAlarm(context, reminderId,
                        "action.start_remember_alarm");
                break;
            case 5:
                ReminderUtils.cancelAlarm(context, reminderId,
                        "action.start_countdown_alarm");
                ReminderUtils.startAlarm(context, reminderId,
                        "action.start_countdown_alarm");
                break;
            case 6:
                ReminderUtils.cancelAlarm(context, reminderId,
                        "action.start_pasttime_alarm");
                ReminderUtils.startAlarm(context, reminderId,
                        "action.start_pasttime_alarm");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // shows the loading view if the details have not started fading in yet
    private final Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the fade has begun or the details are visible, so the loading
            // message only shows while the query is still pending.
            if (fadeAnimator.isRunning() || scrollView.getAlpha() != 0) {
                return;
            }
            // Records when the message appeared so onQueryComplete can delay the fade.
            loadTimeMillis = System.currentTimeMillis();
            loadingView.setAlpha(1);
        }
    };

    private class InfoQueryHandler extends AsyncQueryHandler {

        public InfoQueryHandler(Context context) {
            // Uses the activity's content resolver; AsyncQueryHandler delivers the results on the
            // looper of the thread that created it, which here is the one calling onAttach.
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {
                // A query that returns after the screen was left is only closed.
                if (cursor.moveToFirst() && isAdded()) {
                    editButton.setEnabled(true);
                    deleteButton.setEnabled(true);

                    // eventType is set here before bindDetails and startAlarm, both of which
                    // branch on it.
                    eventType = cursor.getInt(cursor.getColumnIndex("type"));
                    titleText = cursor.getString(cursor.getColumnIndex("Title"));
                    long alarmTime = cursor.getLong(cursor
                            .getColumnIndex("StartDate"));
                    int alarmType = cursor.getInt(cursor
                            .getColumnIndex("alarm_type"));
                    whenText = ReminderUtils.formatAlarmDescription(context,alarmType,alarmTime);
                    int alarmTimes = cursor.getInt(cursor
                            .getColumnIndex("alarm_time"));
                    String[] strs = getResources().getStringArray(R.array.reminder_minutes_labels_with_none);
                    // alarm_time is offset by one into the array, so a stored -1 maps to its first
                    // entry and 0 to its second.
                    reminderText = context.getString(R.string.str_reminder) + strs[alarmTimes+1];
                    // Set description
                    descriptionText = cursor.getString(cursor
                            .getColumnIndex("Description"));
                    // Set alarm switch checked state
                    int hasAlarm = cursor.getInt(cursor.getColumnIndex("HasAlarm"));
                    // Only a stored 1 turns the switch on; any other value leaves it off.
                    hasAlarmFlag = (hasAlarm == 1);
                    long nextAlarmTime = cursor.getLong(cursor.getColumnIndex("next_alarm_time"));
                    // Joins the days-left text and the day label for next_alarm_time with a single
                    // space.
                    otherTimeText = ReminderTimeUtils.getDaysLeft(context, nextAlarmTime) +
                            " " + ReminderTimeUtils.getDayLabel(context, nextAlarmTime);

                    bindDetails();
                    // Runs after eventType is read so startAlarm uses the right alarm action.
                    if (fromNotification) {
                        startAlarm();
                    }

                    // If the loading message is showing, the fade waits out the rest of its 600
                    // ms, e.g. shown at t and a result at t+200 gives a 400 ms start delay. If the
                    // message never appeared, the fade starts at once.
                    if (loadingView.getAlpha() == 1) {
                        long timespan = 600 - (System.currentTimeMillis() - loadTimeMillis);
                        if (timespan > 0)
                            fadeAnimator.setStartDelay(timespan);
                    }

                    // When a fade is already under way or has finished, the details are shown
                    // directly instead of starting it again.
                    if (fadeAnimator.isRunning() || fadeAnimator.isStarted() || fadeDone) {
                        scrollView.setAlpha(1);
                        loadingView.setVisibility(View.GONE);
                    } else {
                        fadeAnimator.start();
                    }
                }
                // Closed even when empty or late. An empty result leaves edit and delete disabled
                // and the details invisible.
                cursor.close();
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            // Runs after the alarm-switch update; the affected-row count is ignored, and the alarm
            // is rescheduled by eventType.
            if (context == null || reminderId == -1) {
                return;
            }
            switch (eventType) {
                case 1:
                    ReminderUtils.setReminderAlarm(context, reminderId);
                    break;
                case 4:
                    ReminderUtils.updateRememberAlarm(context, reminderId);
                    break;
                case 5:
                    ReminderUtils.updateCountdownAlarm(context, reminderId);
                    break;
                case 6:
                    ReminderUtils.updatePasttimeAlarm(context, reminderId);
                    break;
                default:
                    break;
            }
        }
    }
}
