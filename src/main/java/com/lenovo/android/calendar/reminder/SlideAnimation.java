/*
 * Slides a view inside a LinearLayout in or out by animating one of its margins between 0 and
 * minus the view's size. The constructor picks the side and direction from the current margin and
 * makes the view visible. applyTransformation moves the margin on each frame; at time 1 it sets
 * the end value once and hides the view if it was visible at the start.
 */
package com.lenovo.android.calendar.reminder;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class SlideAnimation extends Animation {
	private View target;
	private int startMargin;
	private int endMargin;
	/**
	 * 0 is the bottom margin, 1 left, 2 right and 3 top; any other value leaves every margin
	 * untouched.
	 */
	private int mode;
	private LinearLayout.LayoutParams layoutParams;
	private boolean wasVisible = false;
	private boolean finished = false;

	public SlideAnimation(View view, int duration, int mode) {
		this.mode = mode;
		setDuration(duration);
		target = view;
		// The view's layout params must be LinearLayout.LayoutParams, otherwise this cast throws.
		layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

		wasVisible = view.getVisibility() == View.VISIBLE;
		if (this.mode == 0) {
			startMargin = layoutParams.bottomMargin;
			// A margin of 0 counts as shown, so the slide goes out to minus the size; any other
			// margin slides back to 0. The size is read here, so a view not yet measured (height
			// 0) gets an end margin of 0.
			endMargin = startMargin == 0 ? 0 - view.getHeight() : 0;
		} else if (this.mode == 1) {
			startMargin = layoutParams.leftMargin;
			endMargin = startMargin == 0 ? 0 - view.getWidth() : 0;
		} else if (this.mode == 2) {
			startMargin = layoutParams.rightMargin;
			endMargin = startMargin == 0 ? 0 - view.getWidth() : 0;
		} else if (this.mode == 3) {
			startMargin = layoutParams.topMargin;
			endMargin = startMargin == 0 ? 0 - view.getHeight() : 0;
		}
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// Steps linearly between the two margins: with height 200 and a start margin of 0, time
		// 0.5 gives -100.
		if (interpolatedTime < 1.0f) {
			if (this.mode == 0) {
				layoutParams.bottomMargin = startMargin
						+ (int) ((endMargin - startMargin) * interpolatedTime);
			} else if (this.mode == 1) {
				layoutParams.leftMargin = startMargin
						+ (int) ((endMargin - startMargin) * interpolatedTime);
			} else if (this.mode == 2) {
				layoutParams.rightMargin = startMargin
						+ (int) ((endMargin - startMargin) * interpolatedTime);
			} else if (this.mode == 3) {
				layoutParams.topMargin = startMargin
						+ (int) ((endMargin - startMargin) * interpolatedTime);
			}
			target.requestLayout();
		} else if (!finished) {
			if (this.mode == 0) {
				layoutParams.bottomMargin = endMargin;
			} else if (this.mode == 1) {
				layoutParams.leftMargin = endMargin;
			} else if (this.mode == 2) {
				layoutParams.rightMargin = endMargin;
			} else if (this.mode == 3) {
				layoutParams.topMargin = endMargin;
			}
			target.requestLayout();
			// A view that was visible at the start is hidden at the end; one that started hidden
			// stays visible, since the constructor made it visible.
			if (wasVisible) {
				target.setVisibility(View.GONE);
			}
			finished = true;
		}
	}
}
