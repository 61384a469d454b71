package com.lenovo.component.slidemenu;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drawer layout LeMenuLayout builds on: the support library's DrawerLayout, with
 * disableDrawer() locking its drawers closed and enableDrawer() unlocking them.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void disableDrawer() {
        setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
    }

    public void enableDrawer() {
        setDrawerLockMode(LOCK_MODE_UNLOCKED);
    }
}
