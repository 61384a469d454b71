/*
 * Lets the user pick a phone contact that has a number and no row yet in the app's birthday table,
 * then returns that contact to the calling activity. Each change of the search text restarts the
 * loader. onCreateLoader builds the phone query, and populateContacts filters the rows into five
 * parallel lists that the adapter shows under first-letter headers. A tap reads that contact's
 * solar and lunar birthday and puts them in the result intent when they pass the date checks.
 * Intent extras choose whether the result carries name, phone and photo or only the phone.
 */
package com.lenovo.android.calendar.birthday;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.widget.CircularImage;
import com.lenovo.android.calendar.craps.CalendarContract2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SearchContactsActivity extends ActionBarActivity {
	/**
	 * The fragment is committed into R.id.listview, which exists only after setContentView
	 * inflates contact_list.
	 */
	ContactsListFragment contactsFragment;;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		setContentView(R.layout.contact_list);
		setTitle(R.string.select_from_contact);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		contactsFragment = new ContactsListFragment();

		ft.replace(R.id.listview, contactsFragment);
		ft.commit();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow in the action bar behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	public static class ContactsListFragment extends ListFragment implements
			LoaderManager.LoaderCallbacks<Cursor> {
		/**
		 * Read from the "add_index_name" extra, and the value 1 makes a tap return name, phone and
		 * photo with result code 3.
		 */
		private int addNameIndex;
		/**
		 * Read from "add_index_phone", and the value 2 makes a tap return only the phone with
		 * result code 4.
		 */
		private int addPhoneIndex;
		private Context context;
		private EditText searchEditText;
		private Button clearButton;
		private LinearLayout clearLayout;
		/**
		 * Null means no filter, and it never holds an empty string, because onTextChanged turns
		 * empty text into null.
		 */
		String filterText;
		private ListView listView;
		private ContactsAdapter adapter;
		/**
		 * The five lists are parallel, so index i in each one describes the same list row;
		 * populateContacts replaces all of them together.
		 */
		private ArrayList<Long> rowIds = new ArrayList<Long>();
		private ArrayList<String> contactNames = new ArrayList<String>();
		private ArrayList<String> sortKeys = new ArrayList<String>();
		protected ArrayList<String> phoneNumbers = new ArrayList<String>();
		private ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
		
		/**
		 * populateContacts reads this order by position: 0 name, 1 number, 2 photo id, 3 contact
		 * id.
		 */
		private static final String[] PROJECTION = { Phone.DISPLAY_NAME,
			Phone.NUMBER, Phone.PHOTO_ID, Phone.CONTACT_ID, Phone.SORT_KEY_PRIMARY,
			Phone.RAW_CONTACT_ID};
		Bitmap defaultPhoto;
        /**
         * Holds the last cursor the loader delivered, so onDestroy can close it through the
         * adapter.
         */
        private Cursor cursor;

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			this.populateContacts(loader, data);
		}

		/**
		 * Both extras default to 0, so when they are missing a tap builds an intent but sets no
		 * result and does not finish.
		 */
		public void readIntentExtras() {
			final Intent intent = getActivity().getIntent();
			addNameIndex = intent.getIntExtra("add_index_name", 0);
			addPhoneIndex = intent.getIntExtra("add_index_phone", 0);
		}

		private void setupListeners() {
			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Null and empty text count as the same filter, and the loader restarts only
					// when the filter really changes. For example, typing "a" then deleting it
					// restarts twice, but clearing an already empty box does nothing.
					if (s != null) {
						String newFilter;
						if (!TextUtils.isEmpty(s.toString())) {
							newFilter = s.toString();
						} else {
							newFilter = null;
						}
						if (filterText == null && newFilter == null) {
							return;
						}
						if (filterText != null) {
							if (filterText.equals(newFilter)) {
								return;
							}
						}
						filterText = newFilter;

						// restartLoader needs a LoaderManager, which the fragment has only while
						// it is attached.
						if (isAdded()) {
							getLoaderManager().restartLoader(0, null,
									ContactsListFragment.this);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// The clear control is visible only while the box holds text.
					int textLength = searchEditText.getText().length();
					if (textLength > 0) {
						clearLayout.setVisibility(View.VISIBLE);
					} else {
						clearLayout.setVisibility(View.GONE);
					}
				}
			});
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting empty text fires onTextChanged, which sets the filter to null and
					// reloads the unfiltered list.
					searchEditText.setText("");
					clearLayout.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			context = getActivity();
			readIntentExtras();
			searchEditText = (EditText) getActivity().findViewById(
					R.id.et_search);
			clearButton = (Button) getActivity().findViewById(
					R.id.btn_clear_search_text);
			clearLayout = (LinearLayout) getActivity().findViewById(
					R.id.layout_clear_search_text);
			defaultPhoto = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_image);
			setupListeners();
			listView = getListView();
			listView.setDivider(null);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					final Intent intent = new Intent(getActivity(),
							AddBirthday.class);
					// Queries the contacts provider for this row at tap time, giving a solar and a
					// lunar entry that are each possibly null.
					BirthdayInfo[] birthdayInfoFromContacts = (BirthdayInfo[]) adapter
							.getBirthdayInfo(position);
					if (birthdayInfoFromContacts != null) {
						BirthdayInfo solarBirthInfoOfContact = birthdayInfoFromContacts[0];
						BirthdayInfo lunarBirthInfoOfContact = birthdayInfoFromContacts[1];

						int birthYear = 0;
						int birthMonth = 0;
						int birthDay = 0;
						int isLunar = 0;
						long versionOfContactDb = -1;
						long rawContactId = 0;
						boolean isValidBirthday = false;
						// A solar birthday takes priority, and the lunar one is used only when no
						// solar one exists.
						if (solarBirthInfoOfContact != null) {
							birthYear = solarBirthInfoOfContact.year;
							birthMonth = solarBirthInfoOfContact.month;
							birthDay = solarBirthInfoOfContact.day;
							Calendar cal = Calendar.getInstance();
							long now = cal.getTimeInMillis();
							// Calendar months start at 0, so 1990/5/20 becomes set(1990, 4, 20)
							// with the current time of day. It is valid only if it falls strictly
							// before now, so a future date is dropped.
							cal.set(birthYear, birthMonth - 1, birthDay);
							long birthdaydate = cal.getTimeInMillis();

							if (birthdaydate < now) {
								isValidBirthday = true;
							}

							isLunar = 0;
							versionOfContactDb = solarBirthInfoOfContact
									.version;
							rawContactId = solarBirthInfoOfContact.rowId;

						} else if (lunarBirthInfoOfContact != null) {
							birthYear = lunarBirthInfoOfContact.year;
							birthMonth = lunarBirthInfoOfContact.month;
							birthDay = lunarBirthInfoOfContact.day;
							rawContactId = lunarBirthInfoOfContact.rowId;
							// A lunar year of 0 or one from 1902 to 2036 inclusive is accepted;
							// any other year leaves the birthday out.
							if (birthYear == 0
									|| (birthYear >= 1902 && birthYear <= 2036)) {
								isValidBirthday = true;
							}
							isLunar = 1;
							versionOfContactDb = lunarBirthInfoOfContact
									.version;
						}

						// When there is no valid birthday, none of these extras are set, but the
						// name and phone extras below are still added.
						if (isValidBirthday) {
							intent.putExtra("birthYear", birthYear);
							intent.putExtra("birthMonth", birthMonth);
							intent.putExtra("birthDay", birthDay);
							intent.putExtra("isLunar", isLunar);
							intent.putExtra("versionOfContactDb",
									versionOfContactDb);
							intent.putExtra("rawContactId",
									rawContactId);
							intent.putExtra("isleapmoon", 1);
						}
					}
					// Both checks can match the same tap; each one sets its own result code and
					// finishes the activity.
					if (addNameIndex == 1) {
						intent.putExtra("add_name",
								contactNames.get(position));
						intent.putExtra("add_phone",
								phoneNumbers.get(position));
						intent.putExtra("bitmap", photos.get(position));
						getActivity().setResult(3,
								intent);
						getActivity().finish();
						Log.d("SearchContactsActivity",
								"----" + contactNames.get(position));
					}
					if (addPhoneIndex == 2) {
						intent.putExtra("add_phone",
								phoneNumbers.get(position));
						getActivity().setResult(4,
								intent);
						getActivity().finish();
						Log.d("SearchContactsActivity",
								"----" + phoneNumbers.get(position));
					}
				}
			});
			adapter = new ContactsAdapter();
			listView.setTextFilterEnabled(true);
			setListAdapter(adapter);
			// The list stays hidden behind the progress view until populateContacts reports the
			// first load.
			setListShown(false);
			getLoaderManager().initLoader(0, null, this);
		}
		
        @Override
        public void onDestroy() {
            // The adapter closes the cursor the loader last delivered, if one arrived.
            adapter.releaseCursor();
            super.onDestroy();
        }
		
		public class ContactsAdapter extends BaseAdapter {
			public class ViewHolder {
				TextView titleView;
				TextView nameView;
				TextView numberView;
				CircularImage photoView;
			}

			@Override
			public int getCount() {
				return contactNames.size();
			}

			@Override
			public Object getItem(int position) {
				return getBirthdayInfo(position);
			}

			/**
			 * Runs two birthday queries and one version query on every call, with no caching.
			 * Index 0 holds the solar entry and index 1 the lunar one, and either may be null.
			 * Both entries get the raw contact id and the same version.
			 */
			public BirthdayInfo[] getBirthdayInfo(int position) {
				long rawId = rowIds.get(position);
				BirthdayInfo solarBirthInfoOfContact;
				BirthdayInfo lunarBirthInfoOfContact;
				BirthdayInfo[] birthdayInfo = new BirthdayInfo[2];
				long versionOfContactDb = RawContactVersions.getRawContactVersion(
						context, rawId);
				solarBirthInfoOfContact = BirthdayUtils.getBirthdayInfoByRawId(context,
						rawId, 0);

				if (solarBirthInfoOfContact != null) {
					solarBirthInfoOfContact.setRowId(rawId);
					solarBirthInfoOfContact.setVersion(versionOfContactDb);
					birthdayInfo[0] = solarBirthInfoOfContact;
				}
				lunarBirthInfoOfContact = BirthdayUtils.getBirthdayInfoByRawId(context,
						rawId, 1);
				if (lunarBirthInfoOfContact != null) {
					lunarBirthInfoOfContact.setRowId(rawId);
					lunarBirthInfoOfContact.setVersion(versionOfContactDb);
					birthdayInfo[1] = lunarBirthInfoOfContact;
				}
				return birthdayInfo;
			}

			@Override
			public long getItemId(int position) {
				// Uses the position as the id, since the rows come from lists and have no stable
				// key.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewOptimize;
				// A recycled row reuses the holder stored in its tag and skips four findViewById
				// lookups.
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.search_contacts_list_item, null);
					viewOptimize = new ViewHolder();
					viewOptimize.nameView = (TextView) convertView
							.findViewById(R.id.dianhua_name);
					viewOptimize.numberView = (TextView) convertView
							.findViewById(R.id.dianhua_number);
					viewOptimize.photoView = (CircularImage) convertView
							.findViewById(R.id.dianhua_photo);
					viewOptimize.titleView = (TextView) convertView
							.findViewById(R.id.title);
					convertView.setTag(viewOptimize);
				} else {
					viewOptimize = (ViewHolder) convertView.getTag();
				}
				String text = contactNames.get(position);
				viewOptimize.nameView.setText(text);
				viewOptimize.numberView.setText(phoneNumbers.get(position));
				viewOptimize.photoView.setImageBitmap(photos.get(position));
				// A header shows only on the first row of each letter group. For example, keys A,
				// A, B put headers on rows 0 and 2, which relies on the query's sort-key order.
				if (position > 0
						&& sortKeys.get(position).equals(
								sortKeys.get(position - 1))) {
					viewOptimize.titleView.setVisibility(View.GONE);
				} else {
					viewOptimize.titleView.setVisibility(View.VISIBLE);
					viewOptimize.titleView.setText(sortKeys.get(position));
				}
				return convertView;
			}
			public void releaseCursor(){
                // the loader may not have delivered a cursor yet
                if (cursor != null) {
                    cursor.close();
                }
            }
		}

		@Override
		public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
			Uri baseUri = CommonDataKinds.Phone.CONTENT_URI;
			Log.e("devuser", "baseUri " + baseUri);
			String select;
			String[] selectArgs = null;
			// The filter is passed as a bound argument wrapped in %, so "an" matches names
			// containing "an" anywhere. The unfiltered query instead drops null and empty names.
			if (filterText != null) {
				select = Phone.DISPLAY_NAME_PRIMARY + " LIKE ?";
				selectArgs = new String[] { "%" + filterText + "%" };
			} else {
				select = "((" + Phone.DISPLAY_NAME + " NOTNULL) AND ("
						+ Phone.DISPLAY_NAME + " != '' ))";
			}

			// Sorting by the primary sort key with localized collation keeps each letter group
			// together, which getView's header logic needs.
			return new CursorLoader(getActivity(), baseUri, PROJECTION,
					select, selectArgs, Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
		}

		/**
		 * Fills temporary lists first and swaps them into the adapter's lists only at the end. The
		 * displayed lists stay intact while the cursor is read, and all five keep equal length.
		 * The loader's cursor is kept in the field so it can be closed later.
		 */
		public void populateContacts(Loader<Cursor> loader, Cursor data) {
			cursor = data;
			ArrayList<Long> tmpRowId = new ArrayList<Long>();
			ArrayList<String> tmpContactName = new ArrayList<String>();
			ArrayList<String> tmpContactsNumber = new ArrayList<String>();
			ArrayList<Bitmap> tmpContactsPhonto = new ArrayList<Bitmap>();
			ArrayList<String> tmpContactSortKey = new ArrayList<String>();

			String sortKey;
			String number;
			String name;
			Long contactid;
			Long photoid;
			InputStream input;
			Long rowid ;
			// collect the results in tmp variables

			if (data != null && !data.isClosed()) {
				while ((data.moveToNext())) {

					// Here cursor and data are the same object, because the field was just set.
					rowid = data.getLong(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
					String selection = "RawContactId = " + rowid ;
					// Runs one query per phone row to check the app's birthday table for this raw
					// contact.
					Cursor contactCursor = getActivity().getContentResolver().query(
							CalendarContract2.BirthdayUris.APP_BIRTHDAY,
							new String[] {
									"RawContactId",
									"is_deleted" },
									selection, 
									null,
									null);
					// only raw contacts without a row in the app's birthday table are listed
					if(contactCursor == null || contactCursor.isClosed()){
					    continue;
					}
					// Any matching row counts as already stored, so the contact is skipped
					// whatever is_deleted holds.
					boolean alreadyStored = contactCursor.moveToNext();
					contactCursor.close();
					if(alreadyStored){
					    continue;
					}
					number = data.getString(1);
					// Rows without a number are skipped, so each listed entry can return a phone.
					if (TextUtils.isEmpty(number)) {
						continue;
					}
					name = data.getString(0);
					contactid = Long.valueOf(data.getLong(3));

					Bitmap photo;
					photoid = Long.valueOf(data.getLong(2));
					// A positive photo id loads the contact's photo for each row, and other rows
					// share the one default bitmap decoded in onActivityCreated.
					if (photoid > 0) {
						Uri uri = ContentUris.withAppendedId(
								Contacts.CONTENT_URI, contactid);
						input = Contacts.openContactPhotoInputStream(
								getActivity().getContentResolver(), uri);
						photo = BitmapFactory.decodeStream(input);
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
								Log.w("SearchContactsActivity", "photo stream close failed", e);
							}
						}
					} else {
						photo = defaultPhoto;
					}
					sortKey = data.getString(data.getColumnIndex(Phone.SORT_KEY_PRIMARY));
					if (sortKey != null) {
						// Only the first character is kept as the group header, uppercased in the
						// default locale; for example, "zhang san" gives "Z".
						sortKey = sortKey.substring(0, 1).toUpperCase(
								Locale.getDefault());
					} else {
						// A missing sort key puts the row under the unknown label instead.
						sortKey = getActivity().getResources().getString(
								R.string.str_unknown);
					}
					tmpRowId.add(rowid);
					tmpContactName.add(name);
					tmpContactsNumber.add(number);
					tmpContactsPhonto.add(photo);
					tmpContactSortKey.add(sortKey);
				}
			}

			rowIds.clear();
			contactNames.clear();
			phoneNumbers.clear();
			photos.clear();
			sortKeys.clear();
			rowIds.addAll(tmpRowId);
			contactNames.addAll(tmpContactName);
			phoneNumbers.addAll(tmpContactsNumber);
			photos.addAll(tmpContactsPhonto);
			sortKeys.addAll(tmpContactSortKey);
			Log.e("devuser", contactNames.size() + " on loader finished    ");
			adapter.notifyDataSetChanged();
			// finished loading so remove progress bar and show the list
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	}
}
