package com.lenovo.lenovoabout.ui.tab;

/**
 * Switches the About screen between its main page (0), the contacts (1) and the updates (2).
 */
public interface TabController {
    void init();

    void showIndex(int index);

    /** True when back was used to return to the main page. */
    boolean handleBack();
}
