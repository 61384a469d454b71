package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's SET clause of an update (served by no registry); all values are
 * bound as parameters.
 */
public final class Set {
    private final Class<? extends Model> type;
    private final String set;
    private String where;
    private final List<Object> args = new ArrayList<Object>();
    private final List<Object> whereArgs = new ArrayList<Object>();

    Set(Class<? extends Model> type, String set, Object[] setArgs) {
        this.type = type;
        this.set = set;
        if (setArgs != null) {
            args.addAll(Arrays.asList(setArgs));
        }
    }

    public Set where(String clause, Object... clauseArgs) {
        where = clause;
        if (clauseArgs != null) {
            whereArgs.addAll(Arrays.asList(clauseArgs));
        }
        return this;
    }

    public void execute() {
        StringBuilder sql = new StringBuilder("UPDATE \"").append(ActiveAndroid.table(type).getTableName())
                .append("\" SET ").append(set);
        List<Object> all = new ArrayList<Object>(args);
        if (where != null) {
            sql.append(" WHERE ").append(where);
            all.addAll(whereArgs);
        }
        ActiveAndroid.getDatabase().execSQL(sql.toString(), From.strings(all));
    }
}
