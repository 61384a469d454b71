/*
 * Fills list rows with each contact's photo and birthday text, loading them from the contacts
 * provider on a thread pool and caching the results in a BirthdayInfoCache. display records which
 * contact a BirthdayView now shows and either applies cached data at once or queues a
 * PhotoLoadTask. The task skips stale views, loads and caches the data, checks the view again, and
 * then posts a BirthdayViewUpdater to the UI thread of the view's activity. viewToContactId is the
 * shared record that both checks compare against.
 */
package com.lenovo.android.calendar.birthday.cache;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.android.calendar.birthday.BirthdayUtils;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BirthdayPhotoLoader {

	private BirthdayInfoCache cache = new BirthdayInfoCache();
	private Context context;
	private ExecutorService executor;
	/** store the <view, contact_id> the view currently shows */
	private Map<BirthdayView, Long> viewToContactId = Collections
			.synchronizedMap(new WeakHashMap<BirthdayView, Long>());

	public BirthdayPhotoLoader(Context context) {
		this.context = context;

		// At most five loads run at once; further requests wait in the executor's queue.
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * try to read a photo and birthday text from internal memory, if the image
	 * is not on cache, start a new thread to get from localdb
	 */
	public void display(long contactId,
			BirthdayView birthdayView2Update, boolean isBusy,
			boolean isLoadOnlyFromCache) {

		// The mapping is recorded before the cache lookup, so a task already queued for this
		// view's earlier contact sees the change and drops its result.
		viewToContactId.put(birthdayView2Update, contactId);

		BirthdayInfoCache.BirthdayInfo cachedInfo = cache == null ? null : cache.get(contactId);
		if (cachedInfo == null) {

			// When busy or limited to the cache, a miss loads nothing and the row keeps whatever
			// it showed before.
			if (!isLoadOnlyFromCache && !isBusy) {
				requestPhoto(contactId, birthdayView2Update);
			}
		} else {
			Bitmap bitmap = cachedInfo.photo;
			String birthdayStr = cachedInfo.birthdayText;
			Log.i(logTag, "birthdayStr " + birthdayStr);
			if (bitmap != null)
				birthdayView2Update.photoView.setImageBitmap(bitmap);
			// An empty birthday text hides the text view instead of leaving it blank.
			if (!birthdayStr.isEmpty()) {
				birthdayView2Update.birthdayTextView.setVisibility(View.VISIBLE);
				birthdayView2Update.birthdayTextView.setText(birthdayStr);
			} else
				birthdayView2Update.birthdayTextView.setVisibility(View.GONE);
		}
	}

	private void requestPhoto(long rawId, BirthdayView view2Update) {

		// The task loads view.contactId rather than the id passed to display, so the two must
		// agree; otherwise isViewReused treats the view as reused and nothing is shown.
		executor.submit(new PhotoLoadTask(view2Update));

	}

	private BirthdayInfoCache.BirthdayInfo loadBirthdayInfo(long contactId) {

		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		uri = ContentUris.withAppendedId(uri, contactId);
		Log.i(logTag, "photo uri " + uri);
		
		// load contact photo from contact provider
		InputStream input = 
				ContactsContract.Contacts.openContactPhotoInputStream( 
			context.getContentResolver(), uri);
		Bitmap contactPhoto = null;
		if (input != null) {
			contactPhoto = BitmapFactory.decodeStream(input);
			try {
				input.close();
			} catch (IOException e) {
				Log.d(logTag, "failed to close photo input");
			}
			if (contactPhoto != null) {
				Log.d(logTag,
						"contactPhoto is not null"
								+ contactPhoto.getByteCount());
			} else
				Log.d(logTag, "contactPhoto is null, set it as default");
		} else {

			Log.d(logTag, "input is null");
		}

		// The birthday rows are matched by raw contact id, looked up from the contact id.
		long rawId = BirthdayUtils.getRawContactIdByContact(context,
				Long.toString(contactId));
		// Matches birthday event rows plus lunar birthday rows. Only the
		// first row returned is used.
		String where = "((" + ContactsContract.Data.MIMETYPE
				+ "='vnd.android.cursor.item/contact_event' AND "
				+ ContactsContract.CommonDataKinds.Event.TYPE + " = "
				+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + ") OR "
				+ ContactsContract.Data.MIMETYPE
				+ " = 'vnd.android.cursor.item/lenovo_contact_lunar_birthday') AND "
				+ ContactsContract.Data.RAW_CONTACT_ID + " = '" + rawId + "'";
		Cursor localCursor = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Event.START_DATE,
						ContactsContract.Data.MIMETYPE }, where, null, null);
		String birthdayStr = "";

		if (localCursor != null && localCursor.getCount() > 0) {
			localCursor.moveToFirst();
			String mimeType = localCursor.getString(localCursor
					.getColumnIndex(ContactsContract.Data.MIMETYPE));
			birthdayStr = localCursor
					.getString(localCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
			// Lunar birthdays are parsed into year, month and day and formatted by
			// LunarCalendarUtil; when the stored year is 0, the first two characters of the
			// formatted text are dropped.
			if ("vnd.android.cursor.item/lenovo_contact_lunar_birthday"
					.equals(mimeType)) {
				int birthYear = BirthdayUtils.parseYear(birthdayStr);
				int birthMonth = BirthdayUtils.parseMonth(birthdayStr);
				int birthDay = BirthdayUtils.parseDay(birthdayStr);
				LunarCalendarUtil lunarUtil = LunarCalendarUtil
						.getInstance(context);
				LunarDate lunarBirth = new LunarDate(birthYear,
						birthMonth, birthDay);
				birthdayStr = lunarUtil.formatLunarDate(lunarBirth);
				if (birthYear == 0) {
					birthdayStr = birthdayStr.substring(2);
				}
			}
			localCursor.close();
		}
		Log.i(logTag, "birthdayStr " + birthdayStr);

		if (localCursor != null)
			localCursor.close();
		// BirthdayInfo is an inner class of the cache, so it is created through the cache
		// instance.
		return cache.new BirthdayInfo(contactPhoto, birthdayStr);
	}

	/**
	 * checks whether the view has been bound to another contact meanwhile
	 * 
	 * @param birthdayView2Update
	 * @return true if the loaded data should not be shown in the view
	 */
	boolean isViewReused(BirthdayView birthdayView2Update) {
		Long rawId = viewToContactId.get(birthdayView2Update);
		Log.d(logTag, " rawContactId " + birthdayView2Update.contactId);
		Log.d(logTag, " tag " + (rawId == null ? "true" : "false"));
		// A view counts as reused when its mapping is gone or names a different contact. For
		// example, a mapping of 9 against view.contactId 7 makes the task drop its result.
		return rawId == null || rawId != birthdayView2Update.contactId;
	}

	class PhotoLoadTask implements Runnable {
		BirthdayView view;

		PhotoLoadTask(BirthdayView view2Update) {
			this.view = view2Update;
		}

		@Override
		public void run() {
			// The first check avoids a provider query for a stale view. The second, after loading,
			// keeps stale data off the screen, while the loaded data is still cached for later
			// display calls.
			if (isViewReused(view)) {
				Log.i(logTag, "imageViewReused return");
				return;
			}
			Log.i(logTag, "imageViewReused not return");
			BirthdayInfoCache.BirthdayInfo info2Cache = loadBirthdayInfo(view.contactId);
			cache.put(view.contactId, info2Cache);

			if (isViewReused(view)) {
				return;
			}
			BirthdayViewUpdater updater = new BirthdayViewUpdater(info2Cache,
					view);
			// The photo view's context must be an Activity, because the update is posted through
			// runOnUiThread.
			Activity a = (Activity) view.photoView.getContext();
			a.runOnUiThread(updater);
		}

	}

	/**
	 * 
	 * update the view when photo loaded;
	 * 
	 */
	class BirthdayViewUpdater implements Runnable {
		Bitmap photo;
		String birthdayText;
		BirthdayView view;

		public BirthdayViewUpdater(BirthdayInfoCache.BirthdayInfo birthdayInfoCache,
				BirthdayView view2Update) {
			// The photo and text are copied out at construction, so the UI-thread update does not
			// read the cache entry again.
			photo = birthdayInfoCache.photo;
			birthdayText = birthdayInfoCache.birthdayText;
			view = view2Update;
		};

		public void run() {
			if (photo != null) {
				view.photoView.setImageBitmap(photo);
			}
			if (birthdayText != null && !birthdayText.isEmpty()) {
				view.birthdayTextView.setVisibility(View.VISIBLE);
				view.birthdayTextView.setText(birthdayText);
			} else {
				view.birthdayTextView.setVisibility(View.GONE);
			}

		}
	}

	private String logTag = "MemoryCache";

	/**
	 * Only the cached data is dropped; the view-to-contact mappings stay.
	 */
	public void clearCache() {
		cache.clear();
	}

	/**
	 * hold the views for photo and text;
	 */
	public class BirthdayView {
		public long contactId;
		public ImageView photoView;
		public TextView birthdayTextView;

		public BirthdayView(long contactId, ImageView photoView,
				TextView birthdayTextView) {
			this.contactId = contactId;
			this.photoView = photoView;
			this.birthdayTextView = birthdayTextView;
		}
	}
}
