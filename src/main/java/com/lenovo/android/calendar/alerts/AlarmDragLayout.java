/*
 * A full-screen alert layout whose single RelativeLayout child can be flung or dragged upward off
 * the screen to dismiss, or released to bounce back into place. After inflation the child drops in
 * with a bouncing intro, and touches are ignored while that intro runs. A ViewDragHelper tracks
 * the drag and records the child's top as a fraction of its height. On release, the helper settles
 * the child off-screen, or an ObjectAnimator bounces it back. computeScroll drives that settle and
 * passes shouldFinish to the DragListener whenever the helper reports nothing left to settle.
 */
package com.lenovo.android.calendar.alerts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lenovo.android.calendar.R;

public class AlarmDragLayout extends FrameLayout {

    private final ViewDragHelper dragHelper;

    private RelativeLayout contentView;

    /**
     * Child top divided by child height; a top of -600 on a 1000 px child gives -0.6, past the
     * -0.5 dismiss threshold.
     */
    private float dragOffset;

    private ObjectAnimator settleAnimator;

    private AnimatorSet introAnimator;

    private boolean shouldFinish;

    private DragListener dragListener;

    /**
     * 300 dp in pixels (900 px at density 3), used as the intro's starting offset above the
     * laid-out position.
     */
    private final float dragDistance;

    private Runnable introRunnable = new Runnable() {
        @Override
        public void run() {
            if (contentView != null) {
                introAnimator = new AnimatorSet();
                // Starts the child dragDistance above its place and bounces it down to zero
                // translation over 1.5 s.
                ObjectAnimator ma = ObjectAnimator.ofFloat(contentView, "translationY", new float[] {-dragDistance, 0});
                ma.setInterpolator(new BounceInterpolator());
                ma.setDuration(1500);
                introAnimator.play(ma);
                introAnimator.start();
            }
        }
    };

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public AlarmDragLayout(Context context) {
        this(context, null);
    }

    public AlarmDragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlarmDragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final float density = context.getResources().getDisplayMetrics().density;

        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());

        // Touches at the bottom edge reach onEdgeDragStarted, which captures the child.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_BOTTOM);
        dragHelper.setMinVelocity(400 * density);

        dragDistance = 300 * density;
    }

    @Override
    protected void onFinishInflate() {
        contentView = (RelativeLayout) findViewById(R.id.drag_layout);

        // enlarge it so that there will no blank space when sliding done
        contentView.setScaleX(1.05f);
        contentView.setScaleY(1.05f);


        // Posting defers the intro to a later turn of the message loop instead of running it
        // inside inflation.
        postDelayed(introRunnable, 0);
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        // Up or cancel ends the gesture, so the helper's tracking is reset and the event is not
        // intercepted.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch stops a running bounce-back so it does not keep moving the child during
            // the next drag.
            if (settleAnimator != null && settleAnimator.isRunning()) {
                settleAnimator.cancel();
            }
        }

        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // ignore touch action while it is doing intro animation
        if (introAnimator != null && introAnimator.isRunning()) {
            return false;
        }

        dragHelper.processTouchEvent(event);
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling advances the settle by one frame; true means the child is still moving,
        // so another frame is requested.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            if (dragListener != null) {
                dragListener.onDragFinished(shouldFinish);
            }
            Log.d("DragAnimLayout", "---0319---computeScroll done, mShouldFinish="+shouldFinish);
        }
    }

    public interface DragListener {
        public void onDragFinished(boolean needDismiss);
    }

    public class DragCallback extends ViewDragHelper.Callback {

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // slide just between out of screen and the position

            final int topBound = getPaddingTop() - contentView.getHeight();
            // With a 1920 px parent, a 1920 px child and no padding, tops are clamped to -1920..0,
            // so the child can only move upward.
            final int bottomBound = getHeight() - contentView.getHeight() - getPaddingBottom();
            top = Math.min(Math.max(top, topBound), bottomBound);
            return top;
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == contentView;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            dragOffset = (float) top / contentView.getHeight();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A nonzero vertical range lets the helper accept vertical drags.
            return contentView.getHeight();
        }

        @Override
        public void onViewReleased(View releasedChild, final float xvel, float yvel) {
            Log.d("DragAnimLayout", "onViewReleased: yvel = " + yvel + ", mDragOffset = " + dragOffset);
            final int top = getPaddingTop();
            Log.e("DragAnimLayout", "---0321--- getPaddingTop()="+getPaddingTop());

            // Negative yvel is an upward fling; with no velocity, the child must be more than half
            // above the top.
            if (yvel < 0 || (yvel == 0 && dragOffset < -0.5f)) {
                // auto slide out of screen
                shouldFinish = true;
                // Target top is paddingTop minus the height, fully out of view.
                dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top - contentView.getHeight());
                invalidate();

            } else {
                shouldFinish = false;

                // slide back
                float end = getHeight() - contentView.getBottom() - getPaddingBottom();

                settleAnimator = ObjectAnimator.ofFloat(contentView, "translationY", new float[] {0.0f, end});
                settleAnimator.setInterpolator(new BounceInterpolator());
                settleAnimator.setDuration(1000);

                settleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears the translation and re-lays out the child with its top at the top
                        // padding, so later drags measure from there.
                        contentView.setTranslationY(0);
                        contentView.layout(contentView.getLeft(), top, contentView.getRight(),
                                contentView.getHeight());
                    }
                });

                settleAnimator.start();
            }
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            super.onEdgeTouched(edgeFlags, pointerId);
            Log.e("DragAnimLayout", "onEdgeTouched: " + edgeFlags);
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            // Captures the child even when the edge touch did not start on it.
            dragHelper.captureChildView(contentView, pointerId);
        }
    }
}
