// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One column per declared String, int, float, double or boolean field of the entity (booleans as
 * 0/1). _id is read back but never written. Keys and values go in as selection arguments.
 */
public class ContentProviderUtilImp<T> implements ContentProviderUtil<T> {
    private static final List<String> ID = Collections.singletonList("_id");

    private final ContentResolver resolver;
    private final Uri uri;
    private final Class<T> clz;
    private final List<Field> fields = new ArrayList<>();

    public ContentProviderUtilImp(Context context, ColumnsType<T> columnsType, Class<T> clz) {
        resolver = context.getContentResolver();
        uri = columnsType.getContentUri();
        this.clz = clz;
        for (Field field : clz.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isStatic(field.getModifiers()) && (type == String.class || type == int.class
                    || type == float.class || type == double.class || type == boolean.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
    }

    @Override
    public int insert(T obj) {
        return (int) ContentUris.parseId(resolver.insert(uri, toValues(obj)));
    }

    @Override
    public boolean bulkInsert(List<T> objs) {
        ContentValues[] values = new ContentValues[objs.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = toValues(objs.get(i));
        }
        return resolver.bulkInsert(uri, values) == values.length;
    }

    @Override
    public boolean update(T obj, int id) {
        return doUpdate(obj, ID, one("" + id));
    }

    @Override
    public boolean update(T obj, String key, String value) {
        return doUpdate(obj, one(key), one(value));
    }

    @Override
    public boolean update(T obj, List<String> keys, List<String> values) {
        return doUpdate(obj, keys, values);
    }

    @Override
    public T get(int id) {
        return first(ID, one("" + id));
    }

    @Override
    public T get(String key, String value) {
        return first(one(key), one(value));
    }

    @Override
    public T get(List<String> keys, List<String> values) {
        return first(keys, values);
    }

    @Override
    public List<T> getAll() {
        return query(null, null, null);
    }

    @Override
    public List<T> getAll(String sortOrder) {
        return query(null, null, sortOrder);
    }

    @Override
    public List<T> getList(String key, String value) {
        return query(one(key), one(value), null);
    }

    @Override
    public List<T> getList(String key, String value, String sortOrder) {
        return query(one(key), one(value), sortOrder);
    }

    @Override
    public List<T> getList(List<String> keys, List<String> values) {
        return query(keys, values, null);
    }

    @Override
    public List<T> getList(List<String> keys, List<String> values, String sortOrder) {
        return query(keys, values, sortOrder);
    }

    @Override
    public boolean delete(int id) {
        return doDelete(ID, one("" + id));
    }

    @Override
    public boolean delete(String key, String value) {
        return doDelete(one(key), one(value));
    }

    @Override
    public boolean deleteAll() {
        return doDelete(null, null);
    }

    private static List<String> one(String s) {
        return Collections.singletonList(s);
    }

    // "a=? and b=?"; null for no keys
    private static String where(List<String> keys) {
        if (keys == null) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        for (String key : keys) {
            sql.append(sql.length() == 0 ? "" : " and ").append(key).append("=?");
        }
        return sql.toString();
    }

    private static String[] args(List<String> values) {
        return values == null ? null : values.toArray(new String[0]);
    }

    private boolean doUpdate(T obj, List<String> keys, List<String> values) {
        return resolver.update(uri, toValues(obj), where(keys), args(values)) > 0;
    }

    private boolean doDelete(List<String> keys, List<String> values) {
        return resolver.delete(uri, where(keys), args(values)) > 0;
    }

    private T first(List<String> keys, List<String> values) {
        List<T> list = query(keys, values, null);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<T> query(List<String> keys, List<String> values, String sortOrder) {
        List<T> list = new ArrayList<>();
        Cursor cursor = resolver.query(uri, null, where(keys), args(values), sortOrder);
        try {
            while (cursor.moveToNext()) {
                T obj = clz.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int i = cursor.getColumnIndex(field.getName());
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        field.set(obj, cursor.getString(i));
                    } else if (type == int.class) {
                        field.setInt(obj, cursor.getInt(i));
                    } else if (type == float.class) {
                        field.setFloat(obj, cursor.getFloat(i));
                    } else if (type == double.class) {
                        field.setDouble(obj, cursor.getDouble(i));
                    } else {
                        field.setBoolean(obj, cursor.getInt(i) != 0);
                    }
                }
                list.add(obj);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private ContentValues toValues(T obj) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String name = field.getName();
                Object value = field.get(obj);
                if (name.equals("_id")) {
                    continue;
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
