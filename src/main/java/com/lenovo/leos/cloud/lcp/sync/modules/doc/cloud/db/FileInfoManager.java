/*
 * Reads the file_info table, returns the recorded paths whose files still exist on disk, and
 * deletes the rows whose files are gone. One instance is shared process-wide and keeps the Context
 * from its first creation. It opens the helper lazily and holds the read database in a field so it
 * can be closed after the scan. Deletion then runs on its own freshly opened writable database.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.util.DbUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FileInfoManager {
    /**
     * Built on the first getInstance call; later calls return it and ignore their Context
     * argument.
     */
    private static FileInfoManager instance = null;
    private FileDbHelper dbHelper = null;
    /**
     * Set by queryFileInfo and cleared by closeDatabase, so it is only non-null while a scan is
     * running.
     */
    private SQLiteDatabase database;
    /**
     * Column order here fixes the cursor indexes used in getExistingPaths: 0 is _id, 1 is path, 2
     * is type.
     */
    private static String[] PROJECTION = new String[] { "_id",
                                                        "path",
                                                        "type" };
    private Context context = null;

    public static FileInfoManager getInstance(Context context) {
        synchronized (FileInfoManager.class) {
            if (instance == null) {
                instance = new FileInfoManager(context);
            }
        }        
        return instance;
    }

    private FileInfoManager(Context context) {
        this.context= context;
    }

    /**
     * Created on first use so no database work happens until a query or delete is made.
     */
    private FileDbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new FileDbHelper(context);
        }
        return dbHelper;
    }

    private void closeDatabase() {
        DbUtil.closeDatabases(database);
        database = null;
    }

    /**
     * 
     * @param sortOrder 给数据库排序用
     */
    public synchronized Set<String> getExistingPaths(String sortOrder) {
        // A Set, so a path recorded in several rows is returned only once.
        Set<String> resultDataList = new HashSet<String>();
        List<FileInfo> deleteDataList = new ArrayList<FileInfo>();
        Cursor cursor = null;
        try {
            cursor = queryFiles(sortOrder);
            // With no cursor the method returns the empty set before anything is collected for
            // deletion.
            if (cursor == null) return resultDataList;           
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String path = cursor.getString(1);
                String type = cursor.getString(2);
                FileInfo dbInfo = new FileInfo();
                dbInfo.setId(id);
                dbInfo.setPath(path);
                dbInfo.setType(type);
                // The existence check decides each row's fate: kept paths go to the result,
                // missing ones are queued for deletion.
                if (new File(path).exists()) {
                    resultDataList.add(path);
                } else {
                    deleteDataList.add(dbInfo);
                }
            }
        } catch (Exception e) {
            LogUtil2.logError(e);
        } catch (Error e) {
            LogUtil2.logError(e);
        } finally {
            DbUtil.closeCursors(cursor);
            // The scan's database is closed before deleteEntries opens its own writable one, so
            // the two never overlap.
            closeDatabase();
        }
        //删除已经不存在的文件数据库记录
        deleteEntries(deleteDataList);
        return resultDataList;
    }

    /**
     * 删除文件不存在的数据库记录
     * @param dataList 要删除的记录
     */
    private void deleteEntries(List<FileInfo> dataList) {
        // Nothing to delete means no database is opened.
        if (dataList == null || dataList.isEmpty()) return;
        String idSelection = buildIdSelection(dataList);
        SQLiteDatabase db = null;
        try {
            db = getDbHelper().getWritableDatabase();
            // Ids are plain numbers joined by commas, so the clause is built inline rather than
            // with selection arguments.
            String selection = "_id in (" + idSelection + ")";           
            db.delete("file_info", selection, null);
        } catch (Exception e) {
            LogUtil2.logError(e);
        } catch (Error e) {
            LogUtil2.logError(e);
        } finally {
            DbUtil.closeDatabases(db);
        }

    }

    /**
     * Joins the ids with commas, taking items from the end of the list and removing each one, so
     * the list is left empty. Example: ids 5, 3, 9 in that order give "9,3,5".
     */
    private String buildIdSelection(List<FileInfo> dataList) {
        StringBuilder idSelection = new StringBuilder();
        int dataListSize = dataList.size();
        for (int i = 0; i < dataListSize; i++) {
            FileInfo dbInfo = dataList.remove(dataListSize - i - 1);
            long id = dbInfo.getId();
            if (i != 0) {
                idSelection.append(",");

            }
            idSelection.append(id);

        }
        return idSelection.toString();
    }

    private Cursor queryFiles(String sortOrder) {
        return queryFileInfo(sortOrder, PROJECTION, null, null);
    }

    private Cursor queryFileInfo(String sortOrder, String[] projection,
            String selection, String[] selectionArgs) {
        database = getDbHelper().getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("file_info");
        // Newest rows first unless the caller gives a non-empty sort order; null and "" both keep
        // this default.
        String orderBy = "_id DESC";

        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }
        return qb.query(database, projection, selection, selectionArgs, null,
                null, orderBy);
    }

}
