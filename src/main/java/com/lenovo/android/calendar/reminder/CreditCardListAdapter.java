/*
 * Renders credit-card reminder entries as list rows and turns horizontal swipes on a row into
 * alarm on/off changes. getView reuses or builds a ViewHolder and fills the title, icon,
 * description and date. setListeners then wires the delete icon and touch handling, and
 * updateItemState colours the row by alarm and date. The row touch listener and the
 * GestureDetector callbacks share downX, tracking, the two swipe flags and selectedItem: onDown
 * arms tracking, the touch listener fixes the swipe direction and applies it on UP or CANCEL, and
 * onSingleTapUp opens the editor for the last touched entry. Alarm changes go to the content
 * provider, then to ReminderUtils.
 */
package com.lenovo.android.calendar.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.List;

public class CreditCardListAdapter extends ArrayAdapter<ReminderEntry>
		implements GestureDetector.OnGestureListener {
	private LayoutInflater inflater;
	private Context context;
	private CreditCardListFragment fragment;
	private GestureDetector gestureDetector;
	/**
	 * Set by a row's touch listener before the event reaches gestureDetector, so onSingleTapUp
	 * acts on the entry of the row just touched.
	 */
	private ReminderEntry selectedItem;
	/**
	 * X position of the last ACTION_DOWN, recorded in onDown and compared against later move
	 * positions.
	 */
	private float downX;
	/**
	 * True from onDown until a direction is decided, a fling, a show-press, a tap or the gesture
	 * ends; only while it is true can a horizontal move count as a swipe.
	 */
	private boolean tracking = false;
	private boolean swipedRight = false;
	private boolean swipedLeft = false;

	public CreditCardListAdapter(Context context, List<ReminderEntry> objects,
			boolean uncompleted, ListView listview,
			CreditCardListFragment fragment) {
		// Resource id 0 is passed because getView inflates creditcard_list_item itself.
		super(context, 0, objects);
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fragment = fragment;
		gestureDetector = new GestureDetector(this.context, this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View v = convertView;
		Class<?> holderClass = ViewHolder.class;
		if (v == null) {
			v = inflater.inflate(R.layout.creditcard_list_item, parent, false);
		}
		Object tag = v.getTag();
		// The tag is checked by type, so a recycled view carrying some other tag gets a fresh
		// holder instead of failing the cast.
		if (holderClass.isInstance(tag)) {
			viewHolder = (ViewHolder) v.getTag();
		}
		// The findViewById lookups run only when a view has no holder yet; recycled views reuse
		// the cached references.
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			v.setTag(viewHolder);
			viewHolder.titleView = (TextView) v.findViewById(R.id.creditcard_title);
			viewHolder.textView = (TextView) v.findViewById(R.id.creditcard_text);
			viewHolder.dateView = (TextView) v.findViewById(R.id.creditcard_date);
			viewHolder.dayCountView = (TextView) v.findViewById(R.id.creditcard_daycount);

			viewHolder.deleteIcon = (ImageView) v.findViewById(R.id.delete_x);
			viewHolder.repaymentDayView = (TextView) v.findViewById(R.id.repayment_day);
			viewHolder.backgroundLayout = (LinearLayout) v
					.findViewById(R.id.background_layout);
		}

		final ReminderEntry item = getItem(position);

		if (TextUtils.isEmpty(item.title)) {
			viewHolder.titleView.setText("");
		} else {
			viewHolder.titleView.setText(item.title);
		}
		Drawable icon = context.getResources().getDrawable(item.iconResId);
		viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null,
				null);
		if (!TextUtils.isEmpty(item.description)) {
			viewHolder.textView.setVisibility(View.VISIBLE);
			viewHolder.textView.setText(item.description);

		} else {
			viewHolder.textView.setVisibility(View.INVISIBLE);
		}

		// Entries with an sms id show their start date; entries with -1 show the monthly pattern
		// filled with dayOfMonth, e.g. 15 for the fifteenth.
		if (item.smsId != -1) {
			viewHolder.dateView.setText(ReminderTimeUtils.formatReminderTime(context,
					item.startDate));
		} else {
			String patternTemplate = context.getString(R.string.monthly_on_day);
			viewHolder.dateView.setText(String.format(patternTemplate,
					item.dayOfMonth));
		}

		// Listeners are set again on every bind so they capture this position's entry, and
		// updateItemState resets colours and strike-through that a recycled view may still carry.
		setListeners(item, viewHolder, position, v);
		updateItemState(item, viewHolder);

		return v;
	}

	@Override
	public long getItemId(int position) {
		ReminderEntry item = getItem(position);
		// A missing entry yields -1, which the fragment's onListItemClick ignores.
		return item != null ? item.id : -1;
	}

	private void setListeners(final ReminderEntry item,
			final ViewHolder viewHolder, int position, View v) {

		if (viewHolder.deleteIcon != null) {
			viewHolder.deleteIcon.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					fragment.deleteItem(item);
				}
			});
		}
		if (viewHolder.backgroundLayout != null) {
			viewHolder.backgroundLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					selectedItem = item;
					// Example: down at x=100, move to x=160 gives |100-160|=60 >= 55 and downX <
					// x, so a right swipe; clearing tracking means only the first crossing of 55
					// pixels decides the direction.
					if (tracking && Math.abs(downX - event.getX()) >= 55) {
						if (downX < event.getX()) {
							swipedRight = true;
						} else {
							swipedLeft = true;
						}
						tracking = false;
					}

					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						// Right swipe turns the alarm off (hasAlarm 0), left turns it on (1); each
						// is persisted and the row redrawn at once.
						if (swipedRight) {
							swipedRight = false;
							item.hasAlarm = 0;
							saveAlarmState(item);
							updateItemState(item, viewHolder);
						} else if (swipedLeft) {
							swipedLeft = false;
							item.hasAlarm = 1;
							saveAlarmState(item);
							updateItemState(item, viewHolder);
						}
						tracking = false;
					}

					// The swipe check runs before the detector sees the event, so on ACTION_DOWN
					// onDown resets the flags and records downX only afterwards.
					gestureDetector.onTouchEvent(event);
					// Returning false leaves the event unconsumed, so the view and list keep their
					// own touch handling.
					return false;
				}
			});
		}
	}

	/**
	 * Sets the day-count text and the active or inactive look. With the alarm off the text is the
	 * closed label; otherwise it is getDayStatus of the start date for sms entries, or of the next
	 * monthly due date from ReminderUtils.
	 */
	private void updateItemState(final ReminderEntry item,
			final ViewHolder viewHolder) {
		viewHolder.textView.setText(item.description);
		// When nextAlarmTime is 0, the day count text is cleared.
		if (item.nextAlarmTime != 0) {
			if (item.hasAlarm == 0) {
				viewHolder.dayCountView.setText(context
						.getString(R.string.str_alarm_closed));
			} else {
				if (item.smsId != -1) {
					viewHolder.dayCountView.setText(ReminderTimeUtils.getDayStatus(
							context, item.startDate));
				} else {
					viewHolder.dayCountView.setText(ReminderTimeUtils.getDayStatus(
							context,
							ReminderUtils.getNextDueTimeOfMonth(item.startDate,
									item.dayOfMonth)));

				}
			}
		} else {
			viewHolder.dayCountView.setText("");
		}

		Time t = new Time();
		t.set(item.startDate);

		Time now = new Time();
		now.setToNow();

		// Both dates become local Julian day numbers, so the comparison is by calendar day, not by
		// exact time.
		int d = Time.getJulianDay(item.startDate, t.gmtoff);
		int today = Time.getJulianDay(now.toMillis(true), now.gmtoff);

		// A row is inactive when its alarm is off, or when it has an sms id and its start day is
		// before today; monthly entries (smsId -1) become inactive only by alarm. Inactive rows
		// are greyed, struck through and show the delete icon, and onSingleTapUp will not open
		// them.
		if ((d < today && item.smsId != -1) || item.hasAlarm == 0) {
			item.inactive = true;
			viewHolder.textView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_time_off));
			viewHolder.titleView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_time_off));
			viewHolder.dateView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_time_off));
			viewHolder.dayCountView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_time_off));
			viewHolder.repaymentDayView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_time_off));
			viewHolder.textView.setPaintFlags(viewHolder.textView.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.deleteIcon.setVisibility(View.VISIBLE);

		} else {
			item.inactive = false;
			viewHolder.textView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_text_on));
			viewHolder.titleView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_title_on));
			viewHolder.dateView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_time_on));
			viewHolder.dayCountView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_time_on));
			viewHolder.repaymentDayView.setTextColor(context.getResources().getColor(
					R.color.reminder_list_item_time_on));
			viewHolder.textView.setPaintFlags(viewHolder.textView.getPaintFlags()
					& ~Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.deleteIcon.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Writes HasAlarm for the row whose _id matches, then calls
	 * ReminderUtils.updateCreditCardAlarm with the same id.
	 */
	private void saveAlarmState(ReminderEntry item) {
		ContentValues values = new ContentValues();
		values.put("HasAlarm", item.hasAlarm);
		context.getContentResolver().update(
				CalendarContract2.EventUris.APP_EVENT_CARD, values,
				"_id=" + item.id, null);

		ReminderUtils.updateCreditCardAlarm(context, item.id);
	}

	/**
	 * Caches the row's child views, stored as the view tag by getView.
	 */
	class ViewHolder {
		TextView titleView;
		TextView textView;
		TextView dateView;
		TextView dayCountView;
		ImageView deleteIcon;
		LinearLayout backgroundLayout;
		TextView repaymentDayView;
	}

	/**
	 * Starts a new gesture: stores the X position, clears both swipe flags and enables tracking.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		downX = e.getX();
		swipedRight = false;
		swipedLeft = false;
		tracking = true;
		return false;
	}

	/**
	 * A fling stops further swipe detection; a direction already recorded still applies on
	 * ACTION_UP.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		tracking = false;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/**
	 * Holding a press still long enough for show-press stops swipe detection for this gesture.
	 */
	@Override
	public void onShowPress(MotionEvent e) {
		tracking = false;
	}

	/**
	 * Logs the tap and opens EditCreditCardActivity with the touched entry's id, but only for an
	 * active entry.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		AnalyticsTracker.getInstance().trackEvent("CreditcardList", "click_list_item", null, -1);
		tracking = false;

		if (!selectedItem.inactive) {
			Intent intent = new Intent(context,
					EditCreditCardActivity.class);
			intent.putExtra("id", selectedItem.id);
			context.startActivity(intent);
		}
		return false;
	}
}
