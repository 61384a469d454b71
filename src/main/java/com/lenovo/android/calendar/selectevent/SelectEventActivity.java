package com.lenovo.android.calendar.selectevent;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.lenovo.android.calendar.reminder.ImportReminderFragment;

/**
 * Hosts the multi-select screens (action android.intent.action.SELECTEVENT) by the intent's
 * "mode": {@link SelectEventFragment#MODE_DELETE} and {@link SelectEventFragment#MODE_EXPORT} of
 * events, {@link #MODE_IMPORT} of reminder files.
 */
public class SelectEventActivity extends Activity {

    public static final String EXTRA_MODE = "mode";
    public static final int MODE_IMPORT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            int mode = getIntent().getIntExtra(EXTRA_MODE, SelectEventFragment.MODE_DELETE);
            Fragment fragment = mode == MODE_IMPORT ? new ImportReminderFragment() : new SelectEventFragment(mode);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
