/*
 * Draws one row of seven day cells for a month grid and lets the user tap a cell to select it.
 * setWeekParams moves a Time back to the configured week start, fills the per-day text arrays and
 * records firstJulianDay. computeLayout, run from onSizeChanged or updateSize, fills the cell edge
 * arrays and the grid-line buffer that drawing and selection read. onDraw paints grid lines, the
 * selection frame, the week number, day numbers with lunar or festival text, and event markers, in
 * that order. Two property animators slide the selection frame and cross-fade festivals that have
 * several names.
 */
package com.lenovo.android.calendar.month;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.HolidayManager;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.PreferenceUtil;

public class WeekView extends View {
    /**
     * These sizes start as density-independent values and are multiplied by the screen density in
     * the first init call. Being static, every later instance reads the already scaled values.
     */
    protected static int gridLineWidth = 1;

    protected static int dayNumberTextSize = 14;
    protected static int weekNumberTextSize = 12;
    /**
     * Stroke width of the selected day frame
     */
    protected static float selectedDayBorderWidth = 1.5f;

    protected static int lunarTextOffset = 3;
    protected static int lunarTextSize = 11;

    protected static int weekNumberWidth = 24;

    protected static int eventMarkerOffset = 7;

    protected static float eventMarkerRadius = 2.5f;
    /**
     * Zero means the static sizes have not been scaled yet. init stores the display density here,
     * so later instances skip scaling. Example: at density 3, weekNumberWidth 24 becomes 72 px.
     */
    protected static float scale = 0.0f;

    protected Paint dayNumberPaint;
    protected Paint weekNumberPaint;
    protected Paint lunarPaint;

    /**
     * Per-cell text, indexed 0 to numDays-1 from the first day of the aligned week and filled by
     * fillDays.
     */
    protected String[] dayNumbers;
    protected String[] lunarDays;
    protected String[] festivals;

    protected RectF selectedRect = new RectF();
    protected Paint paint = new Paint();

    /**
     * Per-cell value copied by setEvents, or -1 when the events map has no entry for that Julian
     * day. While null, drawEventMarkers draws nothing.
     */
    protected int[] eventDays = null;

    /**
     * Year and month of each cell; drawDays passes the year to the holiday lookup.
     */
    protected int[] years;
    protected int[] months;

    /**
     * Cell edges in view pixels, filled by computeLayout; until then they read as zero.
     */
    protected float[] dayLefts;
    protected float[] dayRights;

    protected float[] dayTops;
    protected float[] dayBottoms;
    /**
     * Flat buffer of x0, y0, x1, y1 quadruples for drawLines. Its 44 floats fit the at most 11
     * segments computeLayout writes: top, bottom, left, the optional week-number divider, six
     * dividers and the right edge.
     */
    protected float[] lines;

    /**
     * Cells flagged true use the normal colors and full-alpha markers. False cells use
     * otherMonthDayColor and alpha 80. fillDays sets every entry to true.
     */
    protected boolean[] focusDays;

    /**
     * Set by computeLayout. Until it is set, setSelectedDay will not place the frame from cell
     * edges.
     */
    protected boolean layoutComputed;
    /**
     * Julian day of cell 0, set by alignToWeekStart; cell i is firstJulianDay + i.
     */
    protected int firstJulianDay = -1;
    protected int firstDay = -1;
    protected int selectedJulianDay = -1;
    /**
     * Kept across calls; setWeekParams replaces it only when the caller passes a value other than
     * -1.
     */
    protected int julianMonday;
    protected boolean showWeekNum = false;
    /**
     * Cell index of the selection frame, or -1 when the selected Julian day lies outside this row.
     */
    protected int selectedDayIndex = -1;
    /**
     * Cell holding today's date, or -1 when today is not in this row.
     */
    protected int todayIndex = -1;
    protected int weekStart = 0;
    protected int numDays = 7;
    protected int gridLineColor;
    protected int weekNumColor;
    protected int dayNumberColor;
    protected int otherMonthDayColor;
    protected int todayColor;
    protected int selectedColor;
    protected int lunarColor;
    protected int festivalColor;

    /**
     * Pixel position of the selection frame's top-left corner. setCurrentSelectedLeft is animated
     * so the frame slides between cells.
     */
    protected float currentSelectedLeft;
    protected float currentSelectedTop;

    protected AnimatorSet selectionAnimator;

    protected HolidayManager holidayManager;
    protected LunarCalendarUtil lunarCalendarUtil;

