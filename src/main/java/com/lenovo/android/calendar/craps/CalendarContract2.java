/*
 * Defines the content URIs for birthday, event and sync data, each built twice with the same path:
 * once under APP_AUTHORITY and once under SYNC_AUTHORITY. Event kinds are sub-paths of /event,
 * such as /event/note, so one URI names both the reminder table and one kind within it.
 * LeCalendarSyncProvider matches the SYNC_AUTHORITY forms and appends row ids to them.
 */
package com.lenovo.android.calendar.craps;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CalendarContract2 {

    /**
     * The two authorities differ only in their middle segment, and each URI class below pairs an
     * APP_ constant with a SYNC_ constant for every path.
     */
    public static final String APP_AUTHORITY = "com.lenovo.android.app.calendar";
    public static final String SYNC_AUTHORITY = "com.lenovo.android.sync.calendar";

    /**
     * Gives implementing classes the _ID and _COUNT column names from BaseColumns; SyncUris gets
     * the same names by implementing BaseColumns directly.
     */
    public interface UriConstants extends BaseColumns {
    }

    /** =========   birthday uris.      ========= */
    public static final class BirthdayUris implements UriConstants {
        /**
         * Parsed once when the class loads. Row URIs are formed by appending an id, so
         * ContentUris.withAppendedId(SYNC_BIRTHDAY, 7) ends in /birthday/7.
         */
        public static final Uri APP_BIRTHDAY = Uri.parse("content://" + APP_AUTHORITY + "/birthday");
        public static final Uri SYNC_BIRTHDAY = Uri.parse("content://" + SYNC_AUTHORITY + "/birthday");
    }
    /** =========   event uris.      ========= */
    public static final class EventUris  implements UriConstants {
        public static final Uri APP_EVENT = Uri.parse("content://" + APP_AUTHORITY + "/event");
        public static final Uri APP_EVENT_REMINDER = Uri.parse("content://" + APP_AUTHORITY + "/event/reminder");
        public static final Uri APP_EVENT_NOTE = Uri.parse("content://" + APP_AUTHORITY + "/event/note");
        public static final Uri APP_EVENT_CARD = Uri.parse("content://" + APP_AUTHORITY + "/event/card");
        public static final Uri APP_EVENT_FLIGHT = Uri.parse("content://" + APP_AUTHORITY + "/event/flight");
        public static final Uri APP_EVENT_REMEMBER = Uri.parse("content://" + APP_AUTHORITY + "/event/remember");
        public static final Uri APP_EVENT_COUNTDOWN = Uri.parse("content://" + APP_AUTHORITY + "/event/countdown");
        public static final Uri APP_EVENT_PASTTIME = Uri.parse("content://" + APP_AUTHORITY + "/event/pasttime");

        public static final Uri SYNC_EVENT = Uri.parse("content://" + SYNC_AUTHORITY + "/event");
        public static final Uri SYNC_EVENT_REMINDER = Uri.parse("content://" + SYNC_AUTHORITY + "/event/reminder");
        public static final Uri SYNC_EVENT_NOTE = Uri.parse("content://" + SYNC_AUTHORITY + "/event/note");
        public static final Uri SYNC_EVENT_CARD = Uri.parse("content://" + SYNC_AUTHORITY + "/event/card");
        public static final Uri SYNC_EVENT_FLIGHT = Uri.parse("content://" + SYNC_AUTHORITY + "/event/flight");
        public static final Uri SYNC_EVENT_REMEMBER = Uri.parse("content://" + SYNC_AUTHORITY + "/event/remember");
        public static final Uri SYNC_EVENT_COUNTDOWN = Uri.parse("content://" + SYNC_AUTHORITY + "/event/countdown");
        public static final Uri SYNC_EVENT_PASTTIME = Uri.parse("content://" + SYNC_AUTHORITY + "/event/pasttime");
    }
    /** ======== Sync uris. */
    public static final class SyncUris implements BaseColumns {
        public static final Uri APP_SYNC = Uri.parse("content://" + APP_AUTHORITY + "/sync");
        public static final Uri SYNC_SYNC = Uri.parse("content://" + SYNC_AUTHORITY + "/sync");

    }

}
