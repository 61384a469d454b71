package com.lenovo.android.calendar.extensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import antistatic.spinnerwheel.AbstractWheel;

import com.lenovo.android.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogTest {

    private Activity activity;
    private String picked;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private LunarToggleDatePicker open(int year, int month, int day, boolean lunar) {
        LunarToggleDatePicker dialog = new LunarToggleDatePicker(activity, R.layout.goto_remember_date_picker_dialog,
                new LunarToggleDatePicker.DateSelectionListener() {
                    @Override
                    public void onDateSelected(int y, int m, int d, boolean isLunar, boolean ignoreYear) {
                        picked = y + "-" + m + "-" + d + (isLunar ? " lunar" : "");
                    }
                }, year, month, day, lunar, false);
        dialog.show();
        idle();
        return dialog;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Drags a wheel up by a number of its items, as a finger does. */
    private void drag(int wheelId, int items) {
        AbstractWheel wheel = (AbstractWheel) activity.getWindow().getDecorView().findViewById(wheelId);
        float step = wheel.getHeight() / 5f / 4;
        long t = SystemClock.uptimeMillis();
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= items * 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 10, y - i * step, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 10, y - items * 4 * step, 0));
    }

    private AbstractWheel wheel(int wheelId) {
        return (AbstractWheel) activity.getWindow().getDecorView().findViewById(wheelId);
    }

    private void done() {
        View button = activity.getWindow().getDecorView().findViewById(R.id.btn_done);
        button.performClick();
        idle();
    }

    @Test
    public void scrollingTheMonthWheelPicksALaterMonth() {
        open(2024, 0, 15, false);
        drag(R.id.month_view, 2);
        done();
        assertEquals("2024-2-15", picked);
    }

    @Test
    public void lunarMonthWheelHoldsTheLeapMonth() {
        // 10 March 2023 is the 19th of the second lunar month; the next wheel item is the leap
        // second month, whose 19th is 9 April 2023
        open(2023, 2, 10, true);
        drag(R.id.month_view, 1);
        done();
        assertEquals("2023-3-9 lunar", picked);
    }

    @Test
    public void switchingToLunarShowsTheLunarDateOfTheGregorianOne() {
        // 10 February 2024 is the first day of the first lunar month of 2024
        open(2024, 1, 10, false);
        wheel(R.id.calendar_view).setCurrentItem(1);
        assertEquals(2024 - 1909, wheel(R.id.year_view).getCurrentItem());
        assertEquals(0, wheel(R.id.month_view).getCurrentItem());
        assertEquals(0, wheel(R.id.day_view).getCurrentItem());
        done();
        assertEquals("2024-1-10 lunar", picked);
    }
}
