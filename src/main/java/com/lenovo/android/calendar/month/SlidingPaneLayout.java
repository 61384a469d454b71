package com.lenovo.android.calendar.month;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two children: the first fills the layout, the second is a panel dragged up and down over it.
 * Opened (slide offset 1) puts the panel's top at the collapsed offset, so the month grid shows;
 * closed (0) puts it at the expanded offset, so only the week row is above the panel.
 */
public class SlidingPaneLayout extends ViewGroup {
	private int expandedOffset;
	private int collapsedOffset;
	private float slideOffset = 1f;
	private boolean dragViewTouchEvents;
	private PanelSlideListener listener;
	private final int touchSlop;
	private float downY;
	private float downOffset;
	private boolean dragging;

	public SlidingPaneLayout(Context context) {
		this(context, null);
	}

	public SlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPanelExpandedOffset(int offset) {
		expandedOffset = offset;
		requestLayout();
	}

	public void setPanelCollapsedOffset(int offset) {
		collapsedOffset = offset;
		requestLayout();
	}

	public void setEnableDragViewTouchEvents(boolean enabled) {
		dragViewTouchEvents = enabled;
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		this.listener = listener;
	}

	private int panelTop() {
		return expandedOffset + Math.round((collapsedOffset - expandedOffset) * slideOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			int childHeight = i == 0 ? height : Math.max(0, height - expandedOffset);
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int top = i == 0 ? 0 : panelTop();
			child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	private boolean inPanel(float y) {
		return getChildCount() > 1 && y >= panelTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downOffset = slideOffset;
			dragging = false;
			// Without touch events for the panel's views, any touch on the panel drags it.
			return !dragViewTouchEvents && inPanel(downY);
		case MotionEvent.ACTION_MOVE:
			dragging = collapsedOffset != expandedOffset && inPanel(downY)
					&& Math.abs(ev.getY() - downY) > touchSlop;
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int range = collapsedOffset - expandedOffset;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return inPanel(ev.getY());
		case MotionEvent.ACTION_MOVE:
			if (range != 0) {
				setSlideOffset(Math.max(0f, Math.min(1f, downOffset + (ev.getY() - downY) / range)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			setSlideOffset(slideOffset >= 0.5f ? 1f : 0f);
			if (listener != null) {
				if (slideOffset == 1f) {
					listener.onPanelOpened(getChildAt(1));
				} else {
					listener.onPanelClosed(getChildAt(1));
				}
			}
			return true;
		default:
			return true;
		}
	}

	private void setSlideOffset(float offset) {
		slideOffset = offset;
		requestLayout();
		if (listener != null && getChildCount() > 1) {
			listener.onPanelSlide(getChildAt(1), offset);
		}
	}

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelOpened(View panel);

		void onPanelClosed(View panel);

		void onPanelAnchored(View panel);
	}
}
