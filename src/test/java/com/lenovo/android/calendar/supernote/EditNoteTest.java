package com.lenovo.android.calendar.supernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lenovo.android.calendar.AllInOneActivity;
import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.day.DayEventRow;

import host.HostStandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EditNoteTest {

    @After
    public void endBackgroundLoads() throws Exception {
        BackgroundLoads.endAll();
    }

    @Test
    public void noteWithTextAndAPickedPhotoIsStoredAndReadBack() throws Exception {
        HostStandIns.register();
        Context context = RuntimeEnvironment.getApplication();
        AllInOneActivity main = BackgroundLoads.watch(Robolectric.buildActivity(AllInOneActivity.class).setup().get());
        shadowOf(main).clickMenuItem(R.id.action_new_note);
        Intent started = shadowOf(main).getNextStartedActivity();
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, started).setup().get();

        ((EditText) editor.findViewById(R.id.title)).setText("Trip");
        ((EditText) editor.findViewById(R.id.text)).setText("Sea and sand");
        editor.findViewById(R.id.btn_photo).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The gallery hands back an image; the chooser copies it into the note folder.
        File picked = new File(context.getCacheDir(), "beach.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(new byte[] { 1, 2, 3, 4 });
        out.close();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((LinearLayout) editor.findViewById(R.id.photo_layout)).getChildCount());

        long before = Calendar.getInstance().getTimeInMillis();
        editor.findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());

        Cursor c = context.getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_NOTE, null, null, null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Trip", c.getString(c.getColumnIndex("Title")));
            assertEquals("Sea and sand", c.getString(c.getColumnIndex("Description")));
            assertTrue(Math.abs(c.getLong(c.getColumnIndex("StartDate")) - before) < 60000L);
            File copy = new File(c.getString(c.getColumnIndex("OtherDescription")));
            assertEquals(".supernote", copy.getParentFile().getName());
            assertEquals(4, copy.length());
        } finally {
            c.close();
        }

        // The main screen's list of today shows the note.
        ListView dayList = (ListView) main.findViewById(android.R.id.list);
        boolean shown = false;
        for (int i = 0; i < 250 && !shown; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (int row = 0; row < dayList.getCount(); row++) {
                Object item = dayList.getItemAtPosition(row);
                shown |= item instanceof DayEventRow && "Trip".equals(((DayEventRow) item).title);
            }
        }
        assertTrue(shown);
    }
}
