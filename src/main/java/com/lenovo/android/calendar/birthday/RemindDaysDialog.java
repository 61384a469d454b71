package com.lenovo.android.calendar.birthday;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lenovo.android.calendar.R;

/**
 * Multi-choice dialog of the six remind days; item i stands for bit 1 << i of the reminder flags
 * (same day, 1, 3, 7 and 15 days and one month ahead).
 */
public class RemindDaysDialog extends DialogFragment {

    public interface RemindDaysListener {
        void onRemindDaysChanged(boolean[] checkedItems);
    }

    private static final String KEY_CHECKED_ITEMS = "checked_items";

    private boolean[] checkedItems;
    private RemindDaysListener listener;

    public static RemindDaysDialog newInstance(boolean[] checkedItems, RemindDaysListener listener) {
        RemindDaysDialog dialog = new RemindDaysDialog();
        dialog.checkedItems = checkedItems.clone();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            checkedItems = savedInstanceState.getBooleanArray(KEY_CHECKED_ITEMS);
        }
        if (listener == null && getActivity() instanceof RemindDaysListener) {
            listener = (RemindDaysListener) getActivity();
        }
        String[] items = new String[] {
                getString(R.string.str_current_day),
                getString(R.string.str_1_day_ahead),
                getString(R.string.str_3_days_ahead),
                getString(R.string.str_1_week_ahead),
                getString(R.string.str_15_days_ahead),
                getString(R.string.str_1_month_ahead) };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remind_days_title)
                .setMultiChoiceItems(items, checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checkedItems[which] = isChecked;
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onRemindDaysChanged(checkedItems);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(KEY_CHECKED_ITEMS, checkedItems);
    }
}
