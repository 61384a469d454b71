/*
 * Lays out and tracks a six-week, seven-column month grid of 42 day cells on top of the WeekView
 * base class. alignToWeekStart records each row's week number and moves the start date back to the
 * first day of its week, setting firstJulianDay. fillDays then walks that start date across all 42
 * cells, filling the per-cell arrays. computeLayout turns the view size into cell bounds and grid
 * line segments, and must run before a selection can be placed without animation. setSelectedDay
 * maps a Julian day to a cell index and either jumps the selection highlight or animates it there.
 */
package com.lenovo.android.calendar.month;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;

public class MonthView extends WeekView {
    /**
     * One week number per grid row, filled by alignToWeekStart and drawn by drawWeekNumberAndDays.
     */
    private int[] weekNumbers = new int[6];

    public MonthView(Context context) {
        super(context);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void init(Context context) {
        // 64 floats hold 16 segments of four coordinates, the most computeLayout writes: three
        // outlines, the week-number separator, six column lines, the right outline and five row
        // lines. Both values are set before super.init runs.
        lines = new float[64];
        numDays = 42;
        super.init(context);
    }

    @Override
    protected void fillDays(Time start, Time today) {
        boolean inCurrentMonth = false;
        for (int day = 0; day < numDays;) {
            if (start.year == today.year && start.yearDay == today.yearDay) {
                todayIndex = day;
            }

            // The flag flips at each first of the month, so a grid starting on Apr 28 marks Apr
            // 28–30 false, May 1–31 true and Jun 1 onward false.
            if (!inCurrentMonth && start.monthDay == 1) {
                inCurrentMonth = true;
            } else if (inCurrentMonth && start.monthDay == 1) {
                inCurrentMonth = false;
            }

            focusDays[day] = inCurrentMonth;
            years[day] = start.year;
            months[day] = start.month;
            festivals[day] = lunarCalendarUtil.getFestival(start.year, start.month,
                    start.monthDay);
            lunarDays[day] = lunarCalendarUtil.getLunarDay(start.year, start.month,
                    start.monthDay);
            // Post-increment then normalize rolls an overflowing day such as Jan 32 into Feb 1;
            // start ends 42 days past where it began.
            dayNumbers[day] = Integer.toString(start.monthDay++);

            start.normalize(true);
            day++;
        }
    }

    @Override
    protected void alignToWeekStart(Time start) {
        // Reads six consecutive week numbers, then steps back 42 days so start is back on its
        // original date before alignment.
        for (int week = 0; week < 6; week++) {
            // remember the week number of this week
            weekNumbers[week] = start.getWeekNumber();

            // advance by one week
            start.monthDay += 7;
            start.normalize(true);
        }
        start.monthDay -= 42;
        start.normalize(true);

        // Back up to the first day of the week.
        if (start.weekDay != weekStart) {
            // Days to step back, wrapped into 0–6: Tuesday (2) with a Sunday (0) week start gives
            // 2, and Sunday (0) with a Monday (1) start gives -1 + 7 = 6.
            int diff = start.weekDay - weekStart;

            if (diff < 0) {
                diff += 7;
            }

            start.monthDay -= diff;
            start.normalize(true);
        }

        // Julian day of cell 0; setSelectedDay subtracts it to get a cell index.
        firstJulianDay = Time.getJulianDay(start.toMillis(true), start.gmtoff);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d("MonthView", "onSizeChanged: w=" + w + ",h=" + h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void computeLayout(int w, int h) {
        // Columns repeat every seven cells through day % 7 and rows advance through day / 7.
        for (int day = 0; day < numDays; day++) {
            dayLefts[day] = getDayLeft(w, day);
            dayRights[day] = getDayRight(w, day);
            dayTops[day] = rowTop(h, day);
            dayBottoms[day] = rowBottom(h, day);
        }

        int i = 0;
        // lineCount counts four-float segments written to lines; without the week-number column it
        // reaches 15.
        lineCount = 0;
        lineCount++;
        // top outline
        lines[i++] = 0;
        lines[i++] = 0;
        lines[i++] = w;
        lines[i++] = 0;

        // bottom outline
        lineCount++;
        lines[i++] = 0;
        lines[i++] = h;
        lines[i++] = w;
        lines[i++] = h;

        // left outline
        lineCount++;
        lines[i++] = 0;
        lines[i++] = 0;
        lines[i++] = 0;
        lines[i++] = h;

        // week number separator
        if (showWeekNum) {
            lineCount++;
            lines[i++] = weekNumberWidth;
            lines[i++] = 0;
            lines[i++] = weekNumberWidth;
            lines[i++] = h;
        }

        // day separators going down the screen
        for (int day = 0; day < 6; day++) {
            // The right edges of cells 0–5 are the six interior column boundaries; cell 6's right
            // edge coincides with the right outline.
            lineCount++;
            lines[i++] = dayRights[day];
            lines[i++] = 0;
            lines[i++] = dayRights[day];
            lines[i++] = h;
        }

        // right outline
        lineCount++;
        lines[i++] = w;
        lines[i++] = 0;
        lines[i++] = w;
        lines[i++] = h;

        // separators going across the screen
        for (int week = 0; week < 5; week++) {
            // Integer division, e.g. h = 600 gives rows at 100, 200, 300, 400 and 500.
            int weekTop = (week + 1) * h / 6;
            lineCount++;
            lines[i++] = 0;
            lines[i++] = weekTop;
            lines[i++] = w;
            lines[i++] = weekTop;
        }

        layoutComputed = true;
    }

    @Override
    public void setSelectedDay(int julianDay) {
        Log.d("MonthView", "cr1--setSelectedDay: " + julianDay);
        selectedJulianDay = julianDay;
        // With firstJulianDay 2460400, Julian day 2460415 maps to cell 15 (third row, second
        // column); anything outside 0–41 clears the selection.
        int index = selectedJulianDay - firstJulianDay;
        if (index < 0 || index >= numDays) {
            index = -1;
        }

        if (index == -1) {
            selectedDayIndex = index;
            currentSelectedTop = 0;
            currentSelectedLeft = 0;
            invalidate();
        } else if (index == selectedDayIndex
                || selectedDayIndex == -1
                && index != -1) {
            // && binds tighter than ||, so this jumps without animation when the cell is unchanged
            // or nothing was selected before.
            if (!layoutComputed) {
                Log.w("MonthView", "cr1--not caculate yet, just return");
                // Returns before updating selectedDayIndex because dayTops and dayLefts are not
                // filled yet; selectedJulianDay is already stored.
                return;
            }
            selectedDayIndex = index;
            currentSelectedTop = dayTops[selectedDayIndex];
            currentSelectedLeft = dayLefts[selectedDayIndex];
            invalidate();
        } else {
            // A move between two different cells is animated.
            selectedDayIndex = index;
            animateSelection(index);
        }
    }

    @Override
    protected void animateSelection(int selectedDay) {
        if (selectionAnimator != null) {
            // Starting from the current values means a new move continues from wherever an
            // interrupted animation left the highlight.
            selectionAnimator.cancel();
        }

        float prevSelectedLeft = currentSelectedLeft;
        final float prevSelectedTop = currentSelectedTop;
        final float newSelectedLeft = dayLefts[selectedDay];
        final float newSelectedTop = dayTops[selectedDay];

        selectionAnimator = new AnimatorSet();
        // ObjectAnimator updates the named properties through their setters on each frame over 300
        // ms.
        ObjectAnimator slideY = ObjectAnimator.ofFloat(this,
                "currentSelectedLeft", new float[] { prevSelectedLeft,
                        newSelectedLeft });
        ObjectAnimator slideX = ObjectAnimator.ofFloat(this,
                "currentSelectedTop", new float[] { prevSelectedTop,
                        newSelectedTop });

        selectionAnimator.playTogether(slideY, slideX);
        selectionAnimator.setDuration(300);
        selectionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        selectionAnimator.start();
    }

    @Override
    protected void drawWeekNumberAndDays(Canvas canvas) {
        if (showWeekNum) {
            float x = weekNumberWidth / 2f;
            float weekText = 0;
            for (int week = 0; week < 6; week++) {
                // Vertical centre of each sixth of the height: height 600 gives 50, 150, 250 and
                // so on up to 550.
                weekText = (getHeight() * (week * 2 + 1)) / (float) 12;
                canvas.drawText(String.valueOf(weekNumbers[week]), x, weekText, weekNumberPaint);
            }
        }
        drawDays(canvas);
    }

    @Override
    protected float getDayHeight() {
        // Six rows share the full height equally.
        return getHeight() / 6f;
    }

    @Override
    protected float getDayWidth() {
        return super.getDayWidth();
    }

    /**
     * Calculates the top boundary of the row containing a day
     *
     * @param height The height of the display area
     * @param day    The index of the day
     * @return The top boundary for the row
     */
    private float rowTop(int height, int day) {
        // day / 7 is integer division, so day 9 with height 600 gives 1 * 600 / 6 = 100.
        return day / 7 * height / 6f;
    }

    /**
     * Calculates the bottom boundary of the row containing a day
     *
     * @param height The height of the display area
     * @param day    The index of the day
     * @return The bottom boundary for the row
     */
    private float rowBottom(int height, int day) {
        return (day / 7 + 1) * height / 6f;
    }

    @Override
    protected float getDayRight(int width, int day) {
        int daySpaceWidth = width;
        int dayHeadStart = 0;
        if (showWeekNum) {
            dayHeadStart = weekNumberWidth;
            daySpaceWidth = width - dayHeadStart;
        }
        // Integer arithmetic, e.g. width 700 and weekNumberWidth 70 give day 3 a right edge of 4 *
        // 630 / 7 + 70 = 430, the same value getDayLeft gives day 4.
        return ((day % 7) + 1) * daySpaceWidth / 7 + dayHeadStart;

    }

    @Override
    protected float getDayLeft(int width, int day) {
        int daySpaceWidth = width;
        int dayHeadStart = 0;
        if (showWeekNum) {
            dayHeadStart = weekNumberWidth;
            daySpaceWidth = width - dayHeadStart;
        }
        // Same integer arithmetic as getDayRight: width 700 without the week column gives day 10
        // (column 3) a left edge of 300.
        return (day % 7) * daySpaceWidth / 7 + dayHeadStart;
    }

    @Override
    public int getDayIndexFromLocation(float x, float y) {
        int dayHeadStart = 0;
        if (showWeekNum) {
            dayHeadStart = weekNumberWidth;

        }
        int day = -1;
        // Points left of the day area or outside the view return -1.
        if (!(x < dayHeadStart) && !(x > getWidth()) && !(y < 0) && !(y > getHeight())) {
            // Truncation picks the column and row: width 700, weekNumberWidth 70, height 600 and a
            // touch at (200, 250) give column 130 * 7 / 630 = 1 and row 2, so index 15.
            day = (int) ((x - dayHeadStart) * 7f / (getWidth() - dayHeadStart));
            int row = (int) (6f * y / getHeight());
            day = row * 7 + day;
        }
        return day;
    }
}
