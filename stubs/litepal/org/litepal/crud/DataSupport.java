// A small stand-in for the LitePal library (org.litepal), written for this project: the real one is not served by
// any registry here. It holds only what the app calls.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of a stored model: one table per model class, named after the class and made when first needed. Its columns
 * are the model's own non-static, non-transient fields of primitive or String type; "id" is the primary key and the
 * model's id field, when it has one, gets the row id. Not Serializable on purpose: its state stays out of a model's
 * serialized form, so a deserialized model counts as not stored.
 */
public abstract class DataSupport {
    private static final String DB_NAME = "litepal.db";
    private static SQLiteDatabase db;
    private static Context dbContext;
    private static final Set<Class<?>> tables = new HashSet<>();

    /** Row id once this object was saved or loaded; 0 while it is not stored. */
    private long storedId;

    /**
     * Inserts this object when it is not stored yet, else updates its row. After an insert the model's id holds the
     * new row id. Returns true on success.
     */
    public boolean save() {
        try {
            SQLiteDatabase d = database(getClass());
            ContentValues values = new ContentValues();
            for (Field f : columns(getClass()))
                put(values, f.getName(), f.get(this));
            if (storedId > 0)
                return d.update(table(getClass()), values, "id = ?", new String[]{String.valueOf(storedId)}) > 0;
            long id = d.insert(table(getClass()), null, values);
            if (id == -1)
                return false;
            setStoredId(id);
            return true;
        } catch (SQLException e) {
            return false;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes this object's row; it then counts as not stored. Returns the number of rows deleted.
     */
    public int delete() {
        if (storedId <= 0)
            return 0;
        int rows = database(getClass()).delete(table(getClass()), "id = ?", new String[]{String.valueOf(storedId)});
        storedId = 0;
        return rows;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null);
    }

    /**
     * The stored object with that id, or null when there is none.
     */
    public static <T> T find(Class<T> modelClass, long id) {
        List<T> list = query(modelClass, "id = ?", new String[]{String.valueOf(id)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * orderBy is the text of an ORDER BY clause, e.g. "interval asc".
     */
    public static Query order(String orderBy) {
        return new Query(orderBy);
    }

    /** Rows as new model objects, in a mutable list. */
    static <T> List<T> query(Class<T> modelClass, String where, String[] args, String orderBy) {
        List<T> list = new ArrayList<>();
        List<Field> columns = columns(modelClass);
        try (Cursor c = database(modelClass).query(table(modelClass), null, where, args, null, null, orderBy)) {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (c.moveToNext()) {
                T item = constructor.newInstance();
                for (Field f : columns)
                    f.set(item, read(c, c.getColumnIndexOrThrow(f.getName()), f.getType()));
                ((DataSupport) item).setStoredId(c.getLong(c.getColumnIndexOrThrow("id")));
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private void setStoredId(long id) {
        storedId = id;
        for (Class<?> c = getClass(); c != DataSupport.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("id");
                f.setAccessible(true);
                if (f.getType() == long.class)
                    f.setLong(this, id);
                else if (f.getType() == int.class)
                    f.setInt(this, (int) id);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String table(Class<?> modelClass) {
        return '"' + modelClass.getSimpleName() + '"';
    }

    /** The model's own stored fields, id left out. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Field f : modelClass.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().equals("id")
                    || sqlType(f.getType()) == null)
                continue;
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class)
            return "TEXT";
        if (type == float.class || type == double.class)
            return "REAL";
        if (type == int.class || type == long.class || type == short.class || type == byte.class
                || type == boolean.class)
            return "INTEGER";
        return null;
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null)
            values.putNull(key);
        else if (value instanceof String)
            values.put(key, (String) value);
        else if (value instanceof Boolean)
            values.put(key, (Boolean) value ? 1 : 0);
        else if (value instanceof Double || value instanceof Float)
            values.put(key, ((Number) value).doubleValue());
        else
            values.put(key, ((Number) value).longValue());
    }

    private static Object read(Cursor c, int i, Class<?> type) {
        if (type == String.class)
            return c.isNull(i) ? null : c.getString(i);
        if (type == boolean.class)
            return c.getInt(i) != 0;
        if (type == int.class)
            return c.getInt(i);
        if (type == long.class)
            return c.getLong(i);
        if (type == short.class)
            return c.getShort(i);
        if (type == byte.class)
            return (byte) c.getInt(i);
        if (type == float.class)
            return c.getFloat(i);
        return c.getDouble(i);
    }

    /**
     * The database of the current application, with the model's table made if it is missing. A new application
     * (as in each Robolectric test) gets its own database.
     */
    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (db == null || dbContext != context) {
            if (db != null && db.isOpen())
                db.close();
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            dbContext = context;
            tables.clear();
        }
        if (tables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(modelClass))
                sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }
}
