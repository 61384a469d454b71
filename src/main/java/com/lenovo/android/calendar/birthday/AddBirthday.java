/*
 * Lets the user create or edit one birthday record that is stored through a content provider.
 * onCreate reads the row when the launching intent carries an "id" extra, and it also records a
 * checksum of the name and date fields. onResume then pushes every field into the views through
 * refreshViews, and setListeners wires the controls and builds the date dialog from the current
 * state. Dialog callbacks and onActivityResult (contact search, camera, gallery crop) change the
 * fields and redraw the affected views. saveBirthday turns the fields into ContentValues, inserts
 * or updates the row, and reschedules its alarm.
 */
package com.lenovo.android.calendar.birthday;

import static com.lenovo.android.calendar.birthday.BirthdayLog.log;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.TextKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.common.CmccCountdown;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.widget.CircularImage;
import com.lenovo.android.calendar.birthday.widget.MyRadioBox;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.IgnoreYearDialog;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.extensions.TimePicker2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

/**
 * The activity is its own listener for the remind-days, date and time dialogs, so each of those
 * dialogs writes straight into the fields below.
 */
public class AddBirthday extends ActionBarActivity implements
		RemindDaysDialog.RemindDaysListener, IgnoreYearDialog.IgnoreYearCallback, TimePicker2.TimeSelectionListener {

	private static final String[] PROJECTION = { "_id", "Name", "AlertTime", "PhoneNum", "birthday_reminders", "HasAlarm" };

	/**
	 * Static, so the path of the raw camera image is shared by every instance of this activity in
	 * the process; it is saved under "bundle_key_photo" and turned back into cameraPhotoFile on
	 * restore.
	 */
	private static String photoPath = null;
	private static int cameraErrorCode = 0;
	/**
	 * Decoded head picture from a crop, a contact or a built-in resource; updateHeadImage shows it
	 * only while croppedPhotoPath is also set.
	 */
	private Bitmap photoBitmap = null;
	private CircularImage headImage = null;
	private EditText nameEdit = null;
	private TextView birthDateView = null;
	private TextView alertTimeView = null;
	private CheckedTextView alertSwitch = null;
	private LinearLayout stretchButtonLayout = null;
	private LinearLayout hideableLayout = null;
	private LinearLayout birthDateLayout = null;
	private LinearLayout alertTimeLayout = null;
	private LinearLayout alertDaysLayout = null;
	private TextView alertDaysView = null;
	/**
	 * Bit mask of reminder offsets: 1 current day, 2 one day ahead, 4 three days, 8 one week, 0x10
	 * fifteen days, 0x20 one month; it is stored as birthday_reminders.
	 */
	private int remindDaysFlags = 0;
	private EditText phoneEdit = null;
	private EditText notesEdit = null;
	private Button saveButton = null;
	private Button backButton = null;
	/**
	 * Millis of the chosen date, always on the solar calendar; 0 means no date yet, and
	 * saveBirthday rejects that unless isLunar is 1.
	 */
	private long birthdayMillis = 0;
	private int isLunar = 0;
	private int ignoreYear = 0;
	private int isImported = 0;
	/**
	 * 0 makes updateAlertTime fill in the default reminder time from preferences.
	 */
	private long alertTimeMillis = 0;
	private String photoUri = null;
	/**
	 * Written to is_system_headicon; the code sets 0 after a custom cropped or contact photo and
	 * index + 1 for a built-in picture; 12 is the new-record default, and updateSex pairs 13 with
	 * the male drawable and 12 with the female one.
	 */
	int photoType = 12;
	private static final int CAMERA_ERROR_CODE = 360;
	private static final int ADD_BIRTH_NAME_SUCCESS_CODE = 3;
	private static final int ADD_BIRTH_PHONENUM_SUCCESS_CODE = 4;
	MyRadioBox maleBox, femaleBox;
	ByteArrayOutputStream photoStream;
	private IgnoreYearDialog datePickerDialog;
    private TimePicker2 photoPickerDialog;
    /**
     * birthYear, birthMonth and birthDay hold the stored date parts: solar parts with a 1-based
     * month, or lunar parts when isLunar is 1.
     */
    private int birthYear;
	private int birthMonth;
	private int birthDay;
    /**
     * Set when the stored year is 3333; updateBirthDate leaves the date view untouched while it
     * holds, and onDateSelected clears it.
     */
    private boolean yearUnknown;
    private int isLeapMonth;
    /**
     * Cache file of the current custom head picture; saveBirthday stores only its file name as
     * photo_uri.
     */
    private String croppedPhotoPath;
    /**
     * Kept so that a cancelled crop can put the last good crop path back.
     */
    private String previousCroppedPath;
    /**
     * Side length in pixels of the square crop output, passed to both the pick intent and the crop
     * intent.
     */
    private final int outputSize = 360;
    private File cameraPhotoFile;
    private static final int REQUEST_ID_TAKE_CAMERA_PHOTO_FROM_PREVIEW = 1;
    private static final int REQUEST_ID_CROP_PHOTO_FROM_BROWSE = 2;
    /**
     * Static file name shared by the camera photo path and the cache path, so the crop result can
     * be found again after the activity is recreated.
     */
    private static String headIconName;
    private long rawContactId;
    /**
     * CRC plus hash of the name and date string built in onCreate; saveBirthday rebuilds it to
     * tell whether an imported record's key fields changed.
     */
    private String checksum;


	private String notes = null;
	private String name = null;
	private String phoneNum = null;
	private boolean isEditMode = false;
	private long birthdayId = 0;
	private int alertOn = 1;
	/**
	 * 1 male, 0 female as set by the radio boxes; updateSex also handles -1.
	 */
	private int sex = 0;
	private Context context = null;
	private ImageView phoneContactButton;
	private ImageView nameContactButton = null;
	/**
	 * -1 means no contact database version came back from the contact search.
	 */
	private long contactDbVersion = -1;

	/**
	 * Inflates the layout and looks up every view again, which replaces all view references; after
	 * a crop result it runs again, and the listeners are bound once more only because onResume
	 * calls setListeners after onActivityResult.
	 */
	private void initViews() {
       setContentView( R.layout.edit_birthday_layout);

		nameEdit = (EditText) findViewById(R.id.ETName);

		nameContactButton = (ImageView) this.findViewById(R.id.add_brith_name_from_contact);

		headImage = (CircularImage) findViewById(R.id.Image);
		birthDateView = (TextView) (findViewById(R.id.TVBirthDate));
        alertSwitch = (CheckedTextView) (findViewById(R.id.alert_switch));
		alertDaysView = (TextView) (findViewById(R.id.alertDays));
        stretchButtonLayout = (LinearLayout) findViewById(R.id.stretch_button_layout);
        hideableLayout = (LinearLayout) findViewById(R.id.hideable_layout);
		birthDateLayout = (LinearLayout) findViewById(R.id.TVBirthDate_layout);
		alertTimeLayout = (LinearLayout) findViewById(R.id.TVAlertTime_layout);
		// The alert time row is always hidden; only the reminder days row is offered.
		alertTimeLayout.setVisibility(View.GONE);
		alertDaysLayout = (LinearLayout) findViewById(R.id.alertDays_layout);
		phoneContactButton = (ImageView) findViewById(R.id.add_birth_phone_num_from_contact);
		maleBox = (MyRadioBox) findViewById(R.id.male);
		femaleBox = (MyRadioBox) findViewById(R.id.female);

		// Placeholder image until updateSex and updateHeadImage pick the real one in onResume.
		headImage.setImageDrawable(context
				.getResources().getDrawable(R.drawable.default_image));
		saveButton = (Button) findViewById(R.id.BtnSave);
		backButton = (Button) findViewById(R.id.BtnBack);

		alertTimeView = (TextView) (findViewById(R.id.TVAlertTime));
		phoneEdit = (EditText) (findViewById(R.id.ETNumber));
		notesEdit = (EditText) (findViewById(R.id.ETNotes));

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		context = this;
		initViews();

		getSupportActionBar().setDisplayOptions(12, 14);

		Intent intent = this.getIntent();
		// An "id" extra switches the screen to edit mode for that row; without it a new row is
		// inserted on save.
		if (intent != null && intent.hasExtra("id")) {
			isEditMode = true;
			birthdayId = intent.getLongExtra("id", 0);
            log("addbirithday mBirthdayId" + birthdayId);
		}

        if (isEditMode) {
			Cursor cursor = null;
			try {
				// With a null projection every column comes back; the row is selected by
				// concatenating the id into the selection.
				cursor = getContentResolver().query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, null,
						"_id=" + birthdayId, null, "_id ASC");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						name = cursor.getString(cursor.getColumnIndex("Name"));
						setTitle(name);
						phoneNum = cursor.getString(cursor.getColumnIndex("PhoneNum"));
						notes = cursor.getString(cursor.getColumnIndex("note"));
						if (headImage != null) {
							photoUri = cursor.getString(cursor
									.getColumnIndex("photo_uri"));
							photoType = cursor
									.getInt(cursor.getColumnIndex("is_system_headicon"));
						}
						sex = cursor.getInt(cursor.getColumnIndex("sex"));
						birthYear = cursor.getInt(cursor.getColumnIndex("year"));
						// 3333 marks a birthday stored without a known year
						if(birthYear == 3333) {
	                         birthYear = BirthdayUtils.defaultYear;
	                         birthMonth = BirthdayUtils.defaultMonth;
	                         birthDay = BirthdayUtils.defaultDay;
	                         yearUnknown = true;
	                       } else {
	                         // A year of 0 becomes the default year, but month and day are still
	                         // read from the row.
	                         if(birthYear == 0) {
	                           birthYear = BirthdayUtils.defaultYear;
	                        }
	                         birthMonth = cursor.getInt(cursor.getColumnIndex("month"));
	                         birthDay = cursor.getInt(cursor.getColumnIndex("day"));
	                       }
	                    isLunar = cursor.getInt(cursor.getColumnIndex("IsLunar"));
						Calendar calendar = Calendar.getInstance();
						// Solar dates go straight into Calendar, with the month shifted to its
						// 0-based form; lunar dates are first converted to solar so birthdayMillis
						// is always solar.
						if (isLunar == 0) {
							calendar.set(birthYear, birthMonth - 1, birthDay);
						} else {
							LunarDate lunarDate1 = new LunarDate(birthYear, birthMonth, birthDay,isLeapMonth);
							LunarCalendarUtil converter = LunarCalendarUtil.getInstance(context);
							int[] solarDate = converter.toSolar(lunarDate1);
							calendar.set(solarDate[0], solarDate[1], solarDate[2]);
						}
						// The calendar goes through BirthdayUtils.clearTime before its millis are
						// taken, so the time of day does not come from the current clock.
						birthdayMillis = BirthdayUtils.clearTime(calendar)
								.getTimeInMillis();
						alertTimeMillis = cursor.getLong(cursor
								.getColumnIndex("AlertTime"));
						alertOn = cursor.getInt(cursor
								.getColumnIndex("HasAlarm"));
						remindDaysFlags = cursor.getInt(cursor
								.getColumnIndex("birthday_reminders"));
						ignoreYear = cursor.getInt(cursor.getColumnIndex("ignoreYear"));
						isImported = cursor.getInt(cursor.getColumnIndex("is_imported"));
						photoType = cursor.getInt(cursor.getColumnIndex("is_system_headicon"));
						ignoreYear = cursor.getInt(cursor.getColumnIndex("ignoreYear"));
						rawContactId = cursor.getLong(cursor.getColumnIndex("RawContactId"));
						isLeapMonth = cursor.getInt(cursor.getColumnIndex("is_leap_month"));
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			// Defaults for a new record: alert on, sex 0, photoType 12, and reminders on the day
			// itself and one day ahead.
			alertOn = 1;
			sex = 0;
			photoType = 12;
			remindDaysFlags = 3; // 默认提前一天和当天
			getSupportActionBar().setTitle(getString(R.string.add_birthday_title));
		}
        // Clears any pending meta-key state on the name text.
        TextKeyListener.clear(nameEdit.getText());
        // The string must keep exactly the format used in saveBirthday, or every imported record
        // would look changed; e.g. name Ann, 1990-5-3 solar gives
        // "name:AnnbirthYear:1990birthMonth5birthDay3mIsLunar0".
        StringBuilder strb = new StringBuilder();
        strb.append("name:" + (name==null?"":name));
        strb.append("birthYear:" + birthYear);
        strb.append("birthMonth" + birthMonth);
        strb.append("birthDay" + birthDay);
        strb.append("mIsLunar" + isLunar);
        log("oncreate strb " + strb.toString());
        byte[] temp;
        // UTF-8 is always present in Java, so the platform-default fallback only satisfies the
        // checked exception.
        try {
            temp = strb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            temp = strb.toString().getBytes();
        }
        // Both checksum results are concatenated as strings; only equality with the later value
        // matters.
        checksum = (ChecksumUtils.computeCrc(temp) +  ChecksumUtils.computeHash(temp));
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so the restored fields overwrite the ones read
        // from the provider and refreshViews shows them; a missing key leaves its field unchanged.
        log("onRestoreInstanceState");
        if (savedInstanceState != null) {
            if ( savedInstanceState.containsKey("bundle_key_birthday")) {
                birthdayMillis = savedInstanceState.getLong("bundle_key_birthday");
            }

            if (savedInstanceState.containsKey("bundle_key_alert_time")) {
                alertTimeMillis = savedInstanceState.getLong("bundle_key_alert_time");
            }

            if (savedInstanceState.containsKey("bundle_key_alert_on_off")) {
                alertOn = savedInstanceState.getInt("bundle_key_alert_on_off");
            }

            if (savedInstanceState.containsKey("bundle_key_islunar")) {
                isLunar = savedInstanceState.getInt("bundle_key_islunar");
            }

            if (savedInstanceState.containsKey("bundle_key_ignore_year")) {
                ignoreYear = savedInstanceState.getInt("bundle_key_ignore_year");
            }

            if (savedInstanceState.containsKey("bundle_key_sex")) {
                sex = savedInstanceState.getInt("bundle_key_sex");
            }

            if (savedInstanceState.containsKey("bundle_key_notes")) {
                notes = savedInstanceState.getString("bundle_key_notes");
            }

            if (savedInstanceState.containsKey("bundle_key_phonenum")) {
                phoneNum = savedInstanceState.getString("bundle_key_phonenum");
            }

            if (savedInstanceState.containsKey("bundle_key_reminders")) {
                remindDaysFlags = savedInstanceState.getInt("bundle_key_reminders");
            }

            if (savedInstanceState.containsKey("key_name")) {
                name = savedInstanceState.getString("key_name");
            }

            if (savedInstanceState.containsKey("bundle_key_photo_type")) {
                photoType = savedInstanceState.getInt("bundle_key_photo_type");
            }

            if (savedInstanceState.containsKey("bundle_key_photo")) {
                photoPath = savedInstanceState.getString("bundle_key_photo");
                // cameraPhotoFile is rebuilt so that a crop launched after recreation still reads
                // the same camera file.
                if (photoPath != null) {
                    cameraPhotoFile = new File(photoPath);
                }
            }

            if (savedInstanceState.containsKey("croped_head_icon_path")) {
                croppedPhotoPath = savedInstanceState.getString("croped_head_icon_path");
                // Decodes the cached crop again; decodeFile gives null if the file is gone, and
                // updateHeadImage then keeps the default image.
                photoBitmap = BitmapFactory.decodeFile(croppedPhotoPath);
            }

            if (savedInstanceState.containsKey("head_icon_name")) {
                headIconName = savedInstanceState.getString("head_icon_name");
            }

			if (savedInstanceState.containsKey("birth_year")) {
				birthYear = savedInstanceState.getInt("birth_year");
			}
			if (savedInstanceState.containsKey("birth_month")) {
				birthMonth = savedInstanceState.getInt("birth_month");
			}
			if (savedInstanceState.containsKey("birth_day")) {
				birthDay = savedInstanceState.getInt("birth_day");
			}
        }
		if (savedInstanceState.containsKey("is_leap_month")) {
			isLeapMonth = savedInstanceState.getInt("is_leap_month");
		}
        super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
        log("onResume");
		AnalyticsTracker.getInstance().trackResume(this);
        // refreshViews runs before setListeners because setListeners builds the date dialog from
        // birthdayMillis.
        refreshViews();
		setListeners();
	}

	/**
	 * Order matters: updateSex may set a default drawable that updateHeadImage then replaces, and
	 * updateRemindDays may clear alertOn before updateAlertVisibility reads it.
	 */
	private void refreshViews() {
		updateBirthDate();
		updateSex();
		updateName();
		updateNotes();
		updateAlertSwitch();
		updateAlertEnabled();
		updateAlertTime();
		updateHeadImage();
		updatePhone();
		updateRemindDays();

		updateAlertVisibility(alertOn == 1);
	}


	/**
	 * Lets BirthdayUtils choose an image from the photo URI, sex and photoType, and then lays a
	 * custom bitmap over it when one exists.
	 */
	private void updateHeadImage() {
        BirthdayUtils.getInstance(context)
          .setBirthdayPhoto(context, headImage, photoUri, sex,photoType);
		if(croppedPhotoPath!=null&&photoBitmap!=null) {
			headImage.setImageBitmap(photoBitmap);
		}
	}

	private void updateNotes() {
		if (notesEdit != null) {
			notesEdit.setText(notes);
		}
	}

	private void updateName() {
		if (nameEdit != null) {
			nameEdit.setText(name);
			// The cursor goes to the end only for names shorter than 30 characters, the same limit
			// setDefaultName trims to.
			if(name != null && !name.isEmpty() && name.length() < 30)
				nameEdit.setSelection(name.length());
		}
      
	}

	private void updatePhone() {
		if (phoneEdit != null) {
			phoneEdit.setText(phoneNum);
		}
	}

	/**
	 * Sex 1 checks the male box; 0 and -1 check the female box; the default drawable changes only
	 * when photoType matches the value paired with that sex, so a custom photo (type 0) stays.
	 */
	private void updateSex() {
		if (sex == 1) {
			if (photoType == 13)
				headImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_image_male));
			maleBox.setStatus(true, true);
			femaleBox.setStatus(false, false);
		} else if (sex == 0) {
			maleBox.setStatus(false, true);
			femaleBox.setStatus(true, false);
			if (photoType == 12) {
				headImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_image_female));
			}
		} else if (sex == -1) {
			maleBox.setStatus(false, true);
			femaleBox.setStatus(true, false);
			if (photoType == 11) {
				headImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_image));
			}
		}
	}

	private void updateBirthDate() {

        
		// Left untouched while yearUnknown is set, so it keeps its layout text until a date is
		// picked.
		if (birthDateView != null && !yearUnknown) {
			StringBuffer sb = new StringBuffer();
			if (isLunar == 1) {
				// Lunar text is built only for a Chinese locale; in any other locale sb stays
				// empty, so the view is set to empty text.
				if(("zh").equals(Locale.getDefault().getLanguage())) {
					String lunar;
					LunarCalendarUtil converter = LunarCalendarUtil.getInstance(context); 
					LunarDate lunarDate = new LunarDate(birthYear, birthMonth, birthDay,isLeapMonth);
					// With ignoreYear set, only the lunar month and day are joined; otherwise the
					// full lunar date, year included, is formatted.
					if (ignoreYear == 0) {
	                  lunar = converter.formatLunarDate(lunarDate);
	                } else {
	                  String lunarMonth = converter.formatLunarMonth(lunarDate);
	                  String lunarDay = converter.formatLunarDay(birthDay);
	                  log("lunarMonth " + lunarMonth + " lunarDay" + lunarDay);
	                  lunar = lunarMonth + lunarDay;
	                }
					if (sb.length() > 0) {
						sb.setLength(0);
					}
					if (lunar != null) {
						sb.append(lunar);
					}
				}
			} else {
				String temp = null;
				// Solar dates drop the year and abbreviate the month when ignoreYear is 1.
				if(ignoreYear == 1) {
					temp = String.format("%s", DateUtils.formatDateTime(context, birthdayMillis,
					          DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
				} else {
					temp = String.format("%s", DateUtils.formatDateTime(context, birthdayMillis,
		                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
				}
				if (sb.length() > 0) {
					sb.setLength(0);
				}
				sb.append(temp);
			}

			// A lunar date is shown even when birthdayMillis is 0; an empty solar date shows the
			// input hint instead.
			if(birthdayMillis > 0 || isLunar == 1) {
				birthDateView.setText(sb);
			} else if (birthdayMillis <= 0) {
				birthDateView.setText("");
				birthDateView.setHint(R.string.please_input_birthdate);
			}
		}

	}

	private void updateAlertSwitch() {
		if (alertSwitch != null) {
			alertSwitch.setChecked(alertOn == 1 ? true : false);
		}
	}

	private void updateAlertEnabled() {
		// Enabled state follows alertOn only; visibility is handled separately by
		// updateAlertVisibility.
		if (alertOn == 1) {
			alertTimeView.setEnabled(true);
			alertDaysView.setEnabled(true);
			alertTimeLayout.setEnabled(true);
			alertDaysLayout.setEnabled(true);
		} else {
			alertTimeView.setEnabled(false);
			alertDaysView.setEnabled(false);
			alertTimeLayout.setEnabled(false);
			alertDaysLayout.setEnabled(false);
		}
	}


	/**
	 * When alertTimeMillis is 0, today's date with the preferred hour and minute (10 and 0 by
	 * default) is written back into it, so the field is never 0 after this runs.
	 */
	private void updateAlertTime() {
		if (alertTimeView != null) {
			Calendar calendar = Calendar.getInstance();
			if (alertTimeMillis != 0) {
				calendar.setTimeInMillis(alertTimeMillis);
			} else {
				//默认提醒时间
				int hour = PreferenceUtil.getIntPreference(this, "default_birthday_remind_hour", 10);
				int minute =PreferenceUtil.getIntPreference(this, "default_birthday_remind_min", 0);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				alertTimeMillis = calendar.getTimeInMillis();
			}
			String time = DateUtils.formatDateTime(context,
					calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
			alertTimeView.setText(time);
		}
	}

	/**
	 * Shows either the reminder details or the stretch button row, never both.
	 */
	private void updateAlertVisibility(boolean alertOn) {
		if (alertOn == true) {
			hideableLayout.setVisibility(View.VISIBLE);
			stretchButtonLayout.setVisibility(View.GONE);
		} else {
			hideableLayout.setVisibility(View.GONE);
			stretchButtonLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each set bit adds "label/" and the final slash is trimmed; e.g. flags 3 gives "current day/1
	 * day ahead " with a trailing space. A mask of 0 shows no alert and turns alertOn off.
	 */
	private void updateRemindDays() {
		if (alertDaysView != null) {
			if (alertOn == 1) {
				StringBuffer sb = new StringBuffer();
				StringBuffer sbFinal = new StringBuffer();
				if ((remindDaysFlags & 1) != 0) {
					sb.append(getString(R.string.str_current_day)).append("/");
				}
				if ((remindDaysFlags & 2) != 0) {
					sb.append(getString(R.string.str_1_day_ahead)).append("/");
				}
				if ((remindDaysFlags & 4) != 0) {
					sb.append(getString(R.string.str_3_days_ahead)).append("/");
				}
				if ((remindDaysFlags & 8) != 0) {
					sb.append(getString(R.string.str_1_week_ahead)).append("/");
				}
				if ((remindDaysFlags & 0x10) != 0) {
					sb.append(getString(R.string.str_15_days_ahead)).append("/");
				}
				if ((remindDaysFlags & 0x20) != 0) {
					sb.append(getString(R.string.str_1_month_ahead)).append("/");
				}
				if (remindDaysFlags == 0) {
					alertDaysView.setText(getString(R.string.no_alert));
                    alertOn = 0;
				} else {
					String strTrimEnd = sb.substring(0, sb.length() - 1);
					log("strTrimEnd " + strTrimEnd);
					sbFinal.append(strTrimEnd).append(" ");
					alertDaysView.setText(sbFinal);
				}
			} else {
				alertDaysView.setText(getString(R.string.no_alert));
			}

		}
	}

	/**
	 * Runs on every onResume, so listeners and the date dialog are rebuilt against the views that
	 * currently exist.
	 */
	private void setListeners() {
        log("setOnClickListener");
		if (saveButton != null) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (saveBirthday())
						finish();
				}
			});
		}

		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		maleBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicking a box that is already checked does nothing; otherwise both boxes flip
				// together so exactly one stays checked.
				if (!maleBox.getStatus()) {
					maleBox.setStatus(!maleBox.getStatus(), true);
					femaleBox.setStatus(!femaleBox.getStatus(), false);
					sex = maleBox.getStatus() ? 1 : 0;
					// Only photoType values above 10 switch to the male default; 0 from a custom
					// photo is kept.
					if (photoType > 10)
						photoType = 13;// 默认头像
					updateSex();
				}
			}
		});

		femaleBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!femaleBox.getStatus()) {
					maleBox.setStatus(!maleBox.getStatus(), true);
					femaleBox.setStatus(!femaleBox.getStatus(), false);
					sex = femaleBox.getStatus() ? 0 : 1;
					// The female click mirrors the male one, switching photoType values above 10
					// to 12.
					if (photoType > 10)
						photoType = 12;// 默认头像
					updateSex();
				}	
			}
		});

		headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PhotoChooser().showPhotoPicker();
			}
		});

		alertSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CheckedTextView is flipped by hand. Turning alerts back on with an empty
				// mask restores the default mask of 3 so some reminder exists.
				boolean checked = !alertSwitch.isChecked();
				alertSwitch.setChecked(checked);
				alertDaysLayout.setEnabled(checked);
				alertOn = checked ? 1 : 0;
				if (alertOn == 1 && remindDaysFlags == 0)
					remindDaysFlags = 3;
				log("Switch clicked --- mAlertOn: " + alertOn);
				updateAlertEnabled();
				updateRemindDays();
				updateAlertVisibility(checked);
			}
		});
		//从通讯录导入电话号码。
		if(phoneContactButton != null) {
			phoneContactButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// When CmccCountdown.isCmcc() returns false and birthday auto-sync is off, the
					// auto-sync dialog is shown first and the contact search starts from its
					// callback. Otherwise the search starts at once.
					if (!CmccCountdown.isCmcc() && ! PreferenceUtil.getBooleanPreference(context,"preferences_auto_sync_birthday",true)) {
						BirthdayUtils.showAutoSyncDialog(context, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface anInterface, int i) {
								Intent mIntent = new Intent();
								// The extra asks the search activity for a phone number; the
								// result arrives in onActivityResult under
								// ADD_BIRTH_PHONENUM_SUCCESS_CODE.
								mIntent.putExtra("add_index_phone", 2);
								mIntent.setClass(context,SearchContactsActivity.class);
								startActivityForResult(mIntent,ADD_BIRTH_PHONENUM_SUCCESS_CODE);
							}
						});
						return;
					}
					Intent mIntent = new Intent();
					mIntent.putExtra("add_index_phone", 2);
					mIntent.setClass(context,SearchContactsActivity.class);
					startActivityForResult(mIntent,ADD_BIRTH_PHONENUM_SUCCESS_CODE);
				}
			});
		}
		//联系人姓名从通讯录导入。
		if(nameContactButton != null) {
			nameContactButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!CmccCountdown.isCmcc() && ! PreferenceUtil.getBooleanPreference(context,"preferences_auto_sync_birthday",true)) {
						BirthdayUtils.showAutoSyncDialog(context, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface anInterface, int i) {
								Intent mIntent = new Intent();
								// The extra asks for a name; the name, date, contact id and
								// optional photo come back under ADD_BIRTH_NAME_SUCCESS_CODE.
								mIntent.putExtra("add_index_name", 1);
								mIntent.setClass(context,SearchContactsActivity.class);
								startActivityForResult(mIntent,ADD_BIRTH_NAME_SUCCESS_CODE);
							}
						});
						return;
					}
					Intent mIntent = new Intent();
					mIntent.putExtra("add_index_name", 1);
					mIntent.setClass(context,SearchContactsActivity.class);
					startActivityForResult(mIntent,ADD_BIRTH_NAME_SUCCESS_CODE);
				}
			});
		}

		// The default month is reduced by 1 because Calendar months are 0-based; these defaults
		// are used only while birthdayMillis is 0.
		int month = BirthdayUtils.defaultMonth - 1;
        int day = BirthdayUtils.defaultDay;
        int year = BirthdayUtils.defaultYear;

        if (birthdayMillis != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(birthdayMillis);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            year = calendar.get(Calendar.YEAR);
          }
        // A new dialog is built on each resume so it opens on the current date, lunar flag and
        // ignore-year flag.
        datePickerDialog = new IgnoreYearDialog(this,
                R.layout.goto_birthday_date_picker_dialog, this, year, month, day, isLunar == 1, ignoreYear == 1);
        datePickerDialog.bindTitleClick(birthDateLayout);

        alertDaysLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRemindDaysDialog();
            }
        });


	}

	/**
	 * The six booleans follow the bit order 1, 2, 4, 8, 0x10, 0x20, the same order applyRemindDays
	 * reads back.
	 */
	public void showRemindDaysDialog() {
		boolean[] checkedItems = new boolean[6];
		checkedItems[0] = (remindDaysFlags & 1) != 0;
		checkedItems[1] = (remindDaysFlags & 2) != 0;
		checkedItems[2] = (remindDaysFlags & 4) != 0;
		checkedItems[3] = (remindDaysFlags & 8) != 0;
		checkedItems[4] = (remindDaysFlags & 0x10) != 0;
		checkedItems[5] = (remindDaysFlags & 0x20) != 0;

		RemindDaysDialog dlg = RemindDaysDialog.newInstance(checkedItems, this);
		dlg.show(getFragmentManager(),"RemindDaysDialog");
	}

	/**
	 * Keeps the date part of alertTimeMillis and replaces only the hour and minute.
	 */
	private void setAlertTime(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(alertTimeMillis);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		alertTimeMillis = calendar.getTimeInMillis();
		updateAlertTime();
	}

	/**
	 * Returns true only after a successful insert or update; an empty name or missing date shows a
	 * toast and writes nothing.
	 */
	private boolean saveBirthday() {

		boolean saveBirthday = false;
		ContentValues values = new ContentValues();
		String name = nameEdit.getText().toString();
		if (name != null && name.length() > 0) {
			values.put("Name", name);
		} else {
			Toast.makeText(getApplication(),
					getResources().getString(R.string.str_please_input_name),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (birthdayMillis != 0 ||  isLunar != 0) {
            // Only for imported rows being edited: if the rebuilt checksum differs from the one
            // taken in onCreate, the row is detached from its contact and the stored version for
            // that contact is set to -1. The string reads the field this.name, not the local name
            // read from the edit box above.
            if(isEditMode && isImported == 1 ) {
    			StringBuilder strb = new StringBuilder();
                strb.append("name:" + (this.name==null?"":this.name));
                strb.append("birthYear:" + birthYear);
                strb.append("birthMonth" + birthMonth);
                strb.append("birthDay" + birthDay);
                strb.append("mIsLunar" + isLunar);
                log("oncreate strb " + strb.toString());
                byte[] temp;
                try {
                    temp = strb.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    temp = strb.toString().getBytes();
                }
    			String oriCheckSumStr = checksum;
    			checksum = (ChecksumUtils.computeCrc(temp) +  ChecksumUtils.computeHash(temp));
    			if (checksum != null && !checksum.equals(oriCheckSumStr)) {
    				//reset rawContact column
    				values.put("is_imported", 0);
    				values.put("RawContactId", 0);
					RawContactVersions.putLongPreference(this,String.valueOf(rawContactId), -1L);
    			}
            }
            values.put("year", birthYear);
            values.put("month", birthMonth);
            values.put("day", birthDay);
			values.put("is_leap_month",isLeapMonth);

			// AlertTime is always today's date with the preferred hour and minute, replacing any
			// value set through setAlertTime.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, PreferenceUtil.getIntPreference(this, "default_birthday_remind_hour", 10));
			calendar.set(Calendar.MINUTE, PreferenceUtil.getIntPreference(this, "default_birthday_remind_min", 0));
			alertTimeMillis = calendar.getTimeInMillis();
			values.put("AlertTime", alertTimeMillis);
			Time time = new Time();
			time.set(alertTimeMillis);
			AnalyticsTracker.getInstance().trackEvent("EditBirthday", "select_reminder_time", "" + time.hour + ":" +time.minute, -1);
			values.put("HasAlarm", alertOn);
			values.put("birthday_reminders", remindDaysFlags);
			AnalyticsTracker.getInstance().trackEvent("EditBirthday", "select_reminder_days", null, remindDaysFlags);
			values.put("sex", sex);
			values.put("IsLunar", isLunar);
			AnalyticsTracker.getInstance().trackEvent("EditBirthday", "select_lunar_date", null, isLunar);
			values.put("ignoreYear", ignoreYear);
			// A custom photo is stored by file name only; e.g. "/dir/x.png" gives "x.png". New
			// rows and built-in pictures get an empty photo_uri, while editing with type 0 and no
			// new crop keeps the stored value.
			if (croppedPhotoPath != null && photoType == 0){
				int l = croppedPhotoPath.lastIndexOf("/");
				String photo = croppedPhotoPath.substring(l + 1);
				values.put("photo_uri", photo);
			}
			else if (!isEditMode || photoType != 0) {
				values.put("photo_uri", "");
			}
			values.put("is_system_headicon", photoType);
			if (phoneEdit != null) {
				phoneNum = phoneEdit.getText().toString();
				values.put("PhoneNum", phoneNum);
				AnalyticsTracker.getInstance().trackEvent("EditBirthday", "add_number", null, -1);
			}
			if (notesEdit != null) {
				notes = notesEdit.getText().toString();
				values.put("note",notes);
			}
			// A linked contact id is written back, and the contact database version is recorded
			// for it when the search returned one.
			if (rawContactId != 0) {
				values.put("RawContactId", rawContactId);
				if(contactDbVersion != -1 ) {
					RawContactVersions.putLongPreference(context, String.valueOf(rawContactId), contactDbVersion);
				}
			}
			Uri uri;
			if (!isEditMode) {
				// The new row's id is read from the second path segment of the returned URI, which
				// must be numeric or parseInt throws.
				uri = getContentResolver().insert(CalendarContract2.BirthdayUris.APP_BIRTHDAY,
						values);
				birthdayId = Integer.parseInt(uri.getPathSegments().get(1));
			} else {
				uri = Uri.parse(CalendarContract2.BirthdayUris.APP_BIRTHDAY + "/"
						+ birthdayId);
				getContentResolver().update(uri, values, null, null);
			}
			// Runs after the write so the alarm is built from the new values.
			BirthdayUtils.updateBirthdayAlarm(this, birthdayId);
			saveBirthday = true;

		} else {
			Toast.makeText(getApplication(),
					getResources().getString(R.string.str_please_input_birthday),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return saveBirthday;
	}

	@Override
	public void onDateSelected(int year, int monthOfYear, int dayOfMonth, boolean isLunar, boolean ignoreYear) {
        log("AddBirthday onDateSetyear " + year + "monthOfYear " + monthOfYear
                + "dayOfMonth " +  dayOfMonth);
        yearUnknown = false;
        Calendar calendar = Calendar.getInstance();
        long curYear = calendar.get(Calendar.YEAR);
        long curMonth = calendar.get(Calendar.MONTH);
        long curDay = calendar.get(Calendar.DAY_OF_MONTH);

        if (!ignoreYear && (year > curYear || (year == curYear && monthOfYear > curMonth)
                || (year == curYear && monthOfYear == curMonth && dayOfMonth > curDay))) {
            // 年份大于当前年份时，或者年份相同，月份大于当前月份，或者同一个月份，日大于当前日时提示
            Toast.makeText(this, R.string.str_birthdate_wrong_ind, Toast.LENGTH_SHORT).show();
        } else {
            // For lunar mode the dialog's solar date is converted and the lunar parts are stored,
            // including the leap-month type; solar parts get a 1-based month.
            if(isLunar) {
              LunarCalendarUtil converter = LunarCalendarUtil.getInstance(context);
			  LunarDate lunarDate = converter.toLunar(year,monthOfYear,dayOfMonth);
			  birthYear = lunarDate.lunarYear;
			  birthMonth = lunarDate.lunarMonth;
			  birthDay = lunarDate.lunarDay;
			  isLeapMonth = lunarDate.lunarMonthType;
            } else {
              birthYear = year;
              birthMonth = monthOfYear + 1;
              birthDay = dayOfMonth;
            }
            // birthdayMillis always holds the solar date, with the current time of day kept from
            // getInstance.
            calendar.set(year,monthOfYear,dayOfMonth);
            this.isLunar = isLunar ? 1 : 0;
            this.ignoreYear = ignoreYear ? 1 : 0;
            birthdayMillis = calendar.getTimeInMillis();
            updateBirthDate();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Back first closes the photo picker, then any open custom dialog, and leaves the screen only
	 * when none is showing.
	 */
	@Override
	public void onBackPressed() {

		PhotoPickerDialog.dismissPicker();
		if(datePickerDialog != null && datePickerDialog.isShown()) {
        	datePickerDialog.hide(false);
		} else if (photoPickerDialog != null && photoPickerDialog.isShown()) {
            photoPickerDialog.hide(false);
		} else {
            super.onBackPressed();
        }
	}

	@Override
	protected void onPause() {
		log("onpause");
		// The picker fragment is dismissed before the activity is paused.
		PhotoPickerDialog.dismissPicker();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
        log("onDestroy");
		super.onDestroy();
	}

	/**
	 * The camera writes the full image into cameraPhotoFile rather than returning a thumbnail.
	 */
	private Intent createCameraIntent() {
		Intent outIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		outIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraPhotoFile));
		return outIntent;
	}

	/**
	 * The camera file is scanned into the media store before cropping; the crop writes to the
	 * cache path named by headIconName and returns under the same code as a gallery pick.
	 */
	protected void launchCrop() {
		try {
			croppedPhotoPath = PhotoFileUtils.getCachePath(this,headIconName);
			MediaScannerConnection.scanFile(this,
					new String[]{photoPath}, new String[]{null},
					null);
			Intent outIntent = buildCropIntent( photoPath , croppedPhotoPath );
			startActivityForResult(outIntent, REQUEST_ID_CROP_PHOTO_FROM_BROWSE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Intent buildCropIntent(String inputPhotoPath, String croppedPhotoPath) {
		// The source URI comes from cameraPhotoFile.
		Uri inputPhotoUri = Uri.fromFile(cameraPhotoFile);
		Uri croppedPhotoUri = Uri.fromFile(new File(croppedPhotoPath));
		Intent outIntent = new Intent("com.android.camera.action.CROP");
		outIntent.setDataAndType(inputPhotoUri, "image/*");
		PhotoFileUtils.putCropExtras(outIntent, croppedPhotoUri, outputSize);
		return outIntent;
	}

	/**
	 * Handles contact-search results for name and phone, the camera result, and the crop result;
	 * the camera branch returns early on cancel, and every other branch ends by calling super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        log("onActivityResult");
		switch (requestCode) {
			case ADD_BIRTH_NAME_SUCCESS_CODE:
				AnalyticsTracker.getInstance().trackEvent("EditBirthday", "import_name", null, -1);
				log("request code = search name from contacts");
				// 修改对应TextView的信息[name,phoneNum,bitmap]
				if(intent == null) {
					log("data is null");
					break;
				}
				Bundle nameBundle = intent.getExtras();
				// Name, lunar flag, date parts, contact id, leap month and contact version all
				// come from the search result; onResume's refreshViews then shows them.
				name = nameBundle.getString("add_name");

				isLunar = nameBundle.getInt("isLunar");
				birthYear = nameBundle.getInt("birthYear");
				birthMonth = nameBundle.getInt("birthMonth");
				birthDay = nameBundle.getInt("birthDay");
				rawContactId = nameBundle.getLong("rawContactId");
				isLeapMonth = nameBundle.getInt("isleapmoon");
				contactDbVersion = nameBundle.getLong("versionOfContactDb");
				if(isLunar == 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(birthYear, birthMonth - 1, birthDay);
					birthdayMillis = calendar.getTimeInMillis();
				} else {
					// A lunar contact date without a year gets the default year and is marked as
					// ignoring the year.
					if(birthYear == 0) {
						birthYear = BirthdayUtils.defaultYear;
						ignoreYear = 1;
					}
				}
				String phone = nameBundle.getString("add_phone");
				// Only when a contact photo is returned is it cached as a PNG under a new name
				// with photoType 0, so saveBirthday can store its file name; the phone and trimmed
				// name are applied in the same branch.
				if(nameBundle.getParcelable("bitmap") != null) {
					photoBitmap = (Bitmap)nameBundle.getParcelable("bitmap");
					if(photoBitmap != null) {
                        log("return from search name, mphoto size" + photoBitmap.getHeight() + "w " + photoBitmap.getWidth());
					}
					photoType = 0;
					phoneNum = phone;
					setDefaultName(name);
					headImage.setImageBitmap(photoBitmap);
					headIconName = PhotoFileUtils.createPhotoFileName();
					croppedPhotoPath = PhotoFileUtils.getCachePath(this, headIconName);
					savePhoto(photoBitmap, croppedPhotoPath);
				}
				break;
			case ADD_BIRTH_PHONENUM_SUCCESS_CODE:
				log("request code = search phoneNum from contacts");
				if(intent == null) {
					log("data is null");
					break;
				}
				Bundle bundle = intent.getExtras();
				String strPhone = bundle.getString("add_phone");
				if(strPhone == null) {
					strPhone = "";
				}
				phoneNum = strPhone;
				log("request code = search phoneNum from contacts " + strPhone);
				// The contact's name and date are taken only when no date has been set yet (year,
				// month and day all 0), so an entered date is never overwritten by a phone lookup.
				if(birthYear == 0 && birthMonth == 0 && birthDay == 0) {
					name = bundle.getString("add_name");
					isLunar = bundle.getInt("isLunar");
					birthYear = bundle.getInt("birthYear");
					birthMonth = bundle.getInt("birthMonth");
					birthDay = bundle.getInt("birthDay");
					if(isLunar == 0) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(birthYear, birthMonth - 1, birthDay);
						birthdayMillis = calendar.getTimeInMillis();
					} else  {
						if(birthYear == 0) {
							birthYear = BirthdayUtils.defaultYear;
							ignoreYear = 1;
						}
					}
					rawContactId = bundle.getLong("rawContactId");
					contactDbVersion = bundle.getLong("versionOfContactDb");
				}

				break;
			case REQUEST_ID_CROP_PHOTO_FROM_BROWSE:
				//从相册返回，或者拍照成功
				AnalyticsTracker.getInstance().trackEvent("EditBirthday","select_photo",null,-1);
                log("ContactEditorFragment onActivityResult, resultCode = " + resultCode);
                // On cancel the previous crop path is restored and the method returns without
                // calling super.
                if(resultCode != Activity.RESULT_OK) {
					croppedPhotoPath = previousCroppedPath;
					return;
				}
				croppedPhotoPath = PhotoFileUtils.getCachePath(context,headIconName);
				previousCroppedPath = croppedPhotoPath;
				log("mHeadIconName: " + headIconName + "mCropedHeadIconPath " + croppedPhotoPath);
				photoBitmap = BitmapFactory.decodeFile(croppedPhotoPath);
				// A null decode means the gallery returned a content URI instead of writing the
				// output file, so that URI is sent to the cropper, which returns to this same
				// case.
				if (null == photoBitmap) {
					log("mPhoto == null");
					if(intent==null||intent.getData()==null) {
						return;
					}
					Uri pickuri = intent.getData();
					log("uri "+ pickuri.toString());
					cropPickedImage(intent);
				} else {
					log("mphoto size" + photoBitmap.getHeight() + "w " + photoBitmap.getWidth());
					headImage.setImageBitmap(photoBitmap);
				}
				if (photoBitmap != null) {
					photoType = 0;
				}
				// The views are rebuilt and refreshed so the new picture and the current fields
				// show at once.
				initViews();
				refreshViews();
				break;
            case REQUEST_ID_TAKE_CAMERA_PHOTO_FROM_PREVIEW:
            	//拍照返回
				log("jdoe, ContactEditorFragment onActivityResult, resultCode = " + resultCode);
                // A successful camera shot goes straight to the cropper; a cancel returns without
                // calling super.
                if (resultCode == Activity.RESULT_OK) {
                    launchCrop();
                    break;
                }
                return;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	
	/**
	 * Any write failure is only logged; the cache file may then be missing and later decodes
	 * return null.
	 */
	private void savePhoto(Bitmap bitmap,String pictureName){
        if (bitmap != null) {
            try{
                byte[] bb = bitmapToBytes(bitmap);
                FileOutputStream outStream = new FileOutputStream(pictureName);
                outStream.write(bb);
                outStream.close();
            }catch(Exception e){
                log("write photo exception: " + e.toString());
            }
        }
    }


    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output.
     */
    private byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bits = baos.toByteArray();
        return bits;
    }
    /**
     * A gallery pick with inline crop extras: square 1:1 aspect, outputSize pixels on each side,
     * written to the given file.
     */
    public Intent getPhotoPickIntent(File file) {
        log("getPhotoPickIntent");
        Intent outIntent = new Intent("android.intent.action.PICK", null);
        outIntent.setType("image/*");
        outIntent.putExtra("scale", "true");
        outIntent.putExtra("scaleUpIfNeeded", true);
        outIntent.putExtra("crop", "true");
        outIntent.putExtra("aspectX", 1);
        outIntent.putExtra("aspectY", 1);
        outIntent.putExtra("outputX", outputSize);
        outIntent.putExtra("outputY", outputSize);
        outIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
        return outIntent;
    }

    

  @Override
  public void onTimeSelected(int hour, int minute) {
    setAlertTime(hour, minute);
  }


  @Override
  public void onRemindDaysChanged(boolean[] checkedItems) {
    // Applies the dialog's choices to the mask first, then redraws the reminder text from the
    // updated mask.
    applyRemindDays(checkedItems);
    updateRemindDays();
  }


  /**
   * Each box sets or clears its own bit, leaving other bits as they are; e.g.
   * [true,false,true,false,false,false] gives 1|4 = 5. An empty mask turns alerts off, and any set
   * bit turns them on.
   */
  private void applyRemindDays(boolean[] checkedItems) {
	  if (checkedItems[0]) {
		  remindDaysFlags |= 1;
	  } else {
		  remindDaysFlags &= ~1;
	  }
	  if (checkedItems[1]) {
		  remindDaysFlags |= 2;
	  } else {
		  remindDaysFlags &= ~2;
	  }
	  if (checkedItems[2]) {
		  remindDaysFlags |= 4;
	  } else {
		  remindDaysFlags &= ~4;
	  }
	  if (checkedItems[3]) {
		  remindDaysFlags |= 8;
	  } else {
		  remindDaysFlags &= ~8;
	  }
	  if (checkedItems[4]) {
		  remindDaysFlags |= 0x10;
	  } else {
		  remindDaysFlags &= ~0x10;
	  }
	  if (checkedItems[5]) {
		  remindDaysFlags |= 0x20;
	  } else {
		  remindDaysFlags &= ~0x20;
	  }
	  if (remindDaysFlags == 0) {
		  alertOn = 0;
	  } else {
          alertOn = 1;
      }
	  updateAlertSwitch();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    log("onSaveInstanceState");

    if(photoStream != null) {
      outState.putByteArray("bundle_key_photo",photoStream.toByteArray());
      try {
        photoStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

      if (phoneEdit != null) {
          phoneNum = phoneEdit.getText().toString();
      }
      if (notesEdit != null) {
          notes = notesEdit.getText().toString();
      }
      if (nameEdit != null) {
          name = nameEdit.getText().toString();
      }
      outState.putLong("bundle_key_birthday",birthdayMillis);
      outState.putLong("bundle_key_alert_time",alertTimeMillis);
      outState.putInt("bundle_key_alert_on_off",alertOn);
      outState.putInt("bundle_key_islunar",isLunar);
      outState.putInt("bundle_key_ignore_year",ignoreYear);
      outState.putInt("bundle_key_sex",sex);
      outState.putString("bundle_key_notes", notes);
      outState.putString("bundle_key_phonenum",phoneNum);
      outState.putInt("bundle_key_reminders",remindDaysFlags);
      outState.putString("key_name",name);
      outState.putInt("bundle_key_photo_type", photoType);
      outState.putString("bundle_key_photo", photoPath);
      outState.putString("croped_head_icon_path",croppedPhotoPath);
	  outState.putInt("birth_year",birthYear);
	  outState.putInt("birth_month",birthMonth);
	  outState.putInt("birth_day",birthDay);
	  outState.putString("head_icon_name",headIconName);
  }

    /**
     * Null or empty names become the unknown string, and names longer than 30 characters are cut
     * to their first 30.
     */
    protected void setDefaultName(String photoname) {
        if (photoname == null||photoname.equals("")) {
            String unknown = context.getResources().getString(R.string.str_unknown);
            photoname = unknown;
        }
        if (photoname.length() > 30) {
            name = (photoname.substring(0, 30));
        } else {
            name = photoname;
        }
        nameEdit.setText(name);
        nameEdit.setSelection(name.length());
      }



      /**
       * Listener for the photo picker fragment, with three sources: camera, gallery file, or a
       * built-in picture.
       */
      private final class PhotoChooser implements PhotoPickerDialog.PhotoPickerListener{
        void showPhotoSourceDialog() {
            // Any earlier fragment tagged "dialog" is removed in the same transaction, so only one
            // picker is shown at a time.
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            final Fragment prev = getFragmentManager().findFragmentByTag("dialog");

            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            final PhotoPickerDialog.PhotoPickerFragment fragment = PhotoPickerDialog.PhotoPickerFragment.newInstance(
                    getApplicationContext(), this);

            fragment.show(ft,"dialog");
        }

        public void showPhotoPicker() {
          showPhotoSourceDialog();
        }

        @Override
        public void onCameraSelected() {
            // A fresh file name sets both the camera output path and, later, the crop cache path.
            headIconName = PhotoFileUtils.createPhotoFileName();
           photoPath = PhotoFileUtils.getPhotoPath(headIconName);
            log("ContactEditorFragment onTakePhotoChosen " + photoPath);
            cameraPhotoFile = new File(photoPath);
            if (CAMERA_ERROR_CODE == cameraErrorCode) {
                log("camera abnormal");
            } else {
                try {
                    Intent intent = createCameraIntent();
                    log("ContactEditorFragment onTakePhotoChosen, mCurrentPhotoFile = " + cameraPhotoFile.toString());
                    startActivityForResult(intent, REQUEST_ID_TAKE_CAMERA_PHOTO_FROM_PREVIEW);
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(context, R.string.photoPickerNotFoundText,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }

          }

        @Override
        public void onFileSelected() {
            log("onPickFromGalleryChosen");
            headIconName = PhotoFileUtils.createPhotoFileName();
            // The current crop path is kept only when a picture is actually showing, so a
            // cancelled pick can restore it.
            if (croppedPhotoPath != null
                    && photoBitmap != null) {
                previousCroppedPath = croppedPhotoPath;
            }
            croppedPhotoPath = PhotoFileUtils.getCachePath(context,headIconName);
            photoPath = PhotoFileUtils.getPhotoPath(headIconName);
            log("ContactEditorFragment onTakePhotoChosen, mCurrentPhotoFile = " + photoPath);
            if (CAMERA_ERROR_CODE == cameraErrorCode) {
                log("camera abnormal");
            } else {
                cameraPhotoFile = new File(photoPath);
                try {
                    Intent intent = getPhotoPickIntent(new File(croppedPhotoPath));
                    startActivityForResult(intent, REQUEST_ID_CROP_PHOTO_FROM_BROWSE);
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(context, R.string.photoPickerNotFoundText,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }

          }

        @Override
        public void onPhotoSelected(int imageId,int index) {
          AnalyticsTracker.getInstance().trackEvent("EditBirthday","select_photo",null,-1);
          photoBitmap = BitmapFactory.decodeResource(getResources(), imageId);
            photoType = index + 1;
            croppedPhotoPath = null;
          headImage.setImageBitmap(photoBitmap);
          }
        }

        /**
         * Crops the URI the gallery returned into croppedPhotoPath; nothing happens when the
         * intent or its data is missing.
         */
        private void cropPickedImage(Intent copyFrom) {
            if(copyFrom!=null&&copyFrom.getData()!=null) {
                Uri pickuri = copyFrom.getData();
                log("mCropedHeadIconPath " + croppedPhotoPath);
                cropImage(pickuri, Uri.fromFile( new File(croppedPhotoPath)));
            }
        }

        /**
         * A failure to start the cropper is only logged, and the head image stays unchanged.
         */
        private void cropImage(Uri pickedImage, Uri croppedImage) {
            try {
                Intent outIntent = buildCropIntentFromUri(pickedImage,croppedImage);
                startActivityForResult(outIntent,REQUEST_ID_CROP_PHOTO_FROM_BROWSE);
            } catch (Exception e) {
                log("Cannot crop image");
            }
        }
        /**
         * Same crop extras as buildCropIntent, but the source is any given URI instead of the
         * camera file.
         */
        private Intent buildCropIntentFromUri(Uri inputPhotoUri, Uri croppedPhotoUri) {

        	Intent outIntent = new Intent("com.android.camera.action.CROP");
        	outIntent.setDataAndType(inputPhotoUri, "image/*");
        	PhotoFileUtils.putCropExtras(outIntent, croppedPhotoUri, outputSize);
            return outIntent;
        }
}
