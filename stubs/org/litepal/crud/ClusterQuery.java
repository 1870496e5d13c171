/*
 * A small working replacement of LitePal 1.x's ClusterQuery (org.litepal.crud): the query chain that
 * DataSupport.where(...) and DataSupport.order(...) start, run against the model's table.
 */
package org.litepal.crud;

import android.database.Cursor;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

public class ClusterQuery {

    String[] conditions;
    String orderBy;
    String limit;

    ClusterQuery() {
    }

    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    /** The matching rows as models, in the given order (row order when none). */
    public synchronized <T> List<T> find(Class<T> modelClass) {
        List<T> models = new ArrayList<>();
        Cursor cursor = LitePal.getDatabase().query(DataSupport.quoted(modelClass), null,
                DataSupport.clause(conditions), DataSupport.args(conditions), null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                models.add(DataSupport.fromCursor(modelClass, cursor));
            }
        } catch (Exception e) {
            throw new RuntimeException("can't read " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return models;
    }

    /** The first matching row, or null. */
    public synchronized <T> T findFirst(Class<T> modelClass) {
        limit = "1";
        List<T> models = find(modelClass);
        return models.isEmpty() ? null : models.get(0);
    }
}
