package com.lenovo.lenovoabout.update;

/**
 * Asks the update server whether a newer version of a package exists.
 */
public interface UpdateChecker {
    /** A check that the screen starts by itself: it tells the user nothing. */
    void prepareAutoCheck();

    /** A check the user asked for: it forgets the update found before. */
    void prepareManualCheck();

    /** When true, the result is shown to the user. */
    void setUserInitiated(boolean userInitiated);

    /** Runs the check, on a worker thread when async, keeping a newer version found when save. */
    void check(boolean async, boolean save);
}
