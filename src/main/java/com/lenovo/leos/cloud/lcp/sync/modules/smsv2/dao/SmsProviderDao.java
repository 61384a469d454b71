package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.util.DbUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRecordHandler;

import java.util.ArrayList;
import java.util.List;

public class SmsProviderDao implements SmsDao {

    /**
     * Column order here is the order cursorToSms reads by index, 0 to 10, so adding, removing or
     * moving a column must be matched there.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "thread_id",
            "address",
            "date",
            "read",
            "status",
            "type",
            "subject",
            "body",
            "service_center",
            "locked"
    };

    /**
     * Null means not yet probed; otherwise it holds the result of hasColumn("deleted"). It is
     * static, so one probe serves every instance for the life of the process, and a failed probe
     * stays cached as false.
     */
    private static Boolean deletedColumnExists = null;

    public final static String BASE_WHERE;

    static {
        // Builds " thread_id is not null and address is not null and ( sms.type != 3 ) ", so every
        // filtered query drops rows with no thread or address and rows of type 3.
        StringBuilder whereTemp = new StringBuilder();
        whereTemp.append(" thread_id is not null and address is not null and ");
        whereTemp.append(" ( sms.type != ");
        whereTemp.append(3);
        whereTemp.append(" ) ");
        BASE_WHERE = whereTemp.toString();

    }

    private ContentResolver resolver;

    /**
     * Requires ContextUtil.getContext() to be non-null; the assert checks this only when
     * assertions are enabled, otherwise a null context fails on the next line with a
     * NullPointerException.
     */
    public SmsProviderDao() {
        Context context = ContextUtil.getContext();
        assert context != null;
        resolver = context.getContentResolver();
    }

    /**
     * Counts by running the full PROJECTION query and reading the cursor's row count; -1 stands
     * for both a null cursor and a logged exception, so callers cannot tell those apart from the
     * value.
     */
    @Override
    public int countSms(String where, String[] param) {
        String queryWhere = withBaseWhere(where);

        Cursor contactCursor = null;
        try {
            contactCursor = resolver.query(SMS_URI, PROJECTION, queryWhere, param, null);
            if (contactCursor == null) return -1;
            return contactCursor.getCount();
        } catch (Exception e) {
            LogUtil2.logError(e);
        } finally {
            DbUtil.closeCursors(contactCursor);
        }

        return -1;
    }

    /**
     * Joins the caller's clause to BASE_WHERE with "and", e.g. "read=0" becomes BASE_WHERE + " and
     * read=0"; a null or empty clause yields BASE_WHERE alone.
     */
    private String withBaseWhere(String where) {
        String queryWhere = BASE_WHERE;
        if (!TextUtils.isEmpty(where)) {
            queryWhere = BASE_WHERE + " and " + where;
        }
        return queryWhere;
    }

    @Override
    public boolean traverseSms(SmsRecordHandler visitor, String where, String[] param, String orderBy, int limit, int offset) {

        // LIMIT and OFFSET ride on the sort-order argument because the provider query has no
        // separate paging parameters; e.g. orderBy "date desc", limit 50, offset 100 gives "date
        // desc LIMIT 50 OFFSET 100".
        String newOrderBy = (orderBy + " LIMIT " + limit + " OFFSET " + offset);
        //limit=-1,查全部

        String traverseWhere = withBaseWhere(where);

        Cursor dataCursor = null;
        try {

            dataCursor = resolver.query(SMS_URI, PROJECTION, traverseWhere, param, newOrderBy);
            if (dataCursor == null) return false;

            // total is the row count of this page only, not of the whole table; an empty page
            // returns false, just as a stopped traversal does.
            int total = dataCursor.getCount();
            if (total == 0) return false;


            int cur = 0;
            while (dataCursor.moveToNext()) {
                SmsMessage sms = cursorToSms(dataCursor);

                // The visitor gets the 0-based index within the page, the page size and the page
                // offset; returning false stops the walk and makes the method return false, and
                // true comes back only after every row was handled.
                boolean goon = visitor.handle(sms, cur++, total, offset);
                if (!goon) return false;
            }

            return true;
        } catch (Exception e) {
            LogUtil2.logError(e);
        } finally {
            DbUtil.closeCursors(dataCursor);
        }

        return false;
    }

