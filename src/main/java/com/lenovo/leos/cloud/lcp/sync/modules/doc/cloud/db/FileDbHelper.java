/*
 * Defines the SQLite database "file_info.db" holding one table, file_info, whose rows pair an
 * auto-incremented _id with a file path and type string. Version 1 has no migration path: any
 * version change drops the table and recreates it empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FileDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME       = "file_info.db";
    private static final int    DATABASE_VERSION    = 1;      
    
    FileDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order _id, path, type is the order FileInfoManager's projection reads by
        // index 0, 1 and 2.
        db.execSQL("CREATE TABLE file_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,path TEXT,type TEXT);");
   }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("FileDbHelper", "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        // Every stored row is lost here; onCreate then rebuilds the same empty schema.
        db.execSQL("DROP TABLE IF EXISTS file_info");
        onCreate(db);
    }

}
