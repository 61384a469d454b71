/*
 * Shows one birthday record, found by the "id" extra, as a header of name, photo, sex and a
 * countdown line above a list that BirthdayDetailAdapter fills. onCreate builds the views once,
 * and it cancels the pending alarm and notification when launched with a "notification_id" extra.
 * Each onResume queries the record again and hands the cursor to the adapter. It then derives the
 * days left and the "today" flags in readBirthdayData, and refreshViews paints the header from
 * those fields. The call and message buttons appear only on the birthday. The options menu edits
 * or deletes the record.
 */
package com.lenovo.android.calendar.birthday.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.AddBirthday;
import com.lenovo.android.calendar.birthday.BirthdayLog;
import com.lenovo.android.calendar.birthday.BirthdayUtils;
import com.lenovo.android.calendar.birthday.PhoneNumberDialog;
import com.lenovo.android.calendar.birthday.widget.CircularImage;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.reminder.ReminderUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.Calendar;
import java.util.Locale;

public class BirthdayDetailActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Stays 0 when the intent carries no "id" extra, and openEditor then adds no id to its intent.
	 */
	private long birthdayId = 0;
	
	private Cursor cursor = null;
	private TextView nameView = null;
	private CheckBox sexCheckBox = null;
	private ImageButton callButton = null, messageButton = null;
	LinearLayout topLayout = null, middleLayout = null, bottomLayout = null;
	View spacerView = null;
	private View sendWishesBar;
	/**
	 * isBirthdayToday may be preset from the "today_is_birthday" extra before readBirthdayData
	 * updates it. It chooses the header text and whether the wishes bar shows.
	 */
	private boolean isBirthdayToday = false, ignoreYear;
	/**
	 * sex 1 and 0 pick the he/she wording and the checkbox state, and any other value, including
	 * the initial -1, counts as unknown. isLunar is 1 for a lunar-calendar birthday and 0 for a
	 * solar one.
	 */
	private int sex = -1, isLunar;
	private long rawContactId = -1;  
    private String phoneNum = "";
	int isSystemHeadIcon = 12;
	
	private Context context = null;
	private CircularImage photoView = null;
	/**
	 * For solar records birthMonth is 1-based, so it is compared with Calendar.MONTH after
	 * subtracting 1.
	 */
	private int birthMonth = -1, birthDay = -1, daysLeft = -1, birthYear=-1;
	/**
	 * Set only when the birthday is today, the year is not ignored and the stored birth year
	 * equals the current (or current lunar) year.
	 */
	private boolean isBirthdayNow = false;
	String language;
	
	private TextView birthdayText, daysLeftText = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayOptions(12, 14);
		setTitle(getResources().getString(R.string.birthday));
		context = this;
		
		Intent it = getIntent();
		if (it != null) {
			birthdayId = it.getLongExtra("id", 0);
			
			isBirthdayToday = it.getBooleanExtra("today_is_birthday", false);
			// A launch from a reminder clears both the alarm and the notification keyed by this
			// record id and action, so that reminder is neither repeated nor left on screen.
			if(it.hasExtra("notification_id")){
				ReminderUtils.cancelAlarm(this, birthdayId, "action.start_birthday_alarm");
				ReminderUtils.cancelNotification(this, birthdayId, "action.start_birthday_alarm");
			}
			
		}
		
		// Must run before onResume, because refreshViews writes into the views created here.
		initViews();
	}

	

	private void initViews() {
		setContentView(R.layout.birthday_detail);
		language = Locale.getDefault().getLanguage();
		detailList = (ListView)findViewById(R.id.detailList);
		// The adapter starts without data; onResume gives it the cursor through setCursor.
		adapter = new BirthdayDetailAdapter(this);
		detailList.setAdapter(adapter);
		
		
		sendWishesBar = findViewById(R.id.sendWishesBar);
		callButton = (ImageButton) sendWishesBar.findViewById(R.id.action_call);
		messageButton = (ImageButton) sendWishesBar.findViewById(R.id.action_message);
		callButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		
		nameView = (TextView) findViewById(R.id.name);
		photoView = (CircularImage) findViewById(R.id.photoView);
	    sexCheckBox = (CheckBox) findViewById(R.id.sex);
	    // This container receives the two TextViews built below, and their arrangement depends on
	    // the language.
	    RelativeLayout daysLeftAndAgeRL = (RelativeLayout) findViewById(R.id.daysLeftAndAge);
	    
		birthdayText = new TextView(context);
		// Ids 100 and 200 exist only so the RelativeLayout rules can place one text relative to
		// the other. They must differ and be set before addRule reads getId().
		birthdayText.setId(100);
		birthdayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		birthdayText.setSingleLine();
		birthdayText.setEllipsize(TextUtils.TruncateAt.END);
		birthdayText.setTextColor(Color.argb(160, 255, 255, 255));
		birthdayText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		
		daysLeftText = new TextView(context);
		daysLeftText.setId(200);
		daysLeftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		daysLeftText.setSingleLine();
		daysLeftText.setEllipsize(TextUtils.TruncateAt.END);
		daysLeftText.setTextColor(Color.argb(160, 255, 255, 255));
		daysLeftText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// English puts the days-left line above the birthday line, and Chinese puts both on one
		// row with days-left to the right. Every other language puts the birthday line above
		// days-left.
		if (language.equals("en")) {
			RelativeLayout.LayoutParams tVDayNumParams = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			daysLeftAndAgeRL.addView(daysLeftText,
					tVDayNumParams);

			RelativeLayout.LayoutParams tVBirthdayParams = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			tVBirthdayParams.addRule(RelativeLayout.BELOW, daysLeftText.getId());
			daysLeftAndAgeRL.addView(birthdayText,
					tVBirthdayParams);
		} else if (language.equals("zh")) {

			RelativeLayout.LayoutParams tVBirthdayParams = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			daysLeftAndAgeRL.addView(birthdayText,
					tVBirthdayParams);

			RelativeLayout.LayoutParams tVDayNumParams = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			tVDayNumParams.addRule(RelativeLayout.RIGHT_OF, birthdayText.getId());
			daysLeftAndAgeRL.addView(daysLeftText,
					tVDayNumParams);
		} else {
			RelativeLayout.LayoutParams tVBirthdayParams = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			daysLeftAndAgeRL.addView(birthdayText,
					tVBirthdayParams);

			RelativeLayout.LayoutParams tVDayNumParams = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			tVDayNumParams.addRule(RelativeLayout.BELOW, birthdayText.getId());
			daysLeftAndAgeRL.addView(daysLeftText,
					tVDayNumParams);
		}

	}
	BirthdayDetailAdapter adapter;
	ListView detailList;
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, before updatePhoto calls BirthdayUtils.getInstance again.
		BirthdayUtils.clearInstance();
		AnalyticsTracker.getInstance().trackResume(this);
		BirthdayLog.log("onResume");
		// Closing the cursor from an earlier resume before re-querying keeps only one cursor open.
		// It also lets a return from the editor show the edited data.
		if (cursor != null) {
			cursor.close();
		}
		cursor = BirthdayUtils.queryBirthdayById(BirthdayDetailActivity.this, birthdayId);
		// With no cursor there is nothing to show, so the screen closes instead of reading columns
		// from null.
		if (cursor == null) {
			BirthdayLog.log("mCursor == null");
			finish();
		} else {
		    // Order matters: the adapter gets the cursor, readBirthdayData fills the fields, and
		    // only then does refreshViews read those fields.
		    adapter.setCursor(cursor);
			readBirthdayData();
			refreshViews();
		}
	}
	
	/**
	 * Reads the record's columns into fields, then derives daysLeft, isBirthdayToday and
	 * isBirthdayNow from today's date and the next occurrence of the birthday.
	 */
	private void readBirthdayData() { 
		rawContactId = cursor.getLong(cursor.getColumnIndex("RawContactId"));
		phoneNum = cursor.getString(cursor.getColumnIndex("PhoneNum"));
		sex = cursor.getInt(cursor.getColumnIndex("sex"));
		isSystemHeadIcon = cursor.getInt(cursor.getColumnIndex("is_system_headicon"));
		birthYear = cursor.getInt(cursor.getColumnIndex("year"));
		birthMonth = cursor.getInt(cursor.getColumnIndex("month"));
		birthDay = cursor.getInt(cursor.getColumnIndex("day"));
		isLunar = cursor.getInt(cursor.getColumnIndex("IsLunar"));
		ignoreYear = cursor.getInt(cursor.getColumnIndex("ignoreYear")) == 1;
		long alertTime = cursor.getLong(cursor.getColumnIndex("AlertTime"));
		
		// One Calendar serves twice: first it gives today's cleared date and its year, month and
		// day, and then it is reset to AlertTime. Today's values must be read before
		// setTimeInMillis overwrites them.
		Calendar birthdayCalendar = Calendar.getInstance();
		birthdayCalendar = BirthdayUtils.clearTime(birthdayCalendar);
		long todayMillis = birthdayCalendar.getTimeInMillis();
		int curYear = birthdayCalendar.get(Calendar.YEAR);
		int curMonth = birthdayCalendar.get(Calendar.MONTH);
		int curDay = birthdayCalendar.get(Calendar.DAY_OF_MONTH);
		
		birthdayCalendar.setTimeInMillis(alertTime);
		int alertHour = birthdayCalendar.get(Calendar.HOUR_OF_DAY);
		int alertMin = birthdayCalendar.get(Calendar.MINUTE);
		
		// The next occurrence is placed at the reminder's hour and minute, and both ends are
		// cleared again before the days are counted.
		long birthdayMillis = BirthdayUtils.getNextBirthdayTime(context, birthYear, birthMonth, birthDay, isLunar, alertHour, alertMin);
		
		Calendar nextBirthday = Calendar.getInstance();
		nextBirthday.setTimeInMillis(birthdayMillis);
		
		// Math.round instead of truncation keeps a span one hour short of whole days counting in
		// full. For example, 71 of 72 hours gives 2.96, which rounds to 3 days.
		daysLeft = (int) Math.round((double) (BirthdayUtils.clearTime(nextBirthday).getTimeInMillis() - todayMillis) / DateUtils.DAY_IN_MILLIS);
		
		
		
		BirthdayLog.log("birthMonth" + birthMonth + " birthDay " + birthDay + " curMonth " + curMonth + " curDay " + curDay);
		// Solar match: a stored month 3 and day 14 matches March 14, where Calendar.MONTH is 2.
		// The early return skips the daysLeft fallback below.
		if (isLunar == 0 && (curDay == birthDay && curMonth == (birthMonth - 1))) { // solar
			isBirthdayToday = true;
			// The empty branch leaves isBirthdayNow unchanged; only the born-today flag depends on
			// the year.
			if(ignoreYear || birthYear != curYear){
				
			}else{
				isBirthdayNow = true;
			}
			
			return;
		}

		// Lunar match: today's solar date is converted to a lunar date and compared with the
		// stored lunar month and day.
		if (isLunar == 1) { // lunar
			LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(this);
			LunarDate lunarDate = lunarUtil.solarToLunar(curYear, curMonth, curDay);
			if (lunarDate.lunarMonth == birthMonth && lunarDate.lunarDay == birthDay) {
				isBirthdayToday = true;
				if(ignoreYear || birthYear != lunarDate.lunarYear){
					
				}else{
					isBirthdayNow = true;
				}
			}
		} else {
			// For solar dates whose month and day did not match, a zero day count still marks
			// today as the birthday.
			if(daysLeft == 0){
				isBirthdayToday = true;
				isBirthdayNow = false;
			}else{
				isBirthdayToday = false;
				isBirthdayNow = false;
			}
			
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The activity owns the cursor; the adapter only holds a reference, so closing happens
		// here.
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * Depends on readBirthdayData having run first, since updatePhoto uses sex and
	 * isSystemHeadIcon and the text updates use the derived flags.
	 */
	private void refreshViews() {
		updateName();
		updatePhoto();
		updateSexCheckBox();
		
		updateBirthdayText();

		updateWishesBar();
	}
	
	
	/**
	 * Chooses one of three header states. Born today shows str_birth_now, and a birthday today
	 * shows a greeting, both hiding the days-left text. Any other day shows the age to come plus
	 * the days-left count.
	 */
	private void updateBirthdayText() {
		if(birthdayText != null){
			if(isBirthdayNow){
				birthdayText.setText(this.getString(R.string.str_birth_now));
				daysLeftText.setVisibility(View.GONE);
			}else if (isBirthdayToday) {
				if (ignoreYear ) {
					birthdayText.setText(getString(R.string.str_birthday_today_without_age_ind));
				} else {
					// Without an ignored year the greeting includes the age from
					// getNextBirthdayAge.
					int toAge = BirthdayUtils.getNextBirthdayAge(context, birthYear, birthMonth, birthDay, isLunar);
					BirthdayLog.log("strToAge " + toAge);
					if (language.equals("en")) {
						Spanned toAgeStr;
						String ordinalSuffix = BirthdayUtils.getOrdinalSuffix(toAge);
						// For age 21 this renders "Happy 21", then the suffix from
						// getOrdinalSuffix in a small superscript, then " birthday!".
						toAgeStr = Html.fromHtml(String.format("Happy %d", toAge) + "<sup><small>"
								+ ordinalSuffix + "</small></sup> birthday!");
						birthdayText.setText(toAgeStr);

					} else {
						birthdayText.setText(String.format(
								getResources().getString(R.string.str_to_age_today_birth), toAge));
					}
				}
				daysLeftText.setVisibility(View.GONE);
			} else {
				if(daysLeftText != null){
					daysLeftText.setVisibility(View.VISIBLE);
				}
				
				// A yearless birthday has no age, so a fixed string is used.
				if (ignoreYear) {
					birthdayText.setText(this.getString(R.string.str_to_birthday));
				} else {
					int toAge = BirthdayUtils.getNextBirthdayAge(context, birthYear, birthMonth, birthDay, isLunar);
					BirthdayLog.log("strToAge " + toAge);
					String strSex;
					if (language.equals("en")) {
						// In English str_to_age takes a pronoun and then the age, chosen by sex: 1
						// gives he, 0 gives she, anything else gives he/she. Other languages pass
						// only the age.
						if (sex == 1) {
							strSex = String.format(getResources().getString(R.string.str_to_age),
									"he", toAge);
						} else if (sex == 0) {
							strSex = String.format(getResources().getString(R.string.str_to_age),
									"she", toAge);
						} else {
							strSex = String.format(getResources().getString(R.string.str_to_age),
									"he/she", toAge);
						}
					} else {
						strSex = String.format(getResources().getString(R.string.str_to_age), toAge);
					}
					birthdayText.setText(strSex);
				}
				if(daysLeftText != null){
					if(isBirthdayToday){
						daysLeftText.setVisibility(View.GONE);
					}else{
						daysLeftText.setVisibility(View.VISIBLE);
						if(isBirthdayNow){
							daysLeftText.setText(this.getString(R.string.str_birth_now));
						}else{
							// With daysLeft 5, str_day_left is formatted with 5.
							daysLeftText.setText(String.format(getResources().getString(R.string.str_day_left),
									daysLeft));
						}
						
					}					
				}
			}
		}
		
	}
	private void updateWishesBar() {
		// The call and message bar is offered only on the birthday itself.
		if(isBirthdayToday)
		{
			sendWishesBar.setVisibility(View.VISIBLE);
		}
		else
		{
			sendWishesBar.setVisibility(View.GONE);  
		}
	}
	
	private void updateSexCheckBox() {
		// Any sex value other than 1 or 0 leaves the checkbox as it was.
		if(sex==1){sexCheckBox.setChecked(true);}
		else if(sex==0){sexCheckBox.setChecked(false);}
	}
	
	private void updateName() {
		if (nameView != null && cursor != null) {
			String name = cursor.getString(cursor.getColumnIndex("Name"));
			nameView.setText(name);
		}
	}
	
	private void updatePhoto() {
		if (photoView != null && cursor != null) {
			String photoName = cursor.getString(cursor.getColumnIndex("photo_uri"));
			BirthdayUtils birthdayUtils = BirthdayUtils.getInstance(context);
			// Photo choice depends on sex and isSystemHeadIcon, which readBirthdayData set.
			birthdayUtils.setBirthdayPhoto(context, photoView, photoName, sex, isSystemHeadIcon);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.getInstance().trackPause(this);
	}
	


	/**
	 * An id of 0 opens the editor without an "id" extra. The result is not read here; the new
	 * query in onResume shows any edits when this screen resumes.
	 */
	private void openEditor(Context context, long id, int day) {
		Intent intent = new Intent();
		intent.setClass(context, AddBirthday.class);
		if (id != 0) {
			intent.putExtra("id", id);
		}
		
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_message:
		{
	    	AnalyticsTracker.getInstance().trackEvent("BirthdayDetail", "click_sms_btn", null,
					-1);  
	         
			// Fallback chain: use the stored number if present, otherwise ask PhoneNumberDialog to
			// pick from the linked contact when rawContactId is positive, otherwise open the
			// messaging screen.
			if((phoneNum != null && !phoneNum.isEmpty())){
				
				PhoneNumberDialog.sendSms(context, phoneNum);
			}else{
				if(rawContactId > 0){
					// The last argument is 0 on the message path and 1 on the call path below.
					PhoneNumberDialog.showPhoneDialog(context, rawContactId, 0);
				}else{
					if((phoneNum != null && !phoneNum.isEmpty())){
						
					}else{
						PhoneNumberDialog.openMessages(context);
					}
				}
				
			}
			
		}
			break;
		case R.id.action_call:
		{
	    	AnalyticsTracker.getInstance().trackEvent("BirthdayDetail", "click_call_btn", null,
					-1);   
	         
			// The call button follows the same chain as messaging, ending with openDialer.
			if((phoneNum != null && !phoneNum.isEmpty())){
				PhoneNumberDialog.dialNumber(context, phoneNum);
			}else{
				if(rawContactId > 0){
					PhoneNumberDialog.showPhoneDialog(context, rawContactId, 1);
				}else{
					if((phoneNum != null && !phoneNum.isEmpty())){
						
					}else{
						PhoneNumberDialog.openDialer(context);
					}
				}
			}
		}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.birthday_detail_actionbar, menu);              
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Items handled here return true; all others defer to the superclass.
		boolean result = true;
		if (item.getItemId() == R.id.action_go_delete) {
			confirmDelete();
		}else if(item.getItemId() == R.id.action_edit){
			// lunar birthdays can only be edited in the Chinese locale
			if(!Locale.getDefault().getLanguage().equals("zh") && isLunar == 1){
				Toast.makeText(context, R.string.birthdate_edit_ind, Toast.LENGTH_LONG).show();
			}else{
				openEditor(context, birthdayId, 1);
			}
			
		}else if (item.getItemId() == android.R.id.home) {
			// The action bar's home item behaves like the back key.
			onBackPressed();
		}else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	

	
	private void confirmDelete() {
		new AlertDialog.Builder(this).setMessage(R.string.confirm_delete_all_birthday)
				.setTitle(R.string.delete_birthday_label).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// After deletion, the back navigation leaves this screen, since its record
						// no longer exists.
						BirthdayUtils.deleteBirthday(BirthdayDetailActivity.this, (int) birthdayId);
						onBackPressed();
					}
				}).setNegativeButton(android.R.string.cancel, null).create().show();
	}
	
}
