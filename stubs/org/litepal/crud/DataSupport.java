/*
 * A small working replacement of LitePal 1.x's DataSupport (org.litepal.crud), the base class of the app's
 * stored models: save() inserts a row or, once saved, writes it again under its id; delete() removes it;
 * the static methods query, count, delete, update and save rows of a model's table. Values always go to
 * SQLite as parameters; the where clauses are the callers' own ("column = ?", then the values).
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DataSupport {

    /** The row id; 0 until the object is saved. */
    long baseObjId;

    /** Inserts this object, or writes it again under its id once saved; false if that fails. */
    public synchronized boolean save() {
        try {
            saveThrows();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    void saveThrows() throws Exception {
        String table = LitePal.tableOf(getClass());
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (baseObjId > 0) {
            columns.add("id");
            values.add(baseObjId);
        }
        for (Field field : LitePal.fieldsOf(getClass())) {
            if (!LitePal.isId(field)) {
                columns.add("\"" + LitePal.columnOf(field) + "\"");
                values.add(field.get(this));
            }
        }
        String sql = "INSERT OR REPLACE INTO \"" + table + "\" (" + TextUtils.join(", ", columns) + ") VALUES ("
                + TextUtils.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        SQLiteStatement statement = LitePal.getDatabase().compileStatement(sql);
        try {
            for (int i = 0; i < values.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
            }
            long id = statement.executeInsert();
            if (id == -1) {
                throw new IllegalStateException("insert into " + table + " failed");
            }
            baseObjId = id;
        } finally {
            statement.close();
        }
        for (Field field : LitePal.fieldsOf(getClass())) {
            if (LitePal.isId(field)) {
                setField(field, this, baseObjId);
            }
        }
    }

    /** Deletes this object's row; returns the number of rows deleted. */
    public synchronized int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = LitePal.getDatabase().delete(quoted(getClass()), "id = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    /** Starts a query: the first condition is the where clause, the others its values. */
    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        query.conditions = conditions;
        return query;
    }

    /** Starts a query ordered by the given columns, e.g. "saveTime desc". */
    public static ClusterQuery order(String column) {
        ClusterQuery query = new ClusterQuery();
        query.orderBy = column;
        return query;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new ClusterQuery().find(modelClass);
    }

    /** The row saved last (highest id), or null. */
    public static <T> T findLast(Class<T> modelClass) {
        return order("id desc").findFirst(modelClass);
    }

    public static int count(Class<?> modelClass) {
        Cursor cursor = LitePal.getDatabase().rawQuery("SELECT COUNT(*) FROM " + quoted(modelClass), null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Deletes the rows that match the conditions (all rows when none); returns their number. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return LitePal.getDatabase().delete(quoted(modelClass), clause(conditions), args(conditions));
    }

    /** Writes the values into the rows that match the conditions (all rows when none). */
    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return LitePal.getDatabase().update(quoted(modelClass), values, clause(conditions), args(conditions));
    }

    /** Saves every object in one transaction; if one fails none is kept and the error is thrown. */
    public static <T extends DataSupport> void saveAll(Collection<T> collection) {
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            for (T model : collection) {
                synchronized (model) {
                    model.saveThrows();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("saveAll failed", e);
        } finally {
            db.endTransaction();
        }
    }

    static String quoted(Class<?> modelClass) {
        return "\"" + LitePal.tableOf(modelClass) + "\"";
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** Makes a model from the cursor's current row, through its constructor with the fewest parameters. */
    static <T> T fromCursor(Class<T> modelClass, Cursor cursor) throws Exception {
        Constructor<?> best = null;
        for (Constructor<?> constructor : modelClass.getDeclaredConstructors()) {
            if (!constructor.isSynthetic() && (best == null
                    || constructor.getParameterTypes().length < best.getParameterTypes().length)) {
                best = constructor;
            }
        }
        Class<?>[] types = best.getParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = LitePal.defaultOf(types[i]);
        }
        best.setAccessible(true);
        T model = modelClass.cast(best.newInstance(params));
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        for (Field field : LitePal.fieldsOf(modelClass)) {
            if (LitePal.isId(field)) {
                setField(field, model, id);
            } else {
                int index = cursor.getColumnIndex(LitePal.columnOf(field));
                if (index >= 0) {
                    field.set(model, LitePal.read(cursor, index, field.getType()));
                }
            }
        }
        if (model instanceof DataSupport) {
            ((DataSupport) model).baseObjId = id;
        }
        return model;
    }

    private static void setField(Field field, Object model, long id) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class) {
            field.set(model, (int) id);
        } else if (type == long.class || type == Long.class) {
            field.set(model, id);
        }
    }
}
