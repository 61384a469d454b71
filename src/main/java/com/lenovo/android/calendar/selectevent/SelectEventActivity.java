package com.lenovo.android.calendar.selectevent;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.lenovo.android.calendar.reminder.ImportReminderFragment;
import com.lenovo.android.calendar.reminder.SelectReminderFragment;

/**
 * Hosts the multi-select screens (action android.intent.action.SELECTEVENT) by the intent's
 * "mode": {@link SelectEventFragment#MODE_DELETE} and {@link SelectEventFragment#MODE_EXPORT} of
 * events, {@link #MODE_IMPORT} of reminder files, {@link #MODE_REMINDER_DELETE} and
 * {@link #MODE_REMINDER_EXPORT} of reminders.
 */
public class SelectEventActivity extends Activity {

    public static final String EXTRA_MODE = "mode";
    public static final int MODE_IMPORT = 3;
    public static final int MODE_REMINDER_DELETE = 4;
    public static final int MODE_REMINDER_EXPORT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            int mode = getIntent().getIntExtra(EXTRA_MODE, SelectEventFragment.MODE_DELETE);
            Fragment fragment = mode == MODE_IMPORT ? new ImportReminderFragment()
                    : mode == MODE_REMINDER_DELETE ? SelectReminderFragment.createDeleteFragment()
                    : mode == MODE_REMINDER_EXPORT ? SelectReminderFragment.createExportFragment()
                    : new SelectEventFragment(mode);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
