// Stand-in for ActiveAndroid's com.activeandroid.TableInfo (the ORM is served by no registry here):
// the table name and the @Column fields of a Model class.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    /** Name of the local primary key column, as in ActiveAndroid. */
    public static final String ID_NAME = "Id";

    private final String mTableName;
    private final Map<String, Field> mColumns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) hierarchy.add(0, c);
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                mColumns.put(column.name().isEmpty() ? field.getName() : column.name(), field);
            }
        }
    }

    public String getTableName() {
        return mTableName;
    }

    /** The column flagged unique (the server id), or null. */
    public String getUniqueColumn() {
        for (Map.Entry<String, Field> e : mColumns.entrySet()) {
            if (e.getValue().getAnnotation(Column.class).unique()) return e.getKey();
        }
        return null;
    }

    public Field getField(String column) {
        return mColumns.get(column);
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (").append(ID_NAME).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> e : mColumns.entrySet()) {
            Column column = e.getValue().getAnnotation(Column.class);
            sql.append(", ").append(e.getKey()).append(' ').append(sqlType(e.getValue().getType()));
            if (column.notNull()) sql.append(" NOT NULL");
            if (column.unique()) sql.append(" UNIQUE");
        }
        return sql.append(")").toString();
    }

    /**
     * Only String maps to TEXT and double or Double to REAL; every other type, float and byte[]
     * included, becomes INTEGER in this stub, unlike ActiveAndroid, which gives float REAL and
     * byte[] BLOB.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == double.class || t == Double.class) return "REAL";
        return "INTEGER";
    }

    ContentValues toContentValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : mColumns.entrySet()) {
                String name = e.getKey();
                Object v = e.getValue().get(model);
                // Any value that is not null, Boolean, Date, Integer or Double is cast to String,
                // so a Long or Float field throws ClassCastException in this stub, unlike
                // ActiveAndroid, which stores such fields.
                if (v == null) values.putNull(name);
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Date) values.put(name, ((Date) v).getTime());
                else if (v instanceof Integer) values.put(name, (Integer) v);
                else if (v instanceof Double) values.put(name, (Double) v);
                else values.put(name, (String) v);
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return values;
    }

    void load(Model model, Cursor cursor) {
        try {
            for (Map.Entry<String, Field> e : mColumns.entrySet()) {
                int index = cursor.getColumnIndex(e.getKey());
                if (index < 0) continue;
                Field field = e.getValue();
                Class<?> t = field.getType();
                boolean isNull = cursor.isNull(index);
                if (isNull && !t.isPrimitive()) field.set(model, null);
                else if (t == int.class || t == Integer.class) field.set(model, cursor.getInt(index));
                else if (t == boolean.class || t == Boolean.class) field.set(model, cursor.getInt(index) != 0);
                else if (t == double.class || t == Double.class) field.set(model, cursor.getDouble(index));
                else if (t == Date.class) field.set(model, new Date(cursor.getLong(index)));
                else field.set(model, cursor.getString(index));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
