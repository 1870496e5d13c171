/*
 * A small working replacement of LitePal 1.x (org.litepal), an ORM over Android's SQLite: the library
 * is not served here. Only the members the app calls are written. The database name, version and model
 * list come from assets/litepal.xml; each model's table (lower-case simple class name, an auto "id"
 * column, one column per non-static, non-transient field of a simple type) is created when the
 * database opens or when the model is first used.
 */
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LitePal {

    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Map<Class<?>, List<Field>> columns = new HashMap<>();

    /** Keeps the application context; a later call starts over with a fresh connection. */
    public static synchronized void initialize(Context ctx) {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        columns.clear();
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** Opens the database named in litepal.xml and creates the tables of the models listed there. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        if (helper == null) {
            String name = "litepal";
            int version = 1;
            List<String> mappings = new ArrayList<>();
            try (InputStream in = context.getAssets().open("litepal.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String value = parser.getAttributeValue(null, "value");
                    if ("dbname".equals(parser.getName())) {
                        name = value;
                    } else if ("version".equals(parser.getName())) {
                        version = Integer.parseInt(value);
                    } else if ("mapping".equals(parser.getName())) {
                        mappings.add(parser.getAttributeValue(null, "class"));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("assets/litepal.xml can't be read", e);
            }
            helper = new SQLiteOpenHelper(context, name.endsWith(".db") ? name : name + ".db", null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            for (String mapping : mappings) {
                try {
                    tableOf(Class.forName(mapping));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("litepal.xml maps a missing class " + mapping, e);
                }
            }
        }
        return helper.getWritableDatabase();
    }

    /** Internal to this replacement: the table of a model class, created on first use. */
    public static synchronized String tableOf(Class<?> modelClass) {
        String table = modelClass.getSimpleName().toLowerCase(Locale.ROOT);
        if (!columns.containsKey(modelClass)) {
            List<Field> fields = new ArrayList<>();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table
                    + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Class<?> c = modelClass; c != null && c != Object.class
                    && !c.getName().startsWith("org.litepal."); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    String type = sqlType(field.getType());
                    int mod = field.getModifiers();
                    if (type == null || Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                    if (!isId(field)) {
                        sql.append(", \"").append(columnOf(field)).append("\" ").append(type);
                    }
                }
            }
            getDatabase().execSQL(sql.append(")").toString());
            columns.put(modelClass, fields);
        }
        return table;
    }

    /** Internal to this replacement: the stored fields of a model class. */
    public static synchronized List<Field> fieldsOf(Class<?> modelClass) {
        tableOf(modelClass);
        return columns.get(modelClass);
    }

    /** Field names map to column names case-insensitively, as SQLite reads them. */
    public static String columnOf(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    /** A field named id or _id holds the row id, as in LitePal. */
    public static boolean isId(Field field) {
        return "id".equalsIgnoreCase(field.getName()) || "_id".equalsIgnoreCase(field.getName());
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return null;
    }

    /** Internal to this replacement: reads a column into a value of the field's type. */
    public static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return defaultOf(type);
        }
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getDouble(index);
    }

    /** Internal to this replacement: the zero value of a type (null for objects). */
    public static Object defaultOf(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return null;
    }
}
