package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ActiveAndroid ORM (served by no registry): one SQLite database,
 * "active_android.db" in the app's data, whose tables are made from the models' annotations
 * when a model class is first used.
 */
public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> created = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), "active_android.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return helper.getWritableDatabase();
    }

    /**
     * The model's table, created when first asked for. The database is taken before the set's lock
     * and no class lock is held while waiting for it: a thread inside a transaction asks for its
     * tables, so one that waited for the database under a shared lock would deadlock with it.
     */
    public static TableInfo table(Class<?> type) {
        TableInfo info = new TableInfo(type);
        synchronized (created) {
            if (created.contains(type)) {
                return info;
            }
        }
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            synchronized (created) {
                if (created.add(type)) {
                    db.execSQL(info.createSql());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return info;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
