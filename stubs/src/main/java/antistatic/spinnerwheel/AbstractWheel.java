package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the android-spinnerwheel library's wheel (not served by any registry): shows its
 * adapter's items in a column with the current one in the middle between two lines, scrolls
 * with a drag, flings and settles on an item, and tells its listeners each time the current
 * item changes (also when it is set).
 */
public abstract class AbstractWheel extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int SETTLE_MILLIS = 200;

    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem;
    /** How far the items are moved down from their place, in pixels. */
    private float offset;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private float lastY;
    private int lastScrollY;
    private final List<View> itemViews = new ArrayList<View>();
    private final Paint linePaint = new Paint();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        linePaint.setColor(0xff33b5e5);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        itemViews.clear();
        requestLayout();
        invalidate();
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        stopScrolling();
        int count = getItemsCount();
        if (count > 0) {
            index = Math.max(0, Math.min(count - 1, index));
        }
        moveTo(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    /** Ends a drag or fling where it is, on the current item. */
    public void stopScrolling() {
        scroller.forceFinished(true);
        offset = 0;
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void moveTo(int index) {
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private View itemView(int index, int slot) {
        while (itemViews.size() <= slot) {
            itemViews.add(null);
        }
        View view = viewAdapter.getItem(index, itemViews.get(slot), null);
        itemViews.set(slot, view);
        return view;
    }

    private int getItemHeight() {
        if (getItemsCount() == 0) {
            return 1;
        }
        View view = itemView(currentItem < getItemsCount() ? currentItem : 0, 0);
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return Math.max(view.getMeasuredHeight(), 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : VISIBLE_ITEMS * getItemHeight();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        int top = (getHeight() - itemHeight) / 2;
        int around = top / itemHeight + 2;
        int slot = 0;
        for (int i = currentItem - around; i <= currentItem + around; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            View view = itemView(i, slot++);
            view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, getWidth(), itemHeight);
            canvas.save();
            canvas.translate(0, top + (i - currentItem) * itemHeight + offset);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }

    /** Moves the items down by dy pixels (up when negative), changing the current item on the way. */
    private void scrollItems(float dy) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        offset += dy;
        int target = Math.max(0, Math.min(count - 1, currentItem - Math.round(offset / itemHeight)));
        offset -= (currentItem - target) * itemHeight;
        offset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, offset));
        moveTo(target);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            scroller.forceFinished(true);
            lastY = event.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            scrollItems(event.getY() - lastY);
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            velocityTracker.computeCurrentVelocity(1000);
            int velocity = (int) velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
            lastScrollY = 0;
            if (Math.abs(velocity) > 50 * getResources().getDisplayMetrics().density) {
                scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
            } else {
                scroller.startScroll(0, 0, 0, Math.round(-offset), SETTLE_MILLIS);
            }
            invalidate();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        boolean running = scroller.computeScrollOffset();
        scrollItems(scroller.getCurrY() - lastScrollY);
        lastScrollY = scroller.getCurrY();
        if (running && !scroller.isFinished()) {
            postInvalidateOnAnimation();
        } else if (Math.round(offset) != 0) {
            // a fling ends between two items: settle on the nearer one
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, Math.round(-offset), SETTLE_MILLIS);
            postInvalidateOnAnimation();
        } else {
            offset = 0;
        }
    }
}
