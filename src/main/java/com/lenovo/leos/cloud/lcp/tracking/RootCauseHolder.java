/*
 * Keeps the last Throwable per thread and reports the message or toString of the deepest cause in
 * its chain. Each thread sees only what it set itself.
 */
package com.lenovo.leos.cloud.lcp.tracking;

public class RootCauseHolder {
    private static final ThreadLocal<Throwable> lastThrowable = new ThreadLocal<Throwable>();

    public static void setThrowable(Throwable t) {
        lastThrowable.set(t);
    }

    public static Throwable getThrowable() {
        return lastThrowable.get();
    }

    public static String getRootMessage() {
        return getThrowable() == null ? null : findRootMessage(getThrowable());
    }

    /**
     * Follows getCause until it is null. For A caused by B caused by C this yields C's message,
     * which may itself be null.
     */
    private static String findRootMessage(Throwable t) {
        Throwable tn = t.getCause();
        return tn == null ? t.getMessage() : findRootMessage(tn);
    }


    public static String getRootDescription() {
        return getThrowable() == null ? "null exception" : findRootDescription(getThrowable());
    }

    private static String findRootDescription(Throwable t) {
        Throwable tn = t.getCause();
        return tn == null ? t.toString() : findRootDescription(tn);
    }
}
