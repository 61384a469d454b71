/*
 * Edits or creates one credit card repayment reminder: the card title, a day of month picked on a
 * 1 to 31 wheel, an alarm time and up to six reminder options packed as bits. A card id other than
 * -1 in the arguments makes onViewCreated start a loader, and the returned cursor fills the fields
 * and views. With no id, the defaults set in onAttach and the field initialisers are shown
 * instead. The view setup, the listeners attached in onResume, saving and the serialized restore
 * model (written in onSaveInstanceState, read in onCreate) all share the same fields. Saving packs
 * the reminder bits, works out the start date and passes every field to
 * ReminderUtils.saveCreditCard before the activity finishes.
 */
package com.lenovo.android.calendar.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import antistatic.spinnerwheel.AbstractWheel;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements the loader callbacks for the card row and the wheel listener that tracks the chosen
 * day in dayOfMonth. The host must be an EditCreditCardActivity, since onAttach casts to it.
 */
public class CreditCardReminderFragment extends Fragment implements LoaderManager.LoaderCallbacks
, antistatic.spinnerwheel.OnWheelChangedListener {
 
    /**
     * Host activity cast in onAttach; used for resources, dialogs and finishing.
     */
    private EditCreditCardActivity activity;
    private TextView timeText;
    private TextView titleView;
    private TextView descriptionView;
    private TextView dateView;
    private TextView dayCountView;
    private EditText otherDescriptionEdit;
    private CheckBox alarmCheckBox;
    private AlwaysMarqueeTextView reminderText;
 
    /**
     * Day-of-month wheel; the item index is the day minus one, so index 0 shows 1 and index 30
     * shows 31.
     */
    private AbstractWheel dayWheel;

    /**
     * Passed unchanged to saveCreditCard; only a restore model replaces the initial 1.
     */
    private int cardType = 1; 
    
    private EditText titleEdit;
    private LinearLayout editableLayout;
    private LinearLayout disabledLayout;
    
    /**
     * Reminder options in effect, index i matching bit 1<<i of reminderFlags; unpackReminders
     * fills it and packReminderFlags writes it back.
     */
    boolean[] reminderSelected = new boolean[6];
    /**
     * Working copy edited by the multi-choice dialog, so Cancel leaves reminderSelected untouched.
     */
    boolean[] reminderPending = new boolean[6];
    /**
     * True when the loaded row has an sms_id other than -1; then title and day are not taken from
     * the edit widgets on save.
     */
    private boolean isBoundToSms = false;

    /**
     * Date parts of startDate, refreshed by loadCalendarFields; the time picker keeps these and
     * replaces only hour and minute.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Time parts used as the time picker's starting value.
     */
    private int hour;
    private int minute;

    /**
     * Shared scratch calendar, reset from startDate by loadCalendarFields and updateViews before
     * each read.
     */
    private Calendar calendar;

    /**
     * 1 means the alarm is on and 0 off; updateViews leaves the checkbox as it is for any other
     * value.
     */
    private int alarmEnabled = 1;
    /**
     * Bit set of reminder options; the default 3 selects options 0 and 1.
     */
    private int reminderFlags = 3;
    /**
     * -1 marks a card with no linked SMS.
     */
    private long smsId = -1;
    /**
     * Reminder date and time in epoch milliseconds; onAttach sets it to today at 10:00 for a new
     * card.
     */
    private long startDate = -1;
    private String title;
    private String description;
    private String otherDescription;
    /**
     * -1 means a new card; any other value is loaded through the content URI built in
     * onCreateLoader.
     */
    private long cardId = -1;
    /**
     * -1 means no day chosen yet, so updateViews points the wheel at today's date.
     */
    private int dayOfMonth = -1;
    /**
     * Carried from the cursor or restore model to saveCreditCard without change here.
     */
    private int skipCount = 0;
    private int orgId = 0;

    /**
     * Snapshot from a recreated fragment; loadFromCursor lets it override the values read from the
     * row.
     */
    private CreditCardRestoreModel restoreModel;
    
    private static final String KEY_RESTORE_MODEL = "key_restoremodel";
    private Button saveButton;
    private Button cancelButton;
    private ImageButton selectBankButton;
    
    /**
     * Forwards to the typed handler, because the raw LoaderCallbacks interface passes an Object.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    /**
     * The id is stored in the arguments under "id", which onCreate reads back into cardId; passing
     * -1 opens the fragment for a new card.
     */
    public static CreditCardReminderFragment newInstance(long cardId) {
    	CreditCardReminderFragment f = new CreditCardReminderFragment();
        Bundle args = new Bundle();
        args.putLong("id", cardId);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host is any other activity type.
        this.activity = (EditCreditCardActivity) activity;
        calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        
        // Builds today at 10:00:00 local time as the default start date; a loaded row or restore
        // model replaces it later.
        Time time = new Time();
        time.setToNow();
        time.hour = 10;
        time.minute = 0;
        time.second = 0;
        startDate = time.toMillis(true);
        super.onAttach(activity);
        
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
    	Bundle bundle = getArguments();
        if (bundle != null) {
            cardId = bundle.getLong("id");
            // restoreModel is set when the arguments or the saved state carry this key. Otherwise
            // the cursor values are used unchanged.
            if (bundle.containsKey(KEY_RESTORE_MODEL))
                restoreModel = (CreditCardRestoreModel) bundle.getSerializable(KEY_RESTORE_MODEL);
        }
        // Saved state is read after the arguments, so on recreation it wins over any model passed
        // in the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_RESTORE_MODEL))
            restoreModel = (CreditCardRestoreModel) savedInstanceState.getSerializable(KEY_RESTORE_MODEL);

    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_creditcard_fragment, container, false);
        alarmCheckBox = (CheckBox) v.findViewById(R.id.alarm_checkbox);
        timeText = (TextView) v.findViewById(R.id.time_text);
        saveButton = (Button) v.findViewById(R.id.btn_save);
        cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        editableLayout = (LinearLayout)v.findViewById(R.id.editable_content_layout);
        disabledLayout = (LinearLayout)v.findViewById(R.id.disabled_content_layout);
        dayWheel = (AbstractWheel) v.findViewById(R.id.day_view);
        titleEdit = (EditText)v.findViewById(R.id.edittext_title);
        selectBankButton = (ImageButton)v.findViewById(R.id.select_bank_btn);
        // The lunar day view is shown only when the default locale's language is Chinese.
        if (Locale.getDefault().getLanguage().equals("zh")) {
        	v.findViewById(R.id.lunar_day).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.lunar_day).setVisibility(View.GONE);
		}
        reminderText = (AlwaysMarqueeTextView) v.findViewById(R.id.reminder_text);
        titleView = (TextView) v.findViewById(R.id.creditcard_title);
        descriptionView = (TextView) v.findViewById(R.id.creditcard_text);
        dateView = (TextView) v.findViewById(R.id.creditcard_date);
        dayCountView = (TextView) v.findViewById(R.id.creditcard_daycount);
        otherDescriptionEdit = (EditText)v.findViewById(R.id.other_description);
        
        // The adapter covers 1 to 31 for every month; shorter months are handled when saving.
        DayWheelAdapter dayAdapter = new DayWheelAdapter(getActivity());
        dayAdapter.setItemResource(R.layout.goto_picker_item);
        dayAdapter.setItemTextResource(android.R.id.text1);
        dayAdapter.setTextTypeface(Typeface.DEFAULT);
        dayWheel.setViewAdapter(dayAdapter);
        // Starts on today's day (the 15th gives index 14) until updateViews positions it from the
        // data.
        dayWheel.setCurrentItem(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)-1);
        
        return v;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 1 is the bank picker started from selectBankButton; the bank name replaces
    	// the title text and the caret moves to its end. orgId is not changed here.
    	if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			String selectedBank = data.getStringExtra("extra_key_bank");
			titleEdit.setText(selectedBank);
			titleEdit.setSelection(selectedBank.length());
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// With an id, the views are filled later in handleLoadFinished. Without one, the defaults
    	// are unpacked and shown at once, in the same order used after a load.
    	if (cardId != -1) {
        	getLoaderManager().restartLoader(0, null, this);
		} else {
			getActivity().setTitle(R.string.add_card);
			editableLayout.setVisibility(View.VISIBLE);
			disabledLayout.setVisibility(View.GONE);
			unpackReminders();
			loadCalendarFields();
			updateViews();
		}
        super.onViewCreated(view, savedInstanceState);
    }

    // Each reminder option is stored as one bit of reminderFlags.
    private void unpackReminders() {
        // Bit i maps to index i, so the default flags 3 (binary 11) select options 0 and 1 and
        // leave the rest clear.
        reminderSelected[0] = (reminderFlags & 1) != 0;
        reminderSelected[1] = (reminderFlags & 2) != 0;
        reminderSelected[2] = (reminderFlags & 4) != 0;
        reminderSelected[3] = (reminderFlags & 8) != 0;
        reminderSelected[4] = (reminderFlags & 0x10) != 0;
        reminderSelected[5] = (reminderFlags & 0x20) != 0;
    }

    /**
     * Joins the labels of the selected options, putting " / " before every label except option
     * 0's.
     */
    private void updateReminderText() {
        StringBuffer sb = new StringBuffer();
        if (reminderSelected[0]) {
            sb.append(activity.getResources().getString(R.string.str_reminder0));
        }
        if (reminderSelected[1]) {
            sb.append(" / " + activity.getResources().getString(R.string.str_reminder1));
        }
        if (reminderSelected[2]) {
            sb.append(" / " + activity.getResources().getString(R.string.str_reminder2));
        }
        if (reminderSelected[3]) {
            sb.append(" / " + activity.getResources().getString(R.string.str_reminder3));
        }
        if (reminderSelected[4]) {
            sb.append(" / " + activity.getResources().getString(R.string.str_reminder4));
        }
        if (reminderSelected[5]) {
            sb.append(" / " + activity.getResources().getString(R.string.str_reminder5));
        }

        reminderText.setText(sb);

        // An empty selection or a disabled alarm replaces the joined labels with the no-alert
        // text.
        if(sb.length() == 0 || alarmEnabled == 0){
            reminderText.setText(R.string.no_alert);
        }
    }

    /**
     * Splits startDate into the date and time fields used by the time picker and its listener; it
     * must run after startDate is set for the current data.
     */
    private void loadCalendarFields() {
        calendar.setTimeInMillis(startDate);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }
    
    /**
     * Reads one row of the card table into the fields and the read-only views. Each column named
     * here must be present in the row, since getColumnIndex gives -1 for a missing one.
     */
    private void loadFromCursor(Cursor cursor){
        smsId = cursor.getLong(cursor.getColumnIndex("sms_id"));
        // An sms_id other than -1 shows the read-only layout, so the fields can be edited only
        // when no SMS is linked.
        if (smsId != -1) {
            isBoundToSms = true;
            editableLayout.setVisibility(View.GONE);
            disabledLayout.setVisibility(View.VISIBLE);
		} else {
			isBoundToSms = false;
			editableLayout.setVisibility(View.VISIBLE);
			disabledLayout.setVisibility(View.GONE);
		}
        title = cursor.getString(cursor.getColumnIndex("Title"));
        startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
        dayOfMonth = cursor.getInt(cursor.getColumnIndex("DayOfMonth"));
        alarmEnabled = cursor.getInt(cursor.getColumnIndex("HasAlarm"));
        description = cursor.getString(cursor.getColumnIndex("Description"));
        otherDescription = cursor.getString(cursor.getColumnIndex("OtherDescription"));
        reminderFlags = cursor.getInt(cursor.getColumnIndex("card_reminders"));
        skipCount = cursor.getInt(cursor.getColumnIndex("SkipCount"));
        orgId = cursor.getInt(cursor.getColumnIndex("org"));
        // A restore model overrides every value read above except sms_id, so after recreation the
        // edits in progress are shown while the SMS link still comes from the row.
        if (restoreModel != null) {
            cardType = restoreModel.cardType;
            title = restoreModel.title;
            description = restoreModel.description;
            startDate = restoreModel.startDate;
            alarmEnabled = restoreModel.alarmEnabled;
            reminderFlags = restoreModel.reminderFlags;
            dayOfMonth = restoreModel.dayOfMonth;
            orgId = restoreModel.orgId;
            cardId = restoreModel.cardId;
            skipCount = restoreModel.skipCount;
            otherDescription = restoreModel.otherDescription;
        }

        if (description != null) {
        	descriptionView.setText(description);
		}
        // The date text and the day status both come from the start date after any restore.
        dateView.setText(ReminderTimeUtils.formatReminderTime(activity, startDate));
        dayCountView.setText(ReminderTimeUtils.getDayStatus(activity, startDate));
        
        if (title != null) {
        	titleView.setText(title);
        	titleEdit.setText(title);
		}
        if (otherDescription != null) {
        	otherDescriptionEdit.setText(otherDescription);
		}
        
        // The bank icon, chosen from orgId, is drawn to the left of the title.
        Drawable d = activity.getResources().getDrawable(ReminderUtils.getBankIconResId(orgId));
        titleView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    /**
     * Pushes the fields to the widgets; on the load and add paths, unpackReminders runs first so
     * the reminder text matches reminderFlags.
     */
    private void updateViews() {
        updateReminderText();
        // The wheel index is the day minus one; dayOfMonth 31 selects index 30.
        if (dayOfMonth == -1) {
        	dayWheel.setCurrentItem(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
		} else {
			dayWheel.setCurrentItem(dayOfMonth-1);
		}
        // CompoundButton.setChecked notifies its listener only when the state changes, so calling
        // this from the checkbox listener does not recurse.
        if (alarmEnabled == 1) {
            alarmCheckBox.setChecked(true);
        } else if(alarmEnabled == 0){
            alarmCheckBox.setChecked(false);
        }
        // The time and reminder fields are enabled only while the alarm is on.
        timeText.setEnabled(alarmEnabled == 1);
        reminderText.setEnabled(alarmEnabled == 1);
        calendar.setTimeInMillis(startDate);
        // A start date exactly at midnight moves to 10:00 the same day (00:00:00.000 on the 5th
        // becomes 10:00 on the 5th), and hour is updated so the picker opens at 10.
        if ((calendar.get(Calendar.MILLISECOND) == 0)
                && (calendar.get(Calendar.SECOND) == 0)
                && (calendar.get(Calendar.MINUTE) == 0)
                && (calendar.get(Calendar.HOUR_OF_DAY) == 0)) {
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            startDate = calendar.getTimeInMillis();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            timeText.setText(DateUtils.formatDateTime(activity, startDate,
                    DateUtils.FORMAT_SHOW_TIME));
        } else {
            timeText.setText(DateUtils.formatDateTime(activity, startDate,
                    DateUtils.FORMAT_SHOW_TIME));
        }
    }

    @Override
    public void onResume() {
        // Listeners are attached on each resume, after the views exist and the data or defaults
        // are in place.
        bindListeners();
        super.onResume();
    }

    private void bindListeners() {

        timeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens at the stored hour and minute, in 24-hour form when the device setting
                // asks for it.
                TimePickerDialog tpd = new TimePickerDialog(activity, timeSetListener, hour,
                        minute, DateFormat.is24HourFormat(activity));
                tpd.show();
            }
        });

        reminderText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	// Copies the current choices into the pending array that the dialog edits, so
            	// Cancel discards the changes.
            	System.arraycopy(reminderSelected, 0, reminderPending, 0, reminderSelected.length);
            			
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMultiChoiceItems(
                        R.array.reminder_types, reminderPending, reminderTypeListener)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK commits the pending choices, turns the alarm off when none is
                                // selected and on otherwise.
                                System.arraycopy(reminderPending, 0, reminderSelected, 0, reminderPending.length);
                                if (noReminderSelected()) {
                                    alarmEnabled = 0;
                                } else {
                                    alarmEnabled = 1;
                                }
                                updateViews();
                            }
                        }).show();

            }

        });

        if(alarmCheckBox != null) {
            alarmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    // Turning the alarm on with nothing selected restores options 0 and 1, the
                    // same pair as the default flags 3.
                    if (isChecked) {
                        alarmEnabled = 1;
                        if (noReminderSelected()) {
                            reminderSelected[0] = true;
                            reminderSelected[1] = true;
                        }
                    } else {
                        alarmEnabled = 0;
                    }
                    updateViews();
                }

            });
        }


        if (selectBankButton != null) {
        	selectBankButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// onActivityResult matches request code 1 to read the chosen bank.
					Intent intent = new Intent();
					intent.setClass(getActivity(), SelectBankActivity.class);
					startActivityForResult(intent, 1);
				}
			});
		}

        if (saveButton != null) {
        	saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// saveCard returns true whenever it completes, so the activity closes after
					// each save.
					if (saveCard()) {
						activity.finish();
					}
				}
			});
		}

        if (cancelButton != null) {
        	cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
        
        if (dayWheel != null) {
        	dayWheel.addChangingListener(this);
		}
        
    }

    /**
     * Replaces only the time of day, because the date comes from year, month and day; picking
     * 18:30 on the 5th stores 18:30 on the 5th in startDate.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            hour = hourOfDay;
            CreditCardReminderFragment.this.minute = minute;
            calendar.set(year, month, day, hour, CreditCardReminderFragment.this.minute);
            startDate = calendar.getTimeInMillis();
            timeText.setText(DateUtils.formatDateTime(activity, startDate,
                    DateUtils.FORMAT_SHOW_TIME));
        }

    };

    /**
     * Writes the current state through ReminderUtils.saveCreditCard. For a card with no linked
     * SMS, the title also becomes the description and the start date moves to the wheel's day.
     */
    private boolean saveCard(){
        packReminderFlags();
        otherDescription = otherDescriptionEdit.getText().toString();
        description = descriptionView.getText().toString();
        //用户可编辑！
        if (!isBoundToSms) {
        	title = titleEdit.getText().toString();
        	description = title;
        	dayOfMonth = dayWheel.getCurrentItem()+1;
        	Calendar cal = Calendar.getInstance();
        	cal.setTimeInMillis(startDate);
        	//判断当前设置的日期，在某个月是否存在
        	int currentMaxDayOfMonth = cal.getActualMaximum(Calendar.DATE);
        	// If the month of startDate is too short, the day is set in the next month: with
        	// startDate on April 10 and the wheel on 31, April has 30 days, so adding a month
        	// gives May 10 and then May 31.
        	if (dayOfMonth <= currentMaxDayOfMonth) {
        		cal.set(Calendar.DATE, dayOfMonth);
			} else {
				cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.DATE, dayOfMonth);
			}
        	startDate = cal.getTimeInMillis();
		}
        
        // Every field goes to storage, including cardId and the reminder bits packed at the top of
        // this method.
        ReminderUtils.saveCreditCard(this.activity, cardType, title, description,
                startDate, alarmEnabled, reminderFlags, dayOfMonth, orgId, cardId,
                skipCount, otherDescription);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current state so that onCreate can pass it to loadFromCursor after
        // recreation.
        CreditCardRestoreModel resortRestoreModel = new CreditCardRestoreModel();
        fillRestoreModel(resortRestoreModel);
        outState.putSerializable(KEY_RESTORE_MODEL, resortRestoreModel);
    };

    /**
     * Takes the title and day from the widgets unless an SMS is linked, then copies the fields
     * into the given model. smsId is not stored, so the link is read again from the row.
     */
    private CreditCardRestoreModel fillRestoreModel(CreditCardRestoreModel restoreModel) {
    	if (!isBoundToSms) {
    		title = titleEdit.getText().toString();
            dayOfMonth = dayWheel.getCurrentItem()+1;
		}
        restoreModel.cardType = cardType;
        restoreModel.title = title;
        restoreModel.description = description;
        restoreModel.startDate = startDate;
        restoreModel.alarmEnabled = alarmEnabled;
        restoreModel.reminderFlags = reminderFlags;
        restoreModel.dayOfMonth = dayOfMonth;
        restoreModel.orgId = orgId;
        restoreModel.cardId = cardId;
        restoreModel.skipCount = skipCount;
        restoreModel.otherDescription = otherDescription;

        return restoreModel;
    }

    /**
     * Sets or clears bits 0 to 5 from reminderSelected and leaves any higher bits of reminderFlags
     * as they were; options 0 and 2 selected give 1 | 4 = 5.
     */
    private void packReminderFlags() {
        if (reminderSelected[0]) {
            reminderFlags |= 1;
        } else {
            reminderFlags &= ~1;
        }
        if (reminderSelected[1]) {
            reminderFlags |= 2;
        } else {
            reminderFlags &= ~2;
        }
        if (reminderSelected[2]) {
            reminderFlags |= 4;
        } else {
            reminderFlags &= ~4;
        }
        if (reminderSelected[3]) {
            reminderFlags |= 8;
        } else {
            reminderFlags &= ~8;

        }
        if (reminderSelected[4]) {
            reminderFlags |= 0x10;
        } else {
            reminderFlags &= ~0x10;
        }
        if (reminderSelected[5]) {
            reminderFlags |= 0x20;
        } else {
            reminderFlags &= ~0x20;
        }
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The row URI is the card content URI with the id appended as the last path segment; a
		// null projection, selection and sort order ask for the whole row.
		Uri uri = Uri.parse(CalendarContract2.EventUris.APP_EVENT_CARD + "/" + cardId);
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	public void handleLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the first row is used, and only while the host activity is alive; the steps run in
		// the same order as on the add path in onViewCreated.
		if (data != null && !data.isClosed() && data.moveToFirst()) {
			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				loadFromCursor(data);
				unpackReminders();
		        loadCalendarFields();
				updateViews();
			}
		}
		// The cursor is closed after reading, whether or not a row was found.
		if (data != null)
			data.close();
	}

	/**
	 * The values are copied out of the cursor, so no reference to it remains to release.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		
	}

    /**
     * True when none of the six options in reminderSelected is set, for example when the flags are
     * 0.
     */
    private boolean noReminderSelected() {
        boolean nonSelected = true;
        for (int i = 0; i < reminderSelected.length; i++) {
            if (reminderSelected[i]){
                nonSelected = false;
            }
        }

        return nonSelected;
    }

    /**
     * Keeps reminderPending in step with each tick in the dialog; which is the option index.
     */
    private DialogInterface.OnMultiChoiceClickListener reminderTypeListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        	reminderPending[which] = isChecked;
        }
    };

    /**
     * Serializable snapshot of the card fields, stored in the saved-state bundle under
     * KEY_RESTORE_MODEL.
     */
    private static class CreditCardRestoreModel implements Serializable {
        int cardType;
        String title;
        String description;
        long startDate;
        int alarmEnabled;
        int reminderFlags;
        int dayOfMonth;
        int orgId;
        long cardId;
        int skipCount;
        String otherDescription;
    }


	/**
	 * Wheel indexes start at 0, so index 14 stores day 15.
	 */
	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		dayOfMonth = newValue + 1;
	}
	
	/**
	 * Numeric wheel from 1 to 31 whose labels are computed from the index.
	 */
	private class DayWheelAdapter extends antistatic.spinnerwheel.adapters.NumericWheelAdapter {
		 
        public DayWheelAdapter(Context context) {
            super(context, 1, 31);
        }

        @Override
        public CharSequence getItemText(int index) {
        	return String.valueOf(index+1);
        }
    }
    
}
