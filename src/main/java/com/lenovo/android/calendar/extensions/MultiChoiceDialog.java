/*
 * Shows a multiple-choice list inside the animated bottom dialog and reports the checked states on
 * confirm. Taps copy the ListView's own check state into checkedStates. Confirming makes those
 * states the new baseline, and cancelling copies the baseline back and rebuilds the list.
 */
package com.lenovo.android.calendar.extensions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lenovo.android.calendar.R;

/**
 * Checkbox list built from a string array. checkedStates is the working copy edited by taps, and
 * initialChecked holds the last confirmed states, copied back on cancel.
 */
public class MultiChoiceDialog extends DialogHelper {

    public interface MultiChoiceListener {
        void onChoicesConfirmed(boolean[] checked);
    }

    private boolean[] initialChecked;
    private boolean[] checkedStates;
    private MultiChoiceListener listener;
    private ArrayAdapter<CharSequence> adapter;
    private ListView listView;
    private CharSequence[] items;

    public MultiChoiceDialog(Activity activity, int dialogLayout, int arrayId,
            boolean[] checkedItems, MultiChoiceListener listener) {
        super(activity, dialogLayout);
        this.listener = listener;
        items = activity.getResources().getTextArray(arrayId);
        // The caller's array is kept as the baseline until the first confirm replaces it with a
        // clone. Its length must cover every item, since getView and the click listener index
        // checkedStates by position.
        initialChecked = checkedItems;
        checkedStates = new boolean[checkedItems.length];
        System.arraycopy(checkedItems, 0,
                checkedStates, 0, checkedStates.length);
        adapter = new ArrayAdapter<CharSequence>(activity, R.layout.select_dialog_multichoice,
                android.R.id.text1, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only true entries are pushed to the ListView here.
                View v = super.getView(position, convertView, parent);
                if (checkedStates != null) {
                    boolean isChecked = checkedStates[position];
                    if (isChecked) {
                        listView.setItemChecked(position, true);
                    }
                }
                return v;
            }
        };
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (checkedStates != null) {
                // Runs after ListView has toggled the tapped row, so it copies the new state.
                checkedStates[position] = listView.isItemChecked(position);
            }
        }
    };

    @Override
    protected void onConfirmed() {
        // A clone, so further taps do not alter the baseline.
        initialChecked = checkedStates.clone();
        if (listener != null) {
            // A copy is passed, so later edits in the dialog do not change it.
            listener.onChoicesConfirmed(checkedStates.clone());
        }
    }

    @Override
    protected void onCancelled() {
        // restore select state
        System.arraycopy(
                initialChecked, 0,
                checkedStates, 0, checkedStates.length);
        // Rebuilding rebinds the adapter so the rows show the restored states.
        setupViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        listView = (ListView) dialogView.findViewById(R.id.select_dialog_listview);
        // Multiple choice mode must be set for isItemChecked and setItemChecked to track rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }
}
