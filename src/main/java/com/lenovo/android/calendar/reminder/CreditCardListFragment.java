/*
 * Hosts the credit-card reminder list: builds the view with its empty state and feedback button,
 * creates the adapter over a list this fragment owns, and loads cards through CreditCardLoader.
 * onActivityCreated must create items and the adapter before onResume starts the loader, because
 * updateList uses both. Loaded data is copied into that same list, and the empty layout is shown
 * or hidden to match. deleteItem, called from the adapter's delete icon, removes a card and
 * restarts the loader to refresh the list.
 */
package com.lenovo.android.calendar.reminder;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.common.CmccCountdown;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class CreditCardListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks, View.OnClickListener,
		AdapterView.OnItemLongClickListener {
	CreditCardListAdapter adapter;
	LinearLayout emptyLayout;
	TextView emptyText;
	LinearLayout feedbackButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.creditcard_flight_list, null);
		emptyLayout = (LinearLayout) fragView.findViewById(R.id.empty_layout);
		emptyText = (TextView) fragView.findViewById(R.id.empty_text);
		feedbackButton = (LinearLayout) fragView.findViewById(R.id.feedback_button);
		
		// The whole feedback area is hidden when CmccCountdown.shouldHideFeedback returns true.
		if (CmccCountdown.shouldHideFeedback()) {
			fragView.findViewById(R.id.feedback).setVisibility(LinearLayout.GONE);
		}
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AnalyticsTracker.getInstance().trackEvent("CreditcardList", "click_sms_feedback_btn", null, -1);
				Intent it = new Intent(getActivity(),SmsTemplateActivity.class);
				getActivity().startActivity(it);
			}
		});
		
		return fragView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView listview = getListView();

		// Until the "preferences_read_sms" preference is true, the empty message gets an extra
		// hint paragraph.
		boolean bGetSmsProcessed = PreferenceUtil.getBoolean(getActivity(),
				"preferences_read_sms", false);
		if(!bGetSmsProcessed){
			emptyText
			.setText(getString(R.string.no_cards) + "\n\n" + getString(R.string.ampty_card_text));
		}else{
			emptyText.setText(getString(R.string.no_cards));
		}

		items = new ArrayList<ReminderEntry>();
		adapter = new CreditCardListAdapter(getActivity(), items, false,
				listview, this);
		listview.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loader id 0 is the same one deleteItem restarts.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Loader<List<ReminderEntry>> onCreateLoader(int id, Bundle args) {
		CreditCardLoader loader = new CreditCardLoader(getActivity());
		// Reloads are delivered at most once every 500 ms.
		loader.setUpdateThrottle(500);
		return loader;
	}

	/**
	 * The same list instance backs the adapter; updateList changes it in place, so assigning a new
	 * list here would leave the adapter showing the old one.
	 */
	ArrayList<ReminderEntry> items;

	/**
	 * Replaces the list contents with the loaded entries and shows the empty layout when there are
	 * none; the loader argument is not used.
	 */
	public void updateList(Loader<List<ReminderEntry>> loader,
			List<ReminderEntry> data) {
		items.clear();

		if (!data.isEmpty()) {
			items.addAll(data);
			emptyLayout.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The adapter returns -1 when a position has no entry, so such clicks do nothing.
		if (id != -1) {
			AnalyticsTracker.getInstance().trackEvent("CreditcardList", "click_list_item", null, -1);
			Intent intent = new Intent(getActivity(),
					EditCreditCardActivity.class);
			intent.putExtra("id", id);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onLoadFinished(Loader arg0, Object data) {
		updateList(arg0, (List<ReminderEntry>) data);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Returning true consumes long clicks so nothing else handles them.
		return true;
	}

	/**
	 * Logs the delete, removes the card by id through ReminderUtils, then restarts loader 0 so the
	 * list reloads without it.
	 */
	public void deleteItem(ReminderEntry item) {
		AnalyticsTracker.getInstance().trackEvent("CreditcardList", "swipe_delete_item", null, -1);
		ReminderUtils.deleteCreditCard(getActivity(), item.id);
		getLoaderManager().restartLoader(0, null, this);
	}
}
