package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.query.Select;

/**
 * Stand-in for ActiveAndroid's model base class (served by no registry): a row of the table its
 * subclass names, saved and deleted by its Id.
 */
public abstract class Model {
    Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts or updates the row; gives its Id, or -1 when it fails. */
    public long save() {
        try {
            TableInfo table = ActiveAndroid.table(getClass());
            if (id == null) {
                id = ActiveAndroid.getDatabase().insert("\"" + table.name + "\"", null, table.toValues(this));
            } else {
                ActiveAndroid.getDatabase().update("\"" + table.name + "\"", table.toValues(this), "Id=?",
                        new String[] { String.valueOf(id) });
            }
            return id;
        } catch (IllegalAccessException e) {
            return -1;
        }
    }

    public void delete() {
        TableInfo table = ActiveAndroid.table(getClass());
        ActiveAndroid.getDatabase().delete("\"" + table.name + "\"", "Id=?", new String[] { String.valueOf(id) });
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id=?", id).executeSingle();
    }

    static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            T model = c.newInstance();
            ActiveAndroid.table(type).load(model, cursor);
            return model;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the rows of a query on the type's table. Part of the stand-in. */
    public static <T extends Model> java.util.List<T> query(Class<T> type, String sql, String[] args) {
        java.util.List<T> result = new java.util.ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                result.add(fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
