/*
 * Holds one call-log entry as public mutable fields. It adds a dedup key built from number, date
 * and type, and a comparator that orders entries by number. Response parsing fills a subset of
 * these fields from server JSON, and upload requests serialize them back, so the class is the
 * shared shape of both sync payloads.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.model;

import android.provider.CallLog.Calls;

import java.io.Serializable;
import java.util.Comparator;

public class CallLog {

    public int localId;
    public long clientId;
    public int isRead;
    public int isNew;
    public int type;
    /**
     * Starts as the platform's allowed presentation value; parsing server JSON overwrites it with
     * 0 when the key is absent.
     */
    public int presentation = Calls.PRESENTATION_ALLOWED;

    public long duration;
    /**
     * Boxed, so it can be null; buildDedupKey unboxes it and throws NullPointerException when it
     * is null.
     */
    public Long date;

    public String contentType;
    public String cachedName;
    public String cachedNumberLabel;
    public int cachedNumberType;
    public String number;
    public String defaultSortOrder;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("_id:").append(localId);
        builder.append("client_id:").append(clientId).append(',');
        builder.append("type:").append(type).append(",");
        builder.append("number:").append(number).append(',');
        builder.append("date:").append(date).append(',');
        builder.append("is_read:").append(isRead).append(',');
        builder.append("cached_name:").append(cachedName).append(',');
        builder.append("duration:").append(duration).append(',');
        builder.append("is_new:").append(isNew).append(',');
        builder.append("default_sort_rder:").append(defaultSortOrder).append(',');
        builder.append("content_type:").append(contentType).append(',');
        builder.append("cached_number_type:").append(cachedNumberType).append(',');
        builder.append("cached_number_label").append(cachedNumberLabel);
        return builder.toString();
    }

    /**
     * Note : caller should ensure called after this.number, this.date, this.type is assigned properly
     */
    public String buildDedupKey() {
        // Spaces are stripped from the number and all other characters stay. A null number
        // contributes nothing.
        StringBuilder builder = new StringBuilder();
        if (number != null) {
            int numberLength = number.length();
            for (int i = 0; i < numberLength; i++) {
                char c = number.charAt(i);
                if (c != ' ') {
                    builder.append(c);
                }
            }
        }
        // Date is cut to whole seconds before type is appended: number "12 34", date 5678999 and
        // type 2 give "12" + "5678" + "2" = "1256782".
        builder.append(date / 1000).append(type);
        return builder.toString();
    }


    /**
     * Orders entries by number. A null entry sorts after any non-null one, and a null number
     * compares like an empty string.
     */
    public static class CallLogComparator implements Serializable, Comparator<CallLog> {
        @Override
        public int compare(CallLog lhs, CallLog rhs) {
            return compareByNumber(lhs, rhs);
        }

        public int compareByNumber(CallLog lhs, CallLog rhs) {
            // CallLog does not override equals, so this shortcut only matches the same object or
            // two nulls.
            if ((lhs == null && rhs == null) || (lhs != null && rhs != null && lhs.equals(rhs))) {
                return 0;
            }
            if (rhs == null) return -1;
            if (lhs == null) return 1;

            String leftString = lhs.number == null ? "" : lhs.number;
            String rightString = rhs.number == null ? "" : rhs.number;
            // Plain lexicographic String comparison, so "10" sorts before "9", and spaced and
            // unspaced forms of one number differ.
            return leftString.compareTo(rightString);
        }
    }
}
