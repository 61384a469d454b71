/*
 * Gives every sync data type an integer id through getId, and three enums implement it.
 * SyncDataKind and SyncDataCategory carry the same nine ids, 1 to 9. SyncTaskType reuses 1 and 7
 * from them and adds 10 and 11, so ids are unique within each enum but repeat across them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common;

public interface SyncDataType {
    public int getId();

    public enum SyncDataKind implements SyncDataType {
        CONTACT(1),
        CALLLOG(2),
        SMS(3),
        MMS(4),
        APP(5),
        SETTING(6),
        CALENDAR(7),
        PHOTO(8),
        DOC(9);

        private final int id;

        @Override
        public int getId() {
            return id;
        }

        SyncDataKind(int id) {
            this.id = id;
        }
    }

    public enum SyncDataCategory implements SyncDataType {
        CONTACT(1),
        CALLLOG(2),
        SMS(3),
        MMS(4),
        APP(5),
        SETTING(6),
        CALENDAR(7),
        PHOTO(8),
        DOC(9);

        private final int id;

        @Override
        public int getId() {
            return id;
        }


        SyncDataCategory(int id) {
            this.id = id;
        }
    }

    public enum SyncTaskType implements SyncDataType {
        CONTACT(SyncDataCategory.CONTACT.getId()),
        /**
         * Takes its id from SyncDataKind, while CONTACT takes its id from SyncDataCategory; both
         * enums give the same numbers, 7 and 1.
         */
        CALENDAR(SyncDataKind.CALENDAR.getId()),
        BOOKMARK(10),
        WIFICONF(11);

        private final int id;

        @Override
        public int getId() {
            return id;
        }

        SyncTaskType(int n) {
            this.id = n;
        }
    }
}