    /**
     * Reads by column position, so it must only be used on cursors queried with PROJECTION.
     */
    private SmsMessage cursorToSms(Cursor smsCursor) {
        SmsMessage sms = new SmsMessage();
        sms.setId(smsCursor.getInt(0));
        sms.setThreadId(smsCursor.getInt(1));
        sms.setAddress(smsCursor.getString(2));
        sms.setDate(smsCursor.getLong(3));
        sms.setRead(smsCursor.getInt(4));
        sms.setStatus(smsCursor.getInt(5));
        sms.setType(smsCursor.getInt(6));
        sms.setSubject(smsCursor.getString(7));
        sms.setBody(smsCursor.getString(8));
        sms.setServiceCenter(smsCursor.getString(9));
        sms.setLocked(smsCursor.getInt(10));
        return sms;
    }

    /**
     * Query if the sms table has a column.
     */
    private boolean hasColumn(String columnName) {
        // Selects all columns with LIMIT 0, so no rows are read but the cursor still carries the
        // table's column names; a null cursor or any exception gives false.
        Cursor dataCursor = null;
        try {
            // The raw query goes in through the projection; "--" comments out the rest of the generated SQL
            String sql = "* from sms LIMIT 0 --";

            dataCursor = resolver.query(SMS_URI, new String[]{sql}, null, null, null);

            if (dataCursor == null) {
                return false;
            }

            int idx = dataCursor.getColumnIndex(columnName);
            if (idx != -1) {
                return true;
            }

        } catch (Exception e) {
            LogUtil2.logError(e);
        } finally {
            DbUtil.closeCursors(dataCursor);
        }
        return false;
    }

    public List<SmsConversation> queryConversations(Long startTime, Long endTime, int limit, int offset) {
        List<SmsConversation> allSms = new ArrayList<SmsConversation>();

        // "1=1" keeps the later " and ..." appends valid when there is no deleted column to filter
        // on.
        String deleteWhere = "1=1";
        if (deletedColumnExists == null) {
            deletedColumnExists = hasColumn("deleted");
        }
        if (deletedColumnExists != null && deletedColumnExists) {
            deleteWhere = "deleted == 0";
        }

        StringBuffer queryWhere = new StringBuffer();
        queryWhere.append(deleteWhere);
        // The date range applies only when both bounds are given, and both ends are exclusive;
        // with only one bound, no date filter is added.
        if (startTime != null && endTime != null) {
            queryWhere.append(" and a.date < ");
            queryWhere.append(endTime);
            queryWhere.append(" and a.date > ");
            queryWhere.append(startTime);
        }
        // The whole query lives in the projection, giving one row per thread (grouped by
        // threads._id) with its message count, the address, body and date from the sms side, and
        // the thread's recipient ids and date, newest first and paged by limit and offset; the
        // reads below index these columns 0 to 6.
        String where = "count(1) AS smsCount,a.address, a.body, b._id, b.recipient_ids, a.date as sms_date, b.date as thread_date "
                + "from sms AS a,threads AS b where a.thread_id=b._id and a.address is not null and (a.type !=3) and "
                + queryWhere.toString() + "  GROUP BY b._id ORDER BY  a.date desc LIMIT " + limit
                + " OFFSET " + offset + " --";

        Cursor cursor = null;
        SmsConversation s = null;
        try {
            cursor = resolver.query(SMS_URI, new String[]{where}, null, null,
                    null);
            while (cursor.moveToNext()) {
                s = new SmsConversation();
                s.setCount(cursor.getInt(0));
                s.setAddress(cursor.getString(1));
                s.setContent(cursor.getString(2));
                s.setThreadId(cursor.getInt(3));
                s.setAddressIds(cursor.getString(4));
                s.setLastDate(cursor.getLong(5));
                s.setDate(cursor.getLong(6));
                allSms.add(s);
            }
        } catch (Exception e) {
            LogUtil2.logError(e);
        } finally {
            DbUtil.closeCursors(cursor);
        }

        return allSms;
    }