    protected Bitmap holidayMarker;
    protected Bitmap workdayMarker;
    protected int holidayMarkerWidth;
    protected int workdayMarkerWidth;
    protected boolean lunarSupported;
    protected boolean lunarDayShown;

    /**
     * Number of segments in lines that drawGridLines renders.
     */
    protected int lineCount = 0;

    /**
     * Driven from 255 to 0 by lunarAnimator to cross-fade festival names.
     */
    protected int lunarAlpha = 255;
    protected GestureDetector gestureDetector;

    /**
     * Week number of the Time passed to alignToWeekStart, taken before that Time is moved back to
     * the week start.
     */
    private String weekNumber;

    /**
     * Rotation position for two-name festivals (0 or 1). threeTextIndex does the same over 0 to 2.
     * Both advance on each repeat of the lunar animation.
     */
    private int twoTextIndex;

    private int threeTextIndex;

    private OnDayClickListener onDayClickListener;

    /**
     * Each constructor allocates the grid-line buffer before init; init allocates the per-day
     * arrays.
     */
    public WeekView(Context context) {
        super(context);
        this.lines = new float[44];
        init(context);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.lines = new float[44];
        init(context);
    }

    public WeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.lines = new float[44];
        init(context);
    }

    /** Lays the cells out again for the current week parameters. */
    public void updateSize(int width, int height) {
        computeLayout(width, height);
    }

    /** Picks up a reset lunar calendar and redraws. */
    public void refresh() {
        reloadLunarCalendar();
        invalidate();
    }

    /**
     * Fetches LunarCalendarUtil.getInstance again. The cached lunar and festival strings change
     * only when fillDays runs, which happens through setWeekParams.
     */
    public void reloadLunarCalendar() {
        this.lunarCalendarUtil = LunarCalendarUtil.getInstance(getContext());
    }

    /**
     * Creates the tap detector, loads colors and marker bitmaps, builds the text paints and
     * allocates every per-day array at numDays length. It must run before setWeekParams, which
     * reads lunarCalendarUtil.
     */
    protected void init(Context context) {
        this.gestureDetector = new GestureDetector(context, new TapGestureListener());
        this.lunarCalendarUtil = LunarCalendarUtil.getInstance(getContext());
        this.holidayManager = HolidayManager.getInstance(context);
        Resources resources = context.getResources();
        // The resource text size is read before scaling, so it is treated as an unscaled value
        // like the other defaults.
        if (scale == 0.0f) {
            dayNumberTextSize = resources.getInteger(R.integer.text_size_month_number);
            scale = context.getResources().getDisplayMetrics().density;
            if (scale != 1.0f) {
                weekNumberWidth = (int) ((float) weekNumberWidth * scale);
                dayNumberTextSize = (int) ((float) dayNumberTextSize * scale);
                selectedDayBorderWidth *= scale;
                weekNumberTextSize = (int) ((float) weekNumberTextSize * scale);
                lunarTextSize = (int) ((float) lunarTextSize * scale);
                lunarTextOffset = (int) ((float) lunarTextOffset * scale);
                eventMarkerOffset = (int) ((float) eventMarkerOffset * scale);
                eventMarkerRadius *= scale;
            }
        }
        this.dayNumberColor = resources.getColor(R.color.month_day_number);
        this.otherMonthDayColor = resources.getColor(R.color.month_day_number_other);
        this.todayColor = resources.getColor(R.color.theme_color);
        this.selectedColor = resources.getColor(R.color.theme_color);
        this.gridLineColor = resources.getColor(R.color.month_grid_lines);
        this.weekNumColor = resources.getColor(R.color.month_week_num_color);
        this.lunarColor = resources.getColor(R.color.month_lunar_day_number);
        this.festivalColor = resources.getColor(R.color.theme_color);
        // Marker widths are cached so drawDays can right-align the bitmaps against each cell's
        // right edge.
        this.holidayMarker = BitmapFactory.decodeResource(resources, R.drawable.marker_holiday);
        this.workdayMarker = BitmapFactory.decodeResource(resources, R.drawable.marker_workday);
        this.holidayMarkerWidth = this.holidayMarker.getWidth();
        this.workdayMarkerWidth = this.workdayMarker.getWidth();
        this.dayNumberPaint = new Paint();
        this.dayNumberPaint.setFakeBoldText(false);
        this.dayNumberPaint.setAntiAlias(true);
        this.dayNumberPaint.setTextSize(dayNumberTextSize);
        this.dayNumberPaint.setColor(this.dayNumberColor);
        this.dayNumberPaint.setStyle(Style.FILL);
        this.dayNumberPaint.setTextAlign(Align.CENTER);
        this.weekNumberPaint = new Paint();
        this.weekNumberPaint.setFakeBoldText(false);
        this.weekNumberPaint.setAntiAlias(true);
        this.weekNumberPaint.setTextSize(weekNumberTextSize);
        this.weekNumberPaint.setColor(this.weekNumColor);
        this.weekNumberPaint.setStyle(Style.FILL);
        this.weekNumberPaint.setTextAlign(Align.CENTER);
        this.lunarPaint = new Paint();
        this.lunarPaint.setFakeBoldText(false);
        this.lunarPaint.setAntiAlias(true);
        this.lunarPaint.setTextSize(lunarTextSize);
        this.lunarPaint.setTextAlign(Align.CENTER);
        // This paint is shared by grid lines, the selection frame, holiday bitmaps and event
        // markers. Each draw step sets the style, color or alpha it needs.
        this.paint.setFakeBoldText(false);
        this.paint.setAntiAlias(true);
        this.paint.setTextSize(dayNumberTextSize);
        this.paint.setStyle(Style.FILL);
        this.dayNumbers = new String[this.numDays];
        this.lunarDays = new String[this.numDays];
        this.festivals = new String[this.numDays];
        this.years = new int[this.numDays];
        this.months = new int[this.numDays];
        this.dayTops = new float[this.numDays];
        this.dayBottoms = new float[this.numDays];
        this.dayLefts = new float[this.numDays];
        this.dayRights = new float[this.numDays];
        this.focusDays = new boolean[this.numDays];
    }

    /**
     * Rebuilds the row. It reads lunar support and the lunar-day preference, starts from
     * julianMonday, steps back to weekStart and fills seven days of text.
     */
    public void setWeekParams(int firstDay, int selectedJulianDay, boolean showWeekNum, int julianMonday, int weekStart, String timezone) {
        this.lunarSupported = this.lunarCalendarUtil.isLunarSupported();
        this.lunarDayShown = PreferenceUtil.isLunarDayShown(getContext());
        this.showWeekNum = showWeekNum;
        this.weekStart = weekStart;
        this.selectedJulianDay = selectedJulianDay;
        this.firstDay = firstDay;
        if (julianMonday != -1) {
            this.julianMonday = julianMonday;
        }
        // The Time is passed with julianMonday to PreferenceUtil.setJulianDay, then
        // alignToWeekStart moves it back to the week start.
        Time time = new Time(timezone);
        PreferenceUtil.setJulianDay(time, this.julianMonday);
        alignToWeekStart(time);
        Time today = new Time(timezone);
        today.setToNow();
        // Reset here so it stays -1 when fillDays never meets today.
        this.todayIndex = -1;
        fillDays(time, today);
    }

    /**
     * Walks the passed Time forward one day per cell, mutating it. Today is matched on both year
     * and yearDay, so the same day number in another year does not match.
     */
    protected void fillDays(Time time, Time today) {
        for (int i = 0; i < this.numDays; i++) {
            if (time.year == today.year && time.yearDay == today.yearDay) {
                this.todayIndex = i;
            }
            this.focusDays[i] = true;
            this.years[i] = time.year;
            this.months[i] = time.month;
            this.festivals[i] = this.lunarCalendarUtil.getFestival(time.year, time.month, time.monthDay);
            this.lunarDays[i] = this.lunarCalendarUtil.getLunarDay(time.year, time.month, time.monthDay);
            // The day number is kept before the increment. normalize rolls any overflow into the
            // next month: monthDay 31 in January becomes 32 and normalizes to 1 February.
            int monthDay = time.monthDay;
            time.monthDay = monthDay + 1;
            this.dayNumbers[i] = Integer.toString(monthDay);
            time.normalize(true);
        }
    }

    /**
     * Moves time back to the most recent weekStart day, or leaves it if it is already there, and
     * stores the resulting Julian day as firstJulianDay.
     */
    protected void alignToWeekStart(Time time) {
        this.weekNumber = Integer.toString(time.getWeekNumber());
        if (time.weekDay != this.weekStart) {
            // Example: weekDay 0 with weekStart 1 gives diff -1, which is raised to 6, so the time
            // moves back six days. weekDay 3 with weekStart 1 moves back two days.
            int diff = time.weekDay - this.weekStart;
            if (diff < 0) {
                diff += 7;
            }
            time.monthDay -= diff;
            time.normalize(true);
        }
        // Uses the aligned time's millis and GMT offset, so the Julian day follows local date
        // boundaries.
        this.firstJulianDay = Time.getJulianDay(time.toMillis(true), time.gmtoff);
    }

    /**
     * Copies one value per cell from a map keyed by Julian day (firstJulianDay + i), storing -1
     * for missing days. A null map, or one with fewer than numDays entries, is logged and ignored,
     * and any earlier eventDays stay in place. Call it after setWeekParams so the keys match this
     * row.
     */
    public void setEvents(SparseIntArray events) {
        boolean eventsEmpty = false;
        if (events == null) {
            Log.w("WeekView", "Events null");
        } else if (events.size() < this.numDays) {
            Log.w("WeekView", "Events size must be lagger than days displayed");
        } else {
            // Allocated on the first accepted call and reused afterwards.
            if (this.eventDays == null) {
                this.eventDays = new int[this.numDays];
            }
            for (int i = 0; i < this.numDays; i++) {
                int day = this.firstJulianDay + i;
                this.eventDays[i] = eventsEmpty ? -1 : events.get(day, -1);
            }
            invalidate();
        }
    }

    public void clearEvents() {
        this.eventDays = null;
        invalidate();
    }

    /**
     * Maps a Julian day to a cell and places the frame. Outside the row the index becomes -1 and
     * the frame coordinates reset to 0. Moving from one selected cell to another animates. A first
     * selection, or reselecting the same cell, snaps the frame to the cell edges, but only once
     * computeLayout has run.
     */
    public void setSelectedDay(int selectedJulianDay) {
        this.selectedJulianDay = selectedJulianDay;
        int selectedDay = this.selectedJulianDay - this.firstJulianDay;
        if (selectedDay < 0 || selectedDay >= this.numDays) {
            selectedDay = -1;
        }
        if (selectedDay == -1) {
            this.selectedDayIndex = selectedDay;
            this.currentSelectedLeft = 0.0f;
            this.currentSelectedTop = 0.0f;
            invalidate();
        } else if (selectedDay != this.selectedDayIndex && (this.selectedDayIndex != -1 || selectedDay == -1)) {
            this.selectedDayIndex = selectedDay;
            animateSelection(selectedDay);
        } else if (!this.layoutComputed) {
            Log.w("WeekView", "not caculate yet, just return");
        } else {
            this.selectedDayIndex = selectedDay;
            this.currentSelectedLeft = this.dayLefts[this.selectedDayIndex];
            this.currentSelectedTop = this.dayTops[this.selectedDayIndex];
            invalidate();
        }
    }

    /**
     * Cancels any running slide, then animates currentSelectedLeft from its current value to the
     * target cell's left edge over 300 ms. Only the left is animated because every cell top is 0.
     */
    protected void animateSelection(int selectedDay) {
        if (this.selectionAnimator != null) {
            this.selectionAnimator.cancel();
        }
        float newLeft = this.dayLefts[selectedDay];
        this.selectionAnimator = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "currentSelectedLeft", new float[]{this.currentSelectedLeft, newLeft});
        this.selectionAnimator.playTogether(animator);
        this.selectionAnimator.setDuration(300);
        this.selectionAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
            }
        });
        this.selectionAnimator.start();
    }

    /**
     * The selection animator reaches this setter by the property name "currentSelectedLeft". Its
     * invalidate redraws each frame, and renaming it breaks the slide.
     */
    public void setCurrentSelectedLeft(float left) {
        this.currentSelectedLeft = left;
        invalidate();
    }

    /**
     * Unlike the left setter, this one does not invalidate.
     */
    public void setCurrentSelectedTop(float top) {
        this.currentSelectedTop = top;
    }

    public int getFirstJulianDay() {
        return this.firstJulianDay;
    }

    /**
     * Example: firstJulianDay 100 with seven days gives 106.
     */
    public int getLastJulianDay() {
        return (this.firstJulianDay + this.numDays) - 1;
    }

    public int getFirstDay() {
        return this.firstDay;
    }

    public int getSelectedJulianDay() {
        return this.selectedJulianDay;
    }

    /**
     * Only x is used. The width right of the week-number column is split into seven equal parts.
     * Example: width 720 with a 72 px column and x 400 gives 7*328/648 = 3.54, truncated to cell
     * 3. An x left of the column or past the width gives -1.
     */
    public int getDayIndexFromLocation(float x, float y) {
        int dayStart;
        if (this.showWeekNum) {
            dayStart = weekNumberWidth;
        } else {
            dayStart = 0;
        }
        return (x < ((float) dayStart) || x > ((float) getWidth())) ? -1 : (int) ((7.0f * (x - ((float) dayStart))) / (((float) getWidth()) - ((float) dayStart)));
    }

    /**
     * Later steps paint over earlier ones, so the text and markers sit above the frame and grid.
     */
    protected void onDraw(Canvas canvas) {
        drawGridLines(canvas);
        drawSelection(canvas);
        drawWeekNumberAndDays(canvas);
        drawEventMarkers(canvas);
    }

    /**
     * When no cell index is set but a selected Julian day is, this resolves the day against the
     * current row and caches that cell's edges. This covers a selection made before layout. The
     * frame is inset by half the stroke width on every side so the stroke stays inside the cell: a
     * 3 px stroke is inset 1.5 px.
     */
    protected void drawSelection(Canvas canvas) {
        if (this.selectedDayIndex == -1 && this.selectedJulianDay != -1) {
            int selectedDay = this.selectedJulianDay - this.firstJulianDay;
            if (selectedDay < 0 || selectedDay >= this.numDays) {
                selectedDay = -1;
            }
            this.selectedDayIndex = selectedDay;
            if (this.selectedDayIndex != -1) {
                this.currentSelectedLeft = this.dayLefts[this.selectedDayIndex];
                this.currentSelectedTop = this.dayTops[this.selectedDayIndex];
            }
        }
        if (this.selectedDayIndex != -1) {
            this.selectedRect.top = this.currentSelectedTop + (selectedDayBorderWidth / 2.0f);
            this.selectedRect.bottom = (this.currentSelectedTop + getDayHeight()) - (selectedDayBorderWidth / 2.0f);
            this.paint.setStyle(Style.STROKE);
            this.paint.setStrokeWidth(selectedDayBorderWidth);
            this.selectedRect.left = this.currentSelectedLeft + (selectedDayBorderWidth / 2.0f);
            this.selectedRect.right = (this.currentSelectedLeft + getDayWidth()) - (selectedDayBorderWidth / 2.0f);
            this.paint.setColor(this.selectedColor);
            canvas.drawRect(this.selectedRect, this.paint);
            // Style goes back to FILL because other steps share this paint.
            this.paint.setStyle(Style.FILL);
        }
    }

    /**
     * The week number is centered horizontally in its column, with its baseline at half the view
     * height.
     */
    protected void drawWeekNumberAndDays(Canvas canvas) {
        if (this.showWeekNum) {
            float x = ((float) weekNumberWidth) / 2.0f;
            float y = ((float) getHeight()) / 2.0f;
            canvas.drawText(this.weekNumber, x, y, this.weekNumberPaint);
        }
        drawDays(canvas);
    }

    /**
     * For each cell this draws the holiday or workday marker, then either festival text or the
     * lunar day, then the day number at the cell center. Marker and lunar output appear only when
     * lunarSupported is set. Festival text takes precedence; the lunar day also needs the
     * lunar-day preference.
     */
    protected void drawDays(Canvas canvas) {
        for (int i = 0; i < this.numDays; i++) {
            if (this.focusDays[i]) {
                this.dayNumberPaint.setColor(this.todayIndex == i ? this.todayColor : this.dayNumberColor);
            } else {
                this.dayNumberPaint.setColor(this.otherMonthDayColor);
            }
            float centerX = getDayCenterX(i);
            float centerY = getDayCenterY(i);
            if (this.lunarSupported) {
                if (this.holidayManager != null) {
                    // The shared paint's alpha is saved and restored around the marker draw.
                    int alpha = this.paint.getAlpha();
                    Paint paint = this.paint;
                    int markerAlpha;
                    if (this.focusDays[i]) {
                        markerAlpha = 255;
                    } else {
                        markerAlpha = 80;
                    }
                    paint.setAlpha(markerAlpha);
                    // 1 marks a holiday, 2 a working day
                    int holidayMark = this.holidayManager.getHolidayMark(this.years[i], this.firstJulianDay + i);
                    // Markers sit in the top-right corner, flush with the cell's right edge and 1
                    // px below its top.
                    if (holidayMark == 1) {
                        canvas.drawBitmap(this.holidayMarker, (this.dayRights[i] - ((float) this.holidayMarkerWidth)), 1.0f + getDayTop(i), this.paint);
                    } else if (holidayMark == 2) {
                        canvas.drawBitmap(this.workdayMarker, (this.dayRights[i] - ((float) this.workdayMarkerWidth)), 1.0f + getDayTop(i), this.paint);
                    }
                    this.paint.setAlpha(alpha);
                }
                if (!TextUtils.isEmpty(this.festivals[i])) {
                    if (this.focusDays[i]) {
                        this.lunarPaint.setColor(this.todayIndex == i ? this.todayColor : this.festivalColor);
                    } else {
                        this.lunarPaint.setColor(this.otherMonthDayColor);
                    }

                    // Several festival names on one day are separated by ';'. Two or three names
                    // rotate with a cross-fade, and a single name is drawn still.
                    String[] split = this.festivals[i].split(";");
                    // The baseline sits lunarTextSize plus lunarTextOffset below the day number's
                    // baseline at the cell center.
                    float y = (lunarTextSize + centerY) + ((float) lunarTextOffset);

                    if (split.length > 1) {
                        // Called on every draw of such a cell; it starts an animator only when
                        // none is running.
                        startLunarAnimation();
                        if (split.length == 2) {
                            String first = "";
                            String second = "";
                            switch (this.twoTextIndex) {
                                case 0:
                                    first = split[0];
                                    second = split[1];
                                    break;
                                case 1:
                                    first = split[1];
                                    second = split[0];
                                    break;
                                default:
                                    break;
                            }
                            // second is the name being shown and first is the one coming in. At
                            // lunarAlpha 255, second is opaque on the baseline and first is
                            // transparent one text size lower. As lunarAlpha falls to 0, first
                            // fades in while rising to the baseline, and second fades out while
                            // sinking one text size. At 128, both are about half alpha and half
                            // offset.
                            int nextAlpha = 255 - this.lunarAlpha;
                            float offset = (((float) this.lunarAlpha) / 255.0f) * lunarTextSize;
                            float nextOffset = (((float) nextAlpha) / 255.0f) * lunarTextSize;
                            this.lunarPaint.setAlpha(nextAlpha);
                            canvas.drawText(first, centerX, offset + y, this.lunarPaint);
                            this.lunarPaint.setAlpha(this.lunarAlpha);
                            canvas.drawText(second, centerX, nextOffset + y, this.lunarPaint);
                            // Alpha goes back to 255 for the next cell.
                            this.lunarPaint.setAlpha(255);
                        } else if (split.length == 3) {
                            String first;
                            String second;
                            int nextAlpha = 255 - this.lunarAlpha;

                            // The pairs follow the rotation so the name that faded in becomes the
                            // shown one after the next repeat. 0 shows split[0] and brings in
                            // split[1]; 1 shows split[1] and brings in split[2]; 2 shows split[2]
                            // and brings in split[0].
                            switch (this.threeTextIndex) {
                                case 0:
                                    first = split[1];
                                    second = split[0];
                                    break;
                                case 1:
                                    first = split[2];
                                    second = split[1];
                                    break;
                                case 2:
                                    first = split[0];
                                    second = split[2];
                                    break;
                                default:
                                    first = "CCC";
                                    second = "DDD";
                                    break;
                            }
                            float offset = (((float) this.lunarAlpha) / 255.0f) * lunarTextSize;
                            float nextOffset = (((float) nextAlpha) / 255.0f) * lunarTextSize;
                            this.lunarPaint.setAlpha(nextAlpha);
                            canvas.drawText(first, centerX, offset + y, this.lunarPaint);
                            this.lunarPaint.setAlpha(this.lunarAlpha);
                            canvas.drawText(second, centerX, nextOffset + y, this.lunarPaint);
                            this.lunarPaint.setAlpha(255);
                        }
                    } else {
                        canvas.drawText(split[0], centerX, y, this.lunarPaint);
                    }
                } else if (this.lunarDayShown && !TextUtils.isEmpty(this.lunarDays[i])) {
                    if (this.focusDays[i]) {
                        this.lunarPaint.setColor(this.todayIndex == i ? this.todayColor : this.lunarColor);
                    } else {
                        this.lunarPaint.setColor(this.otherMonthDayColor);
                    }
                    float y = (lunarTextSize + centerY) + ((float) lunarTextOffset);
                    canvas.drawText(this.lunarDays[i], centerX, y, this.lunarPaint);
                }
            }
            // Drawn last, so the day number sits above any marker at the cell center.
            canvas.drawText(this.dayNumbers[i], centerX, centerY, this.dayNumberPaint);
        }
    }

    /**
     * Builds an endlessly repeating 4000 ms animation of lunarAlpha. It holds at 255 for the first
     * 80% (3200 ms), then falls to 0 over the last 800 ms. Repeat count -1 is
     * ValueAnimator.INFINITE and mode 1 is RESTART, so alpha jumps back to 255 each cycle. The
     * repeat listener advances both indices at that moment, moving the name that just faded in
     * into the shown slot. The indices belong to the view, so all multi-name cells in a row rotate
     * together.
     */
    private void startLunarAnimation() {
        if (this.lunarAnimator == null || !this.lunarAnimator.isRunning()) {
            Keyframe start = Keyframe.ofInt(0.0f, 255);
            Keyframe hold = Keyframe.ofInt(0.8f, 255);
            Keyframe end = Keyframe.ofInt(1.0f, 0);
            PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofKeyframe("lunarAlpha", new Keyframe[]{start, hold, end});
            this.lunarAnimator = ObjectAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{alphaHolder});
            this.lunarAnimator.setDuration(4000);
            this.lunarAnimator.setRepeatCount(-1);
            this.lunarAnimator.setRepeatMode(1);
            this.lunarAnimator.setStartDelay(0);
            this.lunarAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    WeekView.this.twoTextIndex++;
                    if (WeekView.this.twoTextIndex >= 2) {
                        WeekView.this.twoTextIndex = 0;
                    }
                    WeekView.this.threeTextIndex++;
                    if (WeekView.this.threeTextIndex >= 3) {
                        WeekView.this.threeTextIndex = 0;
                    }
                }
            });
            this.lunarAnimator.start();
        }
    }

    /**
     * Reached by the animator through the property name "lunarAlpha"; the invalidate redraws each
     * frame of the fade.
     */
    public void setLunarAlpha(int lunarAlpha) {
        this.lunarAlpha = lunarAlpha;
        invalidate();
    }

    private ObjectAnimator lunarAnimator = null;

    /**
     * Draws lineCount segments of four floats each from the buffer computeLayout filled. Before
     * layout lineCount is 0, so nothing is drawn.
     */
    protected void drawGridLines(Canvas canvas) {
        this.paint.setColor(this.gridLineColor);
        this.paint.setStyle(Style.FILL);
        this.paint.setStrokeWidth((float) gridLineWidth);
        canvas.drawLines(this.lines, 0, this.lineCount * 4, this.paint);
    }


    /**
     * Walks eventDays with its own counter as the cell index. For positive values the shared paint
     * takes the theme color and an alpha of 255 or 80. A dot is drawn only when the value is 6,
     * centered eventMarkerOffset right of and below the cell's top-left corner.
     */
    protected void drawEventMarkers(Canvas canvas) {
        if (this.eventDays != null) {
            int day = -1;
            for (int eventDay : this.eventDays) {
                day++;
                if (eventDay > 0) {
                    float x = (this.dayLefts[day] + ((float) eventMarkerOffset));
                    float y = (this.dayTops[day] + ((float) eventMarkerOffset));
                    int alpha = this.paint.getAlpha();
                    Paint paint = this.paint;
                    int markerAlpha = this.focusDays[day] ? 255 : 80;
                    paint.setAlpha(markerAlpha);
                    this.paint.setColor(this.selectedColor);
                    if (eventDay == 6) {
                        canvas.drawCircle(x, y, eventMarkerRadius, this.paint);
                    }
                    this.paint.setAlpha(alpha);
                }
            }
        }
    }

    /**
     * Layout is recomputed first so that setSelectedDay, re-run with the same Julian day, reads
     * the new edges. If the cell is unchanged, it snaps the frame instead of animating.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        computeLayout(w, h);
        setSelectedDay(this.selectedJulianDay);
    }

    protected float getDayCenterX(int day) {
        return (this.dayLefts[day] + this.dayRights[day]) / 2.0f;
    }

    protected float getDayCenterY(int day) {
        return (this.dayTops[day] + this.dayBottoms[day]) / 2.0f;
    }

    protected float getDayTop(int day) {
        return this.dayTops[day];
    }

    protected float getDayWidth() {
        // A float seventh of the width left after the week-number column; used for the selection
        // frame's width.
        return this.showWeekNum ? ((float) (getWidth() - weekNumberWidth)) / 7.0f : ((float) getWidth()) / 7.0f;
    }

    protected float getDayHeight() {
        return (float) getHeight();
    }

    /**
     * Integer division keeps edges on whole pixels, and the right edge of cell d equals the left
     * edge of cell d+1, so cells tile without gaps. Example: width 720 without week numbers puts
     * cell 1 at 720/7 = 102 and cell 2 at 1440/7 = 205.
     */
    protected float getDayLeft(int width, int day) {
        int xOffset = 0;
        if (this.showWeekNum) {
            xOffset = weekNumberWidth;
            width -= xOffset;
        }
        return ((float) ((day * width) / 7)) + ((float) xOffset);
    }

    protected float getDayRight(int width, int day) {
        int xOffset = 0;
        if (this.showWeekNum) {
            xOffset = weekNumberWidth;
            width -= xOffset;
        }
        return ((float) (((day + 1) * width) / 7)) + ((float) xOffset);
    }

    /**
     * Every cell spans the full view height; only the x edges differ between cells.
     */
    public void computeLayout(int width, int height) {
        for (int day = 0; day < this.numDays; day++) {
            this.dayLefts[day] = getDayLeft(width, day);
            this.dayRights[day] = getDayRight(width, day);
            this.dayTops[day] = 0.0f;
            this.dayBottoms[day] = (float) height;
        }

        // Grid lines: top, bottom, left edge, week number divider, day dividers and right edge
        int index = 0;
        // lineCount is rebuilt from zero, so toggling week numbers switches it between 10 and 11
        // segments.
        this.lineCount = 0;
        this.lineCount++;
        this.lines[index++] = 0.0f;
        this.lines[index++] = 0.0f;
        this.lines[index++] = (float) width;
        this.lines[index++] = 0.0f;
        this.lineCount++;
        this.lines[index++] = 0.0f;
        this.lines[index++] = (float) height;
        this.lines[index++] = (float) width;
        this.lines[index++] = (float) height;
        this.lineCount++;
        this.lines[index++] = 0.0f;
        this.lines[index++] = 0.0f;
        this.lines[index++] = 0.0f;
        this.lines[index++] = (float) height;
        if (this.showWeekNum) {
            this.lineCount++;
            this.lines[index++] = (float) weekNumberWidth;
            this.lines[index++] = 0.0f;
            this.lines[index++] = (float) weekNumberWidth;
            this.lines[index++] = (float) height;
        }
        // Dividers sit on the right edges of cells 0 to 5. The right edge of cell 6 is the view
        // edge, written next.
        for (int day = 0; day < 6; day++) {
            this.lineCount++;
            this.lines[index++] = this.dayRights[day];
            this.lines[index++] = 0.0f;
            this.lines[index++] = this.dayRights[day];
            this.lines[index++] = (float) height;
        }
        this.lineCount++;
        this.lines[index++] = (float) width;
        this.lines[index++] = 0.0f;
        this.lines[index++] = (float) width;
        // The final write does not increment index; with week numbers it fills the last of the 44
        // floats.
        this.lines[index] = (float) height;
        this.layoutComputed = true;
    }

    /**
     * Only events the detector reports as a single tap-up are handled here; everything else goes
     * to View. A tap on a different cell selects it, then notifies the listener with fromLongPress
     * false. A tap on the selected cell or outside the cells changes nothing.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        if (this.gestureDetector.onTouchEvent(event)) {
            int dayIndex = getDayIndexFromLocation(event.getX(), event.getY());
            if (dayIndex == -1) {
                Log.w("WeekView", "invalid day index");
            } else if (dayIndex != this.selectedDayIndex) {
                setSelectedDay(this.firstJulianDay + dayIndex);
                if (this.onDayClickListener != null) {
                    this.onDayClickListener.onDayClick(false, this.firstJulianDay + dayIndex);
                }
            }
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Cancelling the repeating lunar animator stops its per-frame invalidate calls once the view
     * leaves the window.
     */
    protected void onDetachedFromWindow() {
        if (this.lunarAnimator != null) {
            this.lunarAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returning true from onSingleTapUp is what makes gestureDetector.onTouchEvent report a tap to
     * onTouchEvent.
     */
    private class TapGestureListener extends SimpleOnGestureListener {
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * julianDay is the tapped cell's Julian day. WeekView itself passes false for fromLongPress.
     */
    public interface OnDayClickListener {
        void onDayClick(boolean fromLongPress, int julianDay);
    }
}
