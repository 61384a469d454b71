/*
 * Wraps ActiveAndroid queries for the one model class given at construction, so callers pass only
 * SQL fragments and arguments. Write methods are synchronized on the DAO instance; reads are not.
 * saveAll runs inside one database transaction, and findFirst can return a clone instead of the
 * queried instance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Set;
import com.activeandroid.query.Update;

import java.util.List;

public class ModelDao<T extends ActiveModel<T>> {
    /**
     * Stored as Model so the query builders accept it; query results are cast back to T unchecked.
     */
    private Class<? extends Model> modelClass;

    public ModelDao(Class<? extends ActiveModel<T>> modelClass) {
        this.modelClass = modelClass;
    }

    public synchronized long save(ActiveModel<T> model) {
        return model.save();
    }

    public synchronized long saveAll(List<? extends ActiveModel<T>> models) {
        // Returns -1 both for a null or empty list and for a failed save, and 0 on success rather
        // than a row id.
        long retVal = -1;
        if (models == null || models.size() == 0) {
            return retVal;
        }

        ActiveAndroid.beginTransaction();
        try {
            for (Model model : models) {
                if (model.save() == -1) {
                    // Leaving here skips setTransactionSuccessful, so endTransaction rolls back
                    // the saves already made in this batch.
                    return retVal;
                }
            }
            ActiveAndroid.setTransactionSuccessful();
            retVal = 0L;
        } finally {
            ActiveAndroid.endTransaction();
        }

        return retVal;
    }

    public synchronized void update(String setClause,
                                    Object[] setArgs,
                                    String whereClause,
                                    Object[] whereArgs) {
        Set updateBuilder = new Update(modelClass).set(setClause, setArgs);
        // With a null where clause the update applies to every row of the table.
        if (whereClause != null) {
            updateBuilder.where(whereClause, whereArgs);
        }
        updateBuilder.execute();
    }

    public synchronized void delete(String whereClause, Object[] whereArgs) {
        new Delete()
                .from(modelClass)
                .where(whereClause, whereArgs)
                .execute();
    }

    public synchronized void deleteAll() {
        new Delete().from(modelClass).execute();
    }

    public List<T> query(String whereClause, Object[] whereArgs) {
        return new Select()
                .from(modelClass)
                .where(whereClause, whereArgs)
                .execute();
    }

    public List<T> queryPage(int offset, int limit) {
        // No ordering is set, so the rows in a page follow the database's row order.
        return new Select()
                .from(modelClass)
                .offset(offset)
                .limit(limit)
                .execute();
    }

    /**
     * @param enableCache : when false, a clone of the found instance is returned
     */
    public T findFirst(String whereClause, Object[] whereArgs, boolean enableCache) {
        T t = new Select().from(modelClass)
                .where(whereClause, whereArgs)
                .executeSingle();

        // Relies on ActiveModel subclasses returning a new instance, so changes to the result do
        // not reach the object the query produced.
        if (t != null && !enableCache) {
            t = t.clone();
        }
        return t;
    }
}