    @Override
    public int deleteSmsByIds(List<Integer> delSmsList) {
        // Joins ids with ", ", e.g. [4, 7, 9] gives "_id in (4, 7, 9)", so all of them are deleted
        // in one call; the return is the provider's count of deleted rows.
        StringBuffer idSb = new StringBuffer();
        int count = delSmsList.size();
        for (int i = 0; i < count; i++) {
            Integer smsId = delSmsList.get(i);
            if (i > 0) idSb.append(", ");
            idSb.append(smsId);
        }
        int deleteCount = resolver.delete(SMS_URI, "_id in (" + idSb + ")", null);
        return deleteCount;
    }

    @Override
    public void addInsertOp(List<ContentProviderOperation> ops, SmsMessage sms) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SMS_URI);
        builder.withValue("address", sms.getAddress());
        builder.withValue("date", sms.getDate());
        builder.withValue("type", sms.getType());
        builder.withValue("subject", sms.getSubject());
        builder.withValue("body", sms.getBody());
        builder.withValue("service_center", sms.getServiceCenter());
        builder.withValue("locked", sms.getLocked());
        builder.withValue("read", sms.getRead());
        // seen takes the same value as read, so an inserted message is marked seen exactly when it
        // is marked read.
        builder.withValue("seen", sms.getRead());

        // thread_id is written only for positive ids; otherwise the column is left out of the
        // insert.
        if (sms.getThreadId() > 0) {
            // 已有会话id时直接指定
            builder.withValue("thread_id", sms.getThreadId());
        }

        ops.add(builder.build());
    }

    @Override
    public void addUpdateOp(List<ContentProviderOperation> ops, SmsMessage sms) {
        // Matches existing rows by type, body and date together and changes only locked, e.g. type
        // 1, body "hi", date 1000 updates every row with those three values.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SMS_URI);
        StringBuffer updateWhere = new StringBuffer();
        updateWhere.append("type");
        updateWhere.append(" = ? ");
        updateWhere.append(" and ");
        updateWhere.append("body");
        updateWhere.append(" = ? ");
        updateWhere.append(" and ");
        updateWhere.append("date");
        updateWhere.append(" = ? ");

        builder.withSelection(updateWhere.toString(), new String[]{sms.getType() + "", sms.getBody(), sms.getDate() + ""});
        builder.withValue("locked", sms.getLocked());
        ops.add(builder.build());
    }

    /**
     * 根据电话获取会话id
     */
    @Override
    public int getThreadIdByPhone(String phoneNumber) {
        // Substring match: "12345" becomes "%12345%", so any address containing those characters
        // matches.
        String queryWhere = "address like ?";

        Cursor contactCursor = null;
        try {
            contactCursor = resolver.query(SMS_URI, PROJECTION, queryWhere, new String[]{"%" + phoneNumber + "%"}, null);
            if (contactCursor == null) return 0;
            int count = contactCursor.getCount();
            if (count == 0) return 0;
            // Returns the thread id of the first matching row in the provider's default order; no
            // row, a null cursor or an exception all give 0.
            while (contactCursor.moveToNext()) {
                SmsMessage sms = cursorToSms(contactCursor);
                return sms.getThreadId();
            }
            return count;
        } catch (Exception e) {
            LogUtil2.logError(e);
        } finally {
            DbUtil.closeCursors(contactCursor);
        }
        return 0;
    }

    @Override
    public List<SmsMessage> getSmsByThread(int threadId) {
        Cursor cursor = null;
        List<SmsMessage> smsList = new ArrayList<>();
        // Unlike the other queries, this one does not catch exceptions, so a failing query reaches
        // the caller; the cursor is still closed in finally, and a null cursor gives an empty
        // list.
        try {
            String where = withBaseWhere("thread_id=?");
            cursor = resolver.query(SMS_URI, PROJECTION, where, new String[]{String.valueOf(threadId)}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SmsMessage sms = cursorToSms(cursor);
                    smsList.add(sms);
                }
            }
        } finally {
            DbUtil.closeCursors(cursor);
        }
        return smsList;
    }

    @Override
    public List<SmsConversation> getConversations(int limit, int offset) {
        // Lists conversations with no date filter.
        return queryConversations(null, null, limit, offset);
    }
}
