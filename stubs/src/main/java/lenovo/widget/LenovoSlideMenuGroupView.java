package lenovo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's ROM list-row widget: a layout that holds one content view.
 */
public class LenovoSlideMenuGroupView extends FrameLayout {

    public LenovoSlideMenuGroupView(Context context) {
        super(context);
    }

    public LenovoSlideMenuGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentView(View view) {
        removeAllViews();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
