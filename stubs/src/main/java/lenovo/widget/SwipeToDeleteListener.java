package lenovo.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for the maker's ROM swipe-to-delete helper: a touch listener for a ListView that
 * moves a row with a horizontal drag and, when the row is dragged past a third of its width,
 * reports it to the callback and puts it back.
 */
public class SwipeToDeleteListener implements View.OnTouchListener {

    public interface SwipeDeleteCallback {
        /** listViewPosition counts the list's header rows, position does not. */
        void onSwipeDelete(ListView listView, View view, int listViewPosition, int position);
    }

    private final ListView listView;
    private final SwipeDeleteCallback callback;
    private final int slop;
    private View row;
    private int rowPosition;
    private float downX;
    private float downY;
    private boolean swiping;

    public SwipeToDeleteListener(ListView listView, SwipeDeleteCallback callback) {
        this.listView = listView;
        this.callback = callback;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /** Puts a row that is being dragged back and forgets the gesture. */
    public void reset() {
        if (row != null) {
            row.setTranslationX(0);
        }
        row = null;
        swiping = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            rowPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
            row = rowPosition == ListView.INVALID_POSITION ? null
                    : listView.getChildAt(rowPosition - listView.getFirstVisiblePosition());
            downX = event.getX();
            downY = event.getY();
            swiping = false;
            return false;
        case MotionEvent.ACTION_MOVE:
            if (row == null) {
                return false;
            }
            float dx = event.getX() - downX;
            if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                swiping = true;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                listView.onTouchEvent(cancel);
                cancel.recycle();
            }
            if (swiping) {
                row.setTranslationX(dx);
                return true;
            }
            return false;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (row == null || !swiping) {
                row = null;
                return false;
            }
            View swiped = row;
            row = null;
            swiping = false;
            swiped.setTranslationX(0);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(event.getX() - downX) > swiped.getWidth() / 3f) {
                callback.onSwipeDelete(listView, swiped, rowPosition, rowPosition - listView.getHeaderViewsCount());
            }
            return true;
        default:
            return false;
        }
    }
}
