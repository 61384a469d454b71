package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the ActiveAndroid stand-in: a model class's table name and its annotated columns, and
 * the moves between field values and rows.
 */
public final class TableInfo {
    final String name;
    final List<Field> fields = new ArrayList<Field>();

    TableInfo(Class<?> type) {
        name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
    }

    public String getTableName() {
        return name;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        } else if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
            return "REAL";
        } else if (t == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }

    String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            Column c = f.getAnnotation(Column.class);
            sb.append(", \"").append(c.name()).append("\" ").append(sqlType(f.getType()));
            if (c.unique()) {
                sb.append(" UNIQUE ON CONFLICT REPLACE");
            }
        }
        return sb.append(')').toString();
    }

    ContentValues toValues(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : fields) {
            String column = f.getAnnotation(Column.class).name();
            Object v = f.get(model);
            if (v == null) {
                values.putNull(column);
            } else if (v instanceof Model) {
                values.put(column, ((Model) v).getId());
            } else if (v instanceof Boolean) {
                values.put(column, (Boolean) v ? 1 : 0);
            } else if (v instanceof byte[]) {
                values.put(column, (byte[]) v);
            } else if (v instanceof Double || v instanceof Float) {
                values.put(column, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                values.put(column, ((Number) v).longValue());
            } else {
                values.put(column, v.toString());
            }
        }
        return values;
    }

    void load(Model model, Cursor cursor) throws Exception {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        for (Field f : fields) {
            int i = cursor.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
            Class<?> t = f.getType();
            if (cursor.isNull(i)) {
                if (!t.isPrimitive()) {
                    f.set(model, null);
                }
            } else if (t == String.class) {
                f.set(model, cursor.getString(i));
            } else if (t == long.class || t == Long.class) {
                f.set(model, cursor.getLong(i));
            } else if (t == int.class || t == Integer.class) {
                f.set(model, cursor.getInt(i));
            } else if (t == short.class || t == Short.class) {
                f.set(model, cursor.getShort(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(model, cursor.getInt(i) != 0);
            } else if (t == double.class || t == Double.class) {
                f.set(model, cursor.getDouble(i));
            } else if (t == float.class || t == Float.class) {
                f.set(model, cursor.getFloat(i));
            } else if (t == byte[].class) {
                f.set(model, cursor.getBlob(i));
            } else if (Model.class.isAssignableFrom(t)) {
                f.set(model, Model.load(t.asSubclass(Model.class), cursor.getLong(i)));
            }
        }
    }
}
