/*
 * Lists contacts whose raw contact ids come from BirthdayUtils.getBirthdayRawContactIds and lets
 * the user multi-select rows not already imported. Flow: the search box sets the shared static
 * searchFilter and restarts the fragment's loader; the loaded cursor drives the adapter, and
 * onDataLoaded rebuilds the row-to-raw-id list. The action button opens a reminder dialog, whose
 * import button packs six checkbox states into reminderFlags. An AsyncTask then writes both
 * birthday kinds of every checked row and finishes the activity. The dialog writes the activity's
 * static CheckBox fields in its onCreateView, so they are set before its import button can be
 * clicked.
 */
package com.lenovo.android.calendar.birthday;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.cache.BirthdayPhotoLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ImportFromContactActivity extends BaseActivity implements View.OnClickListener  {
    private static String TAG = "ImportFromContactActivity";
    /**
     * Static so ReminderDialogFragment.onCreateView can assign them and onClick can read them;
     * each is null until that dialog view is first built.
     */
    static CheckBox remindDay;
    static CheckBox remindBeforeOne;
    static CheckBox remindBeforeThree;
    static CheckBox remindBeforeSeven;
    static CheckBox remindBeforeFifteen;
    static CheckBox remindBeforeThirty;
    private Button actionButton;
    private EditText searchEdit;
    /**
     * Snapshot of the six reminder checkboxes in dialog order (remindDay first, remindBeforeThirty
     * last), passed to saveReminderFlags.
     */
    private boolean[] checkedItems = new boolean[6];

    /**
     * Bit i mirrors checkedItems[i]; static, so the value outlives this instance, but each import
     * click rewrites all six low bits.
     */
    private static int reminderFlags = 0;
    /**
     * Current search text, or null when the box is empty; read by
     * ContactListFragment.onCreateLoader to choose the filter URI.
     */
    static String searchFilter;
    private Button clearSearchButton;
    private LinearLayout clearSearchLayout;
    protected static ArrayList<String> pendingNames = new ArrayList<String>();
    ContactListFragment listFragment;
    Context context;
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.contact_list);
        setTitle(R.string.select_from_contact);

        searchEdit = (EditText)findViewById(R.id.et_search);
        clearSearchButton = (Button)findViewById(R.id.btn_clear_search_text);
        clearSearchLayout = (LinearLayout)findViewById(R.id.layout_clear_search_text);
        findViewById(R.id.ButtonBarLayout).setVisibility(View.VISIBLE);
        actionButton = (Button)findViewById(R.id.action_btn);
        actionButton.setText(R.string.import_birthday_label);
        actionButton.setOnClickListener(this);
        setupListFragment();
        // Empty text is mapped to null, so clearing the box and never typing produce the same
        // state. The loader is restarted only when the filter really changes: null to "a" reloads,
        // "a" to "ab" reloads, "a" to "a" or null to null does not.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    String newFilter = null;
                    if (!TextUtils.isEmpty(s.toString())) {
                        newFilter = s.toString();
                    }
                    if ((searchFilter != null ||newFilter != null)
                            && (searchFilter == null ||!searchFilter.equals(newFilter))) {
                        searchFilter = newFilter;
                        listFragment.reloadData();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button's layout is shown only while the box holds text, so it
                // disappears both on manual deletion and after the clear button empties it.
                int textLength = searchEdit.getText().length();
                if (textLength > 0) {
                    clearSearchLayout.setVisibility(View.VISIBLE);
                } else {
                    clearSearchLayout.setVisibility(View.GONE);
                }
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which turns the filter back to null and
                // reloads the list.
                searchEdit.setText("");
                clearSearchLayout.setVisibility(View.GONE);
            }
        });

    }

    private void updateActionButton(int checkedItemCount) {
        // Import is possible only with at least one checked row; called from updateSelectionState
        // after every selection change.
        actionButton.setEnabled(checkedItemCount != 0);
    }

    private void setupListFragment() {
        // An existing fragment in the container is reused, e.g. after the activity is recreated,
        // and a new one is made only when none is found; either way it is put in place with
        // replace.
        listFragment = (ContactListFragment) getFragmentManager().findFragmentById(R.id.listview);
        if (listFragment == null) {
            listFragment = new ContactListFragment();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.listview, listFragment);
        ft.commit();
        Log.i(TAG, "frag: " + listFragment.toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideReminderDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // searchFilter is static, so it is reset here or the next launch of this screen would
        // start with the old filter applied.
        searchFilter = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        // The action bar's home button acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Shows the contacts cursor as a multi-choice list with letter section headers, keeps a map of
     * birthdays already imported so those rows cannot be checked, and runs the import for checked
     * rows.
     */
    @SuppressLint("ValidFragment")
    public static class ContactListFragment extends ListFragment implements LoaderManager.LoaderCallbacks{

        /**
         * Adapter over the loader's cursor; rows are enabled or disabled through the enclosing
         * fragment's birthdayMap and rawContactIds.
         */
        public class BirthdayAdapter extends BaseAdapter {
            private Cursor cursor;
            Context context;

            public class ViewHolder {
                TextView nameView;
                TextView birthdayView;
                ImageView photoView;
                TextView categoryTitle;
                CheckBox checkBox;
                TextView importedLabel;
            }

            private BirthdayPhotoLoader imageLoader;
            private LayoutInflater inflater;
            /**
             * True while the list is flinging; passed to every imageLoader.display call from
             * getView.
             */
            private boolean scrolling = false;
            private List<String> names = new ArrayList<String>();
            public BirthdayAdapter(Context context) {

                this.context = context;
                inflater = LayoutInflater.from(context);
                imageLoader = new BirthdayPhotoLoader(context);
            }

            /**
             * A row is disabled when birthdayMap holds an entry with deleted == 0 for that row's
             * raw contact id, i.e. the contact was imported before. With an empty map or no id
             * list every row is enabled, and any exception while looking up the position also
             * leaves the row enabled.
             */
            @Override
            public boolean isEnabled(int position) {
                Log.i(TAG,"mBirthdayImported size"+birthdayMap.size() );
                if (birthdayMap == null || birthdayMap.size() <= 0 || rawContactIds == null) {
                    return true;
                }
                try {
                    BirthdayInfo tmpBirthdayInfo = birthdayMap.get(rawContactIds.get(position));
                    if (tmpBirthdayInfo != null && tmpBirthdayInfo.deleted == 0) {
                        Log.i(TAG,"birthdayInfo.rawContactId "+rawContactIds.get(position));
                        return false;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            /**
             * Walks every row through isEnabled, so it depends on rawContactIds being rebuilt
             * first; onDataLoaded keeps that order. Example: 10 rows with 3 already imported gives
             * 7.
             */
            public int countEnabledItems() {
                int allCount = getCount();
                int enabledItemsCount = 0;
                for (int i = 0; i < allCount; ++i) {
                    if (adapter.isEnabled(i)) {
                        enabledItemsCount ++;
                    }
                }
                return enabledItemsCount;
            }

            public BirthdayPhotoLoader getImageLoader() {
                return imageLoader;
            }

            /**
             * Replaces the cursor and redraws; with a null cursor getCount reports 0.
             */
            public void swapCursor(Cursor cursor) {
                this.cursor = cursor;
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                if (cursor == null) {
                    return 0;
                } else {
                    return cursor.getCount();
                }
            }

            /**
             * Returns a two-slot array; a slot stays null when the contact has no birthday of that
             * kind. The cursor is moved under the adapter's lock because importSelectedBirthdays
             * calls this from the AsyncTask's background thread while getView, also synchronized
             * on the adapter, moves the same cursor on the UI thread.
             */
            public BirthdayInfo[] loadBirthdayInfo(int position) {
                long contactId;
                synchronized (this) {
                    cursor.moveToPosition(position);
                    contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                }
                // The cursor holds the aggregate contact id; the birthday lookups and version are
                // keyed by the raw contact id resolved here.
                long rawId = BirthdayUtils.getRawContactIdByContact(context, Long.toString(contactId));
                BirthdayInfo[] birthdayInfo = new BirthdayInfo[2];
                long versionOfContactDb = RawContactVersions.getRawContactVersion(context, rawId);
                // index 0 holds the solar birthday, index 1 the lunar one
                BirthdayInfo solarBirthInfoOfContact = BirthdayUtils.getBirthdayInfoByRawId(context,
                        rawId, 0);
                if (null != solarBirthInfoOfContact) {
                    // Both records get the raw id as rowId, which importSelectedBirthdays later
                    // passes to findBirthdayId, plus the contact's raw version.
                    solarBirthInfoOfContact.setRowId(rawId);
                    solarBirthInfoOfContact.setVersion(versionOfContactDb);
                    birthdayInfo[0] = solarBirthInfoOfContact;
                }

                BirthdayInfo lunarBirthInfoOfContact = BirthdayUtils.getBirthdayInfoByRawId(context,
                        rawId, 1);
                if (null != lunarBirthInfoOfContact) {
                    lunarBirthInfoOfContact.setRowId(rawId);
                    lunarBirthInfoOfContact.setVersion(versionOfContactDb);
                    birthdayInfo[1] = lunarBirthInfoOfContact;
                }
                return birthdayInfo;
            }

            @Override
            public Object getItem(int position) {
               return loadBirthdayInfo(position);

            }

            @Override
            public long getItemId(int position) {
                // Row ids are positions, not contact ids.
                return position;
            }

            @Override
            public synchronized View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder viewOptimize = null;

                // View holder pattern: child views are looked up once per inflated row and reused
                // through the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.import_contacts_birthday_list_item, null);
                    viewOptimize = new ViewHolder();
                    viewOptimize.nameView = (TextView) convertView.findViewById(R.id.contact_name);
                    viewOptimize.birthdayView = (TextView) convertView.findViewById(R.id.contact_birth);

                    viewOptimize.photoView = (ImageView) convertView.findViewById(R.id.contact_photo);
                    viewOptimize.categoryTitle = (TextView) convertView.findViewById(R.id.category_title);
                    viewOptimize.checkBox = (CheckBox) convertView.findViewById(R.id.import_checkbox);
                    viewOptimize.importedLabel = (TextView) convertView.findViewById(R.id.imported_already);

                    convertView.setTag(viewOptimize);
                } else {
                    viewOptimize = (ViewHolder) convertView.getTag();
                }

                cursor.moveToPosition(position);
                Log.i(TAG,"mCursor move to "+position);
                String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                // Blank display names are shown as "unknown".
                if (name == null || name.isEmpty()) {
                    name = "unknown";
                }

                viewOptimize.nameView.setText(name);
                // The header letter is the first character of the sort key, upper-cased in the
                // default locale; a null key uses the str_unknown string.
                String curSortKey = cursor.getString(cursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY));
                if (curSortKey != null) {
                    curSortKey = curSortKey.substring(0, 1).toUpperCase(Locale.getDefault());
                } else {
                    curSortKey = context.getResources().getString(R.string.str_unknown);
                }
                long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                Log.i(TAG,"position "+position+"contactId "+contactId);

                // All values for this row are read before the cursor moves to the previous row
                // below.
                long rawContactid = cursor.getLong(cursor.getColumnIndex(Data.NAME_RAW_CONTACT_ID));

                // A header is shown only where the letter changes from the previous row. Example:
                // sort keys "Adam", "alice", "Bob" give letters A, A, B, so only rows 0 and 2 show
                // a header; row 0 always shows one.
                if (position > 0) {
                    cursor.moveToPosition(position -1);
                    String lastSortKey = cursor.getString(cursor
                            .getColumnIndex(Contacts.SORT_KEY_PRIMARY));
                    if (lastSortKey != null) {
                        lastSortKey = lastSortKey.substring(0, 1).toUpperCase(
                                Locale.getDefault());
                    } else {
                        lastSortKey = context.getResources().getString(R.string.str_unknown);
                    }
                    if (curSortKey.equals(lastSortKey)) {
                        viewOptimize.categoryTitle.setVisibility(View.GONE);
                    } else {
                        viewOptimize.categoryTitle.setVisibility(View.VISIBLE);
                        viewOptimize.categoryTitle.setText(curSortKey);
                    }
                } else {
                    viewOptimize.categoryTitle.setVisibility(View.VISIBLE);
                    viewOptimize.categoryTitle.setText(curSortKey);
                }

                // The default image is set first so a recycled row does not keep another contact's
                // photo until the loader updates it.
                viewOptimize.photoView.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.default_image));
                BirthdayPhotoLoader.BirthdayView birthdayView2Update = imageLoader.new BirthdayView(
                        contactId, viewOptimize.photoView, viewOptimize.birthdayView);
                imageLoader.display(contactId, birthdayView2Update, scrolling, false);


                // Imported rows (entry present and deleted != 1) show the label instead of the
                // checkbox. Other rows take their checkbox state from the ListView's checked
                // positions, because recycled views carry no state of their own.
                if (viewOptimize.checkBox != null && viewOptimize.importedLabel != null) {

                    BirthdayInfo tmpBirthday = birthdayMap.get(rawContactid);
                    if (tmpBirthday != null && tmpBirthday.deleted != 1) {
                        viewOptimize.checkBox.setVisibility(View.GONE);
                        viewOptimize.importedLabel.setVisibility(View.VISIBLE);
                    } else {
                        viewOptimize.importedLabel.setVisibility(View.GONE);
                        viewOptimize.checkBox.setVisibility(View.VISIBLE);
                        viewOptimize.checkBox.setChecked(listView.isItemChecked(position));
                    }
                }
                return convertView;
            }

            /**
             * Set from scrollListener.
             */
            public void setScrolling(boolean b) {
                scrolling = b;
            }


        }
        BirthdayAdapter adapter;
        ListView listView;
        Context activity;
        private int enabledCount;
        private MenuItem selectAllItem;
        /**
         * Birthdays already in the calendar, keyed by raw contact id (rowId); synchronized because
         * it is read from the adapter on the UI thread and filled in onActivityCreated.
         */
        private Map<Long, BirthdayInfo> birthdayMap = Collections.synchronizedMap(new HashMap<Long, BirthdayInfo>());
        /**
         * Raw contact id of each cursor row, index equal to list position; rebuilt in
         * onDataLoaded.
         */
        private ArrayList<Long> rawContactIds = new ArrayList<Long>();
        /**
         * Row count of the last loaded cursor; bounds the select-all loop.
         */
        private int itemCount;
        @SuppressLint("ValidFragment")
        public ContactListFragment() {

        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onDataLoaded(loader, (Cursor) data);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this
            // fragment.
            setHasOptionsMenu(true);
            return super.onCreateView(inflater, container, savedInstanceState);

        }

        /**
         * restartLoader drops the current query and runs onCreateLoader again, which reads the new
         * searchFilter.
         */
        public void reloadData() {
            getLoaderManager().restartLoader(0, null, this);
        }


        /**
         * Runs on the AsyncTask's background thread. For each checked position both birthday kinds
         * are written; findBirthdayId returning -1 means no stored birthday for that raw id and
         * kind, so the record is inserted, otherwise it is saved over the existing one. Any
         * exception stops the loop and returns false, leaving rows already written in place.
         */
        public boolean importSelectedBirthdays() {
            Log.i(TAG, "updateCalendarBirthday");
            boolean flag = true;
            try {
                for(int i = 0; i < listView.getCount(); i++) {
                    if (listView.isItemChecked(i)) {
                        BirthdayInfo[] birthdayInfoFromContacts = (BirthdayInfo[]) adapter.loadBirthdayInfo(i);

                        if (birthdayInfoFromContacts != null) {
                            BirthdayInfo solarBirthInfoOfContact = birthdayInfoFromContacts[0];
                            BirthdayInfo lunarBirthInfoOfContact = birthdayInfoFromContacts[1];
                            if (solarBirthInfoOfContact != null) {
                                long solarBirthId = BirthdayUtils.findBirthdayId(activity, solarBirthInfoOfContact.rowId, 0);
                                solarBirthInfoOfContact.setBirthdayId(solarBirthId);
                                if (solarBirthId != -1) {
                                    BirthdayUtils.saveBirthday(activity, solarBirthInfoOfContact, reminderFlags, true);
                                } else {
                                    BirthdayUtils.insertImportedBirthday(activity, solarBirthInfoOfContact, reminderFlags, true);
                                }
                            }

                            if (lunarBirthInfoOfContact != null) {
                                long lunarBirthId = BirthdayUtils.findBirthdayId(activity, lunarBirthInfoOfContact.rowId, 1);
                                lunarBirthInfoOfContact.setBirthdayId(lunarBirthId);
                                if (lunarBirthId != -1) {
                                    BirthdayUtils.saveBirthday(activity, lunarBirthInfoOfContact, reminderFlags, true);
                                } else {
                                    BirthdayUtils.insertImportedBirthday(activity, lunarBirthInfoOfContact, reminderFlags, true);
                                }
                            }
                        }
                    }
                }

            } catch(Exception e) {
                Log.i(TAG, "updateCalendarBirthday excpetion");
                e.printStackTrace();
                flag = false;
            }
            return flag;
        }

        /**
         * The select-all item offers "select all" while fewer rows are checked than can be
         * checked. Example: 7 enabled and 3 checked shows select_all; 7 checked shows
         * unselect_all. The item is hidden when no row is enabled.
         */
        private void updateSelectionState() {
            int checkedItemCount = listView.getCheckedItemCount();
            boolean selectAll = checkedItemCount < enabledCount? true : false;

            // Skipped once the activity is gone or finishing, since the title and action button
            // belong to it.
            if (getActivity() != null && !getActivity().isFinishing()){
                getActivity().setTitle(getString(R.string.n_selected, checkedItemCount));
                ((ImportFromContactActivity)getActivity()).updateActionButton(checkedItemCount);
                if (selectAllItem != null) {
                    if (selectAll) {
                        selectAllItem.setTitle(getString(R.string.select_all));
                    } else {
                        selectAllItem.setTitle(getString(R.string.unselect_all));
                    }
                    selectAllItem.setVisible(enabledCount == 0 ? false : true);
                }
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            Log.i(TAG, "---jdoe--- onCreateOptionsMenu");
            inflater.inflate(R.menu.multiple_selection, menu);
            selectAllItem = menu.findItem(R.id.select_all);
            // The menu can be created after data has loaded, so the select-all title and
            // visibility are brought up to date right away.
            updateSelectionState();
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Detaches the adapter before the list view is torn down.
            setListAdapter(null);
        }

        @Override
        public void onDestroy() {
            // Relies on onActivityCreated having built the adapter.
            BirthdayPhotoLoader imageLoader = adapter.getImageLoader();
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
            super.onDestroy();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.i(TAG, "fragemtn onActivityCreated");
            activity = getActivity();
            listView = getListView();

            // Collects already imported birthdays once; the map is not refreshed on later reloads.
            ArrayList<BirthdayInfo> calendarBirthdayArray = BirthdayUtils.getImportedBirthdays(activity);

            //get the imported contact ids
            if (calendarBirthdayArray != null) {
                for(int i = 0; i < calendarBirthdayArray.size(); i++) {
                    birthdayMap.put(calendarBirthdayArray.get(i).rowId, calendarBirthdayArray.get(i));
                }
            }

            adapter = new BirthdayAdapter(activity);
            listView.setDivider(null);
            // Multi-choice mode makes the ListView own the checked positions that getView,
            // importSelectedBirthdays and select-all read.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Disabled rows are ignored. The ListView toggles the position's checked state
                    // itself in multi-choice mode, so the visible checkbox is flipped here to
                    // match.
                    if (adapter.isEnabled(position)) {
                        CheckBox cb = (CheckBox)view.findViewById(R.id.import_checkbox);
                        if (cb != null) {
                            cb.setChecked(!cb.isChecked());
                        }
                        updateSelectionState();
                    }

                }
            });

            listView.setOnScrollListener(scrollListener);
            listView.setTextFilterEnabled(true);
            setListAdapter(adapter);
            // The list stays hidden behind the progress view until onDataLoaded shows it.
            setListShown(false);
        }
        /**
         * During a fling the adapter is told to scroll and views are not refreshed; when scrolling
         * stops or becomes a touch drag the flag is cleared and all visible rows are redrawn so
         * their photos are requested again with scrolling false.
         */
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    adapter.setScrolling(false);
                    adapter.notifyDataSetChanged();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    adapter.setScrolling(false);
                    adapter.notifyDataSetChanged();
                    break;
                case SCROLL_STATE_FLING:
                    adapter.setScrolling(true);
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

        };

        @Override
        public void onResume() {
            super.onResume();
            Log.i(TAG, "fragemtn onResume");
            // Restarting rather than initLoader reruns the query on every resume.
            getLoaderManager().restartLoader(0, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Builds an SQL id list from the birthday raw ids. A comma is added only once
            // something follows the opening parenthesis, so ids 12 and 40 give "(12,40)"; with no
            // ids the clause reads "in ()".
            ArrayList<Long> rawIds = BirthdayUtils.getBirthdayRawContactIds(activity);
            StringBuilder rawSet = new StringBuilder();
            rawSet.append('(');
            for (Long rawId : rawIds) {
                if (rawSet.length() > 1) {
                    rawSet.append(',');
                }
                rawSet.append(rawId);
            }
            rawSet.append(')');
            String where = Data.NAME_RAW_CONTACT_ID + " in " + rawSet;

            Uri baseUri;
            // A non-null filter switches to the contacts filter URI with the encoded text appended
            // as the last path segment.
            if (searchFilter!= null) {
                baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                        Uri.encode(searchFilter));

            } else {
                baseUri = Contacts.CONTENT_URI;
            }
            String[] projection = new String[] { Contacts._ID,
                    Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY, Data.NAME_RAW_CONTACT_ID, Contacts.HAS_PHONE_NUMBER};
            CursorLoader loader = new CursorLoader(activity, baseUri, projection,
                    where, null, Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");

            return loader;
        }

        public void onDataLoaded(Loader<Cursor> loader, Cursor cursor) {
            Log.i(TAG, "data count" + (cursor == null ? 0 : cursor.getCount()));

            // Old checked positions would point at different contacts in the new cursor, so they
            // are cleared.
            listView.clearChoices();
            adapter.swapCursor(cursor);
            itemCount = adapter.getCount();

            // Animates the list in only when the fragment is resumed.
            if (this.isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            // The scan runs after swapCursor, and countEnabledItems below needs the finished list,
            // so this order must be kept.
            if (cursor != null) {
                rawContactIds.clear();
                while(cursor.moveToNext()) {
                    long rawContactId = cursor.getLong(cursor.getColumnIndex(Data.NAME_RAW_CONTACT_ID));
                    rawContactIds.add(rawContactId);
                }
            }

            enabledCount = adapter.countEnabledItems();
            updateSelectionState();
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean retVal = false;
            // Checks or unchecks every enabled row at once: with 7 enabled and 3 checked all 7
            // become checked; with 7 of 7 checked all are unchecked. Disabled rows are never
            // touched.
            if (item.getItemId() == R.id.select_all) {
                int checkedItemCount = listView.getCheckedItemCount();
                boolean select = checkedItemCount < enabledCount? true : false;
                for(int i = 0; i < itemCount; i++) {
                    if (adapter.isEnabled(i)) {
                        listView.setItemChecked(i, select);
                    }
                }
                Log.i(TAG, "Onoption item selected item checked " + listView.getCheckedItemCount());
                // Redraws rows so their checkboxes match the new checked positions.
                adapter.notifyDataSetChanged();
                updateSelectionState();
                retVal = true;
            } else {
                retVal = super.onOptionsItemSelected(item);
            }
            return retVal;
        }
    }

    @Override
    public void onClick(View v) {
        // The action button only opens the dialog; the import itself starts from the dialog's
        // import button, which also uses this listener.
        if (v.getId()==R.id.action_btn){
            showReminderDialog();
        } else if (v.getId() == R.id.import_btn) {
            checkedItems[0] = remindDay.isChecked();
            checkedItems[1] = remindBeforeOne.isChecked();
            checkedItems[2] = remindBeforeThree.isChecked();
            checkedItems[3] = remindBeforeSeven.isChecked();
            checkedItems[4] = remindBeforeFifteen.isChecked();
            checkedItems[5] = remindBeforeThirty.isChecked();
            // Reminder choices must be stored before the task starts, because
            // importSelectedBirthdays reads reminderFlags on the background thread.
            saveReminderFlags(checkedItems);

            showProgressDialog(getString(R.string.importing));
            new ImportTask().execute();
        }

    }
    /**
     * Sets or clears bit i for checkedItems[i]. Example: only remindDay and remindBeforeOne
     * checked gives 0b000011 = 3; all six checked gives 63.
     */
    private static void saveReminderFlags(boolean[] checkedItems) {
        if (checkedItems[0]) {
            reminderFlags |= 1;
        } else {
            reminderFlags &= ~1;
        }

        if (checkedItems[1]) {
            reminderFlags |= (1 << 1);
        } else {
            reminderFlags &= ~(1<<1);
        }

        if (checkedItems[2]) {
            reminderFlags |= (1 << 2);
        } else {
            reminderFlags &= ~(1<<2);
        }
        if (checkedItems[3]) {
            reminderFlags |= (1 << 3);
        } else {
            reminderFlags &= ~(1<<3);
        }
        if (checkedItems[4]) {
            reminderFlags |= (1 << 4);
        } else {
            reminderFlags &= ~(1<<4);
        }
        if (checkedItems[5]) {
            reminderFlags |= (1 << 5);
        } else {
            reminderFlags &= ~(1<<5);
        }
    }

    /**
     * Runs the import off the UI thread while the progress dialog is shown.
     */
    private class ImportTask extends AsyncTask {

        @Override
        protected Boolean doInBackground(Object... params) {
            return listFragment.importSelectedBirthdays();
        }

        /**
         * On the UI thread: the progress dialog is closed, a success or failure toast is shown,
         * and the activity finishes in both cases.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if ((Boolean) result) {
                Toast.makeText(ImportFromContactActivity.this,
                        ImportFromContactActivity.this.getString(R.string.str_import_birthday_success),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ImportFromContactActivity.this,
                        ImportFromContactActivity.this.getString(R.string.str_import_birthday_fail),
                        Toast.LENGTH_LONG).show();
            }
            finish();
        }

    }
    /**
     * Shown under the tag "dialog", the tag hideReminderDialog looks up.
     */
    void showReminderDialog() {
        hideReminderDialog();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment newFragment = ReminderDialogFragment.newInstance();
        newFragment.show(ft, "dialog");
    }
    void hideReminderDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
    }

    public static class ReminderDialogFragment extends DialogFragment{

        static ReminderDialogFragment newInstance() {
            ReminderDialogFragment f = new ReminderDialogFragment();
            return f;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar, Holo light dialog theme.
            int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Light_Dialog;
            setStyle(style, theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.add_remind_layout, container, false);
            // These assignments fill the activity's static fields that onClick reads when the
            // import button is pressed.
            remindDay = (CheckBox) v.findViewById(R.id.remind_the_day);
            remindBeforeOne = (CheckBox) v
                    .findViewById(R.id.remind_before_one);
            remindBeforeThree = (CheckBox) v
                    .findViewById(R.id.remind_before_three);
            remindBeforeSeven = (CheckBox) v
                    .findViewById(R.id.remind_before_seven);
            remindBeforeFifteen = (CheckBox) v
                    .findViewById(R.id.remind_before_fifteen);
            remindBeforeThirty = (CheckBox) v
                    .findViewById(R.id.remind_before_thirty);
            // Defaults: remindDay and remindBeforeOne start checked, the other four unchecked.
            remindDay.setChecked(true);
            remindBeforeOne.setChecked(true);
            Button button = (Button) v.findViewById(R.id.import_btn);
            // Assumes the host is ImportFromContactActivity; its onClick tells the import button
            // apart by id.
            button.setOnClickListener((ImportFromContactActivity)getActivity());
            return v;
        }
    }

    /**
     * display progress dialog
     */
    public void showProgressDialog(String paramString) {
        // Only one progress dialog is kept; an earlier one is dismissed before the new one
        // replaces it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new Dialog(this, R.style.progress);
        progressDialog.setContentView(R.layout.dialog_layout);
        progressDialog.setCanceledOnTouchOutside(false);

        // set the progress dialog width = 80% of screen
        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Width is 80% of the display width, e.g. 1080 px gives 864 px; the attribute is set
        // before show.
        progressDialog.getWindow().getAttributes().width = (int) (0.8 * mScreenWidth);

        Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_dialog_anim);
        ImageView localImageView = (ImageView) this.progressDialog
                .findViewById(R.id.progress);
        localImageView.startAnimation(localAnimation);
        TextView localTextView = (TextView) this.progressDialog
                .findViewById(R.id.tvLoad);
        // A null or empty message falls back to the wait_tip string.
        if ((paramString == null) || (paramString.length() == 0))
            localTextView.setText(R.string.wait_tip);
        else
            localTextView.setText(paramString);
        progressDialog.show();
    }

}
