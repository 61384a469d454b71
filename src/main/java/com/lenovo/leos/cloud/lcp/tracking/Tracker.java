package com.lenovo.leos.cloud.lcp.tracking;

/**
 * Both methods take the same leading fields. With trackWithError, the message is dropped when the
 * result code is 0 and cut to 200 characters otherwise.
 */
public interface Tracker {
    /**
     * Track a result
     * 
     * @param eventName
     *            event name
     * @param resultCode
     *            result code
     * @param cost
     *            time cost
     * @param number
     *            number of items
     */
    void track(String eventName, int resultCode, int cost, int number);

    /**
     * Track a result with error details
     * 
     * @param eventName
     *            event name
     * @param resultCode
     *            result code
     * @param cost
     *            time cost
     * @param number
     *            number of items
     * @param fileSize
     *            size of the uploaded or downloaded file
     * @param description
     *            info (Exception) that describes error
     */
    void trackWithError(String eventName, int resultCode, int cost,
                        int number, String fileSize, String description);
}
