package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's FROM clause (served by no registry): the table, a where clause
 * with its arguments bound as parameters, grouping, order, offset and limit.
 */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private final List<Object> args = new ArrayList<Object>();
    private String orderBy;
    private String groupBy;
    private String having;
    private Integer offset;
    private Integer limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... whereArgs) {
        where = clause;
        if (whereArgs != null) {
            args.addAll(Arrays.asList(whereArgs));
        }
        return this;
    }

    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    public From groupBy(String group) {
        groupBy = group;
        return this;
    }

    public From having(String clause) {
        having = clause;
        return this;
    }

    public From offset(int offset) {
        this.offset = offset;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    static String[] strings(List<Object> args) {
        String[] s = new String[args.size()];
        for (int i = 0; i < s.length; i++) {
            Object a = args.get(i);
            s[i] = a instanceof Boolean ? ((Boolean) a ? "1" : "0") : String.valueOf(a);
        }
        return s;
    }

    /** Runs the query; for a delete, deletes the rows and gives an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String table = "\"" + ActiveAndroid.table(type).getTableName() + "\"";
        if (delete) {
            ActiveAndroid.getDatabase().delete(table, where, strings(args));
            return new ArrayList<T>();
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (having != null) {
            sql.append(" HAVING ").append(having);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null || offset != null) {
            sql.append(" LIMIT ").append(limit != null ? limit : -1);
        }
        if (offset != null) {
            sql.append(" OFFSET ").append(offset);
        }
        return (List<T>) Model.query(type, sql.toString(), strings(args));
    }

    public <T extends Model> T executeSingle() {
        Integer old = limit;
        limit = 1;
        List<T> list = execute();
        limit = old;
        return list.isEmpty() ? null : list.get(0);
    }
}
