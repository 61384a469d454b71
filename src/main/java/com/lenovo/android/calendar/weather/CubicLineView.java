/*
 * Draws a forecast for up to five days as two filled smooth curves, one through the daily highs
 * and one through the daily lows, with a marker on each day's point. setWeatherChartInfo copies
 * the list and marks the layout stale; the next onDraw then computes the temperature range, the
 * point coordinates and the edge anchors in that order, because the points depend on the range.
 * Both methods lock the same object, so a list replaced from another thread is never read
 * half-copied. With no data, onDraw fills in five placeholder days with highs of 20 and lows of
 * 10.
 */
package com.lenovo.android.calendar.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.android.calendar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CubicLineView extends View {
	/**
	 * Static, so every instance shares them, and each constructor decodes them again.
	 */
	private static Bitmap hotIcon;
	private static Bitmap coldIcon;
	private static Bitmap hotNowIcon;
	private static Bitmap coldNowIcon;

	private Paint paint;
	private List<DayForecast> weatherInfos = new ArrayList<DayForecast>();
	private double maxTemp = -100f;
	private double minTemp = 100f;

	/**
	 * x,y pairs for days indexed 1 to 5: index n uses slots 2n-2 and 2n-1, so indexes must stay
	 * within 1..5 to fit.
	 */
	private float[] maxPoints = new float[10];
	private float[] minPoints = new float[10];

	/**
	 * Edge anchors as {x, y}, filled by computeControlPoints.
	 */
	private float[] maxLeftCtrl = new float[2];
	private float[] maxRightCtrl = new float[2];
	private float[] minLeftCtrl = new float[2];
	private float[] minRightCtrl = new float[2];
	private Context context;
	private boolean needsLayout = true;
	/**
	 * Guards weatherInfos and needsLayout between setWeatherChartInfo and onDraw.
	 */
	private final Object lock = new Object();

	public CubicLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initResources();
	}

	public CubicLineView(Context context, List<DayForecast> list) {
		super(context);
		this.context = context;
		initResources();
		setWeatherChartInfo(list);
	}

	public CubicLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initResources() {
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		hotIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_point_hot);
		coldIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_point_cold);
		hotNowIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_point_now_hot);
		coldNowIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_point_now_cold);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public final void setWeatherChartInfo(List<DayForecast> list) {
		synchronized (lock) {
			weatherInfos.clear();
			weatherInfos.addAll(list);
			// Coordinates are recomputed at the next draw only; a size change without new data
			// keeps the previous coordinates.
			needsLayout = true;
		} // syncronized
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (lock) {
			// without data, draw five placeholder days
			if (weatherInfos == null || weatherInfos.size() == 0) {
				// The placeholders go into weatherInfos itself, so they stay until
				// setWeatherChartInfo replaces them.
				if (weatherInfos == null) {
					weatherInfos = new ArrayList<DayForecast>();
				}
				DayForecast item = new DayForecast();
				item.setIndex(1);
				item.setTempMax(getContext(), 20);
				item.setTempMin(getContext(), 10);
				weatherInfos.add(item);
				item = new DayForecast();
				item.setIndex(2);
				item.setTempMax(getContext(), 20);
				item.setTempMin(getContext(), 10);
				weatherInfos.add(item);
				item = new DayForecast();
				item.setIndex(3);
				item.setTempMax(getContext(), 20);
				item.setTempMin(getContext(), 10);
				weatherInfos.add(item);
				item = new DayForecast();
				item.setIndex(4);
				item.setTempMax(getContext(), 20);
				item.setTempMin(getContext(), 10);
				weatherInfos.add(item);
				item = new DayForecast();
				item.setIndex(5);
				item.setTempMax(getContext(), 20);
				item.setTempMin(getContext(), 10);
				weatherInfos.add(item);
			}
			int width = getWidth();
			int height = getHeight();

			int realHight = height;
			if (needsLayout) {
				needsLayout = false;
				computeTemperatureRange();
				// Width and height are read at the first draw after each data change.
				computePoints(width, height);
				computeControlPoints(width, height);
			}

			int totalDouble = weatherInfos.size() * 2;
			// Keyed by day index so the drawing loops can tell which of days 1..5 are present.
			Map<Integer, DayForecast> map = new HashMap<Integer, DayForecast>();
			for (int i = 0; i < totalDouble; i = i + 2) {
				DayForecast tempInfo = weatherInfos.get(i / 2);
				map.put(tempInfo.getIndex(), tempInfo);
			}

			Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			alphaPaint.setColor(getResources().getColor(
					R.color.area_cubicline_max));
			Path myPath1 = new Path();
			alphaPaint.setStrokeWidth(2f);
			alphaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Each area starts at the bottom-left corner; a quad whose control point equals its
			// start is a straight line up to the left anchor.
			myPath1.moveTo(0f, realHight);
			myPath1.quadTo(0f, realHight, maxLeftCtrl[0], maxLeftCtrl[1]);

			Paint alphaPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			alphaPaint1.setColor(getResources().getColor(
					R.color.area_cubicline_min));
			Path myPath2 = new Path();
			alphaPaint1.setStrokeWidth(2f);
			alphaPaint1.setStyle(Paint.Style.FILL);
			myPath2.moveTo(0f, realHight);
			myPath2.quadTo(0f, realHight, minLeftCtrl[0], minLeftCtrl[1]);

			// counts the missing days before the current one
			int tempi = 0;
			for (int i = 0; i < 5; i++) {
				if (!map.containsKey(i + 1)) {
					tempi++;
					continue;
				}
				// When more slots have passed than days were missing, a present day came before,
				// so the segment runs from slot i-1; otherwise it runs from the left anchor to
				// slot 0. Both controls sit at the horizontal midpoint, at the start and end
				// heights. With all five days present, i=0 takes the anchor branch and i=1 joins
				// slot 0 to slot 1.
				if (i >= (tempi + 1)) {
					myPath1.cubicTo(
							(maxPoints[i * 2 - 2] + maxPoints[i * 2]) / 2f,
							maxPoints[i * 2 - 1],
							(maxPoints[i * 2 - 2] + maxPoints[i * 2]) / 2f,
							maxPoints[i * 2 + 1], maxPoints[i * 2],
							maxPoints[i * 2 + 1]);
				} else {
					myPath1.cubicTo(
							(maxLeftCtrl[0] + maxPoints[0]) / 2f, maxLeftCtrl[1],
							(maxLeftCtrl[0] + maxPoints[0]) / 2f, maxPoints[1],
							maxPoints[0], maxPoints[1]);
				}
				// At the slot equal to the list size minus one, the curve runs to the right anchor
				// and down to the bottom-right corner, closing the filled area.
				if (i == weatherInfos.size() - 1) {
					myPath1.cubicTo((maxRightCtrl[0] + maxPoints[i * 2]) / 2f,
							maxPoints[i * 2 + 1],
							(maxRightCtrl[0] + maxPoints[i * 2]) / 2f,
							maxRightCtrl[1], maxRightCtrl[0], maxRightCtrl[1]);
					myPath1.quadTo(maxRightCtrl[0], maxRightCtrl[1], width,
							realHight);
				} // last index max

				if (i >= (tempi + 1)) {
					myPath2.cubicTo(
							(minPoints[i * 2 - 2] + minPoints[i * 2]) / 2f,
							minPoints[i * 2 - 1],
							(minPoints[i * 2 - 2] + minPoints[i * 2]) / 2f,
							minPoints[i * 2 + 1], minPoints[i * 2],
							minPoints[i * 2 + 1]);
				} else {
					myPath2.cubicTo(
							(minLeftCtrl[0] + minPoints[0]) / 2f,
							minLeftCtrl[1],
							(minLeftCtrl[0] + minPoints[0]) / 2f,
							minPoints[1], minPoints[0], minPoints[1]);
				}
				if (i == weatherInfos.size() - 1) {
					myPath2.cubicTo((minRightCtrl[0] + minPoints[i * 2]) / 2f,
							minPoints[i * 2 + 1],
							(minRightCtrl[0] + minPoints[i * 2]) / 2f,
							minRightCtrl[1], minRightCtrl[0], minRightCtrl[1]);
					myPath2.quadTo(minRightCtrl[0], minRightCtrl[1], width,
							realHight);
				} // last index min
			}
			// The high area is drawn first, so the low area paints over its lower part.
			canvas.drawPath(myPath1, alphaPaint);
			canvas.drawPath(myPath2, alphaPaint1);
			// Slot 0 gets the "now" markers; each marker is centred on its point by subtracting
			// half its width and height.
			canvas.drawBitmap(hotNowIcon,
					maxPoints[0] - (float) (hotNowIcon.getWidth() / 2.0),
					maxPoints[1] - (float) (hotNowIcon.getHeight() / 2.0),
					paint);
			canvas.drawBitmap(coldNowIcon,
					minPoints[0] - (float) (coldNowIcon.getWidth() / 2.0),
					minPoints[1] - (float) (coldNowIcon.getHeight() / 2.0),
					paint);
			// Slots 1..4 get the plain markers, skipping absent days.
			for (int i = 1; i < 5; i++) {
				if (!map.containsKey(i + 1)) {
					continue;
				}
				canvas.drawBitmap(hotIcon,
						maxPoints[i * 2] - (float) (hotIcon.getWidth() / 2.0),
						maxPoints[i * 2 + 1] - (float) (hotIcon.getHeight() / 2.0),
						paint);
				canvas.drawBitmap(coldIcon, minPoints[i * 2] - (float) (coldIcon
						.getWidth() / 2.0), minPoints[i * 2 + 1] - (float) (coldIcon
						.getHeight() / 2.0), paint);
			}
		}
	}

	/**
	 * Maps each day's temperatures to view coordinates.
	 */
	private void computePoints(int width, int realHight) {
		for (int i = 0; i < weatherInfos.size(); i++) {
			DayForecast tempInfo = weatherInfos.get(i);
			double maxTempValues = tempInfo.getTempMax();
			double minTempValues = tempInfo.getTempMin();
			int tempIndex = tempInfo.getIndex();
			// Pads the range by 20%; the divisor adds 2.2 gaps. With a range of 10..30 and height
			// h: gap 4, divisor 28.8, so a high of 30 lands at 4/28.8·h ≈ 0.14h and a low of 10 at
			// 24/28.8·h ≈ 0.83h.
			double tempGap = (maxTemp - minTemp) * 0.2;
			double realMax = (maxTemp - maxTempValues + tempGap)
					/ (maxTemp - minTemp + tempGap * 2.2) * 1.0 * realHight;
			double realMin = (maxTemp - minTempValues + tempGap)
					/ (maxTemp - minTemp + tempGap * 2.2) * 1.0 * realHight;
			// Index n is centred at (2n-1)/10 of the width: 10%, 30%, 50%, 70% and 90% for days 1
			// to 5.
			double actureX = ((double) (tempIndex * 2 - 1)) / (10.0) * width;
			maxPoints[tempIndex * 2 - 2] = (float) (actureX);
			maxPoints[tempIndex * 2 - 1] = (float) (realMax);
			minPoints[tempIndex * 2 - 2] = (float) (actureX);
			minPoints[tempIndex * 2 - 1] = (float) (realMin);
		}
	}

	/**
	 * The anchors ignore temperatures: the left and right edges at one third of the height for the
	 * high curve and two thirds for the low curve.
	 */
	private void computeControlPoints(int width, int realHight) {
		maxLeftCtrl[0] = 0f;
		maxLeftCtrl[1] = realHight * (1.0f / 3f);
		maxRightCtrl[0] = width;
		maxRightCtrl[1] = realHight * (1.0f / 3f);
		minLeftCtrl[0] = 0f;
		minLeftCtrl[1] = realHight * (2.0f / 3f);
		minRightCtrl[0] = width;
		minRightCtrl[1] = realHight * (2.0f / 3f);
	}

	private void computeTemperatureRange() {
		// Starts from -100 and 100 so the first real reading replaces them; the result is the
		// highest high and the lowest low over all days.
		maxTemp = -100f;
		minTemp = 100f;
		for (int i = 0; i < weatherInfos.size(); i++) {
			DayForecast tempInfo = weatherInfos.get(i);
			double tempV = tempInfo.getTempMax();
			if (maxTemp < tempV) {
				maxTemp = tempV;
			}
			tempV = tempInfo.getTempMin();
			if (minTemp > tempV) {
				minTemp = tempV;
			}
		}
	}
}
