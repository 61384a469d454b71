package com.lenovo.android.calendar.vcalendar;

/**
 * Progress of a vCalendar export, import or restore. The export screens implement the first five
 * calls, the import screen the counting ones; what a listener leaves out does nothing.
 */
public interface ProgressListener2 {

    void onProgress(int currentCnt, int totalCnt);

    void onComplete(int successCnt, int totalCnt, Object obj);

    void onFinished(int finishedCnt, int totalCnt);

    default void onStart(int totalCnt) {
    }

    default void onTypeFinished(int finishedCnt, int totalCnt, int type) {
    }

    default void setTotal(int total) {
    }

    default void onStep(int current, int total, int step) {
    }
}
