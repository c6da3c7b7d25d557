// Stand-in for ActiveAndroid's com.activeandroid.query.From (the ORM is served by no registry here):
// the FROM part of a Select or Delete, run on the ORM's SQLite database.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private final List<Object> mArguments = new ArrayList<>();
    private String mOrderBy;
    private String mLimit;
    private String mOffset;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /** Adds a condition; several where calls are joined with AND. */
    public From where(String clause) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        if (args != null) mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        mOffset = String.valueOf(offset);
        return this;
    }

    private String toSql(TableInfo info) {
        StringBuilder sql = new StringBuilder(mDelete ? "DELETE FROM " : "SELECT * FROM ").append(info.getTableName());
        if (mWhere != null) sql.append(" WHERE ").append(mWhere);
        if (mOrderBy != null) sql.append(" ORDER BY ").append(mOrderBy);
        if (mLimit != null) sql.append(" LIMIT ").append(mLimit);
        if (mOffset != null) sql.append(" OFFSET ").append(mOffset);
        return sql.toString();
    }

    /** Rows of a Select as models; a Delete deletes the rows and returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        TableInfo info = Cache.getTableInfo(mType);
        List<T> result = new ArrayList<>();
        // A Delete returns an empty list in this stub, unlike ActiveAndroid, which returns null
        // from execute for a Delete and also notifies a content change for the table.
        if (mDelete) {
            Cache.openDatabase().execSQL(toSql(info), Cache.toSqlArgs(mArguments.toArray()));
            return result;
        }
        try (Cursor cursor = Cache.openDatabase().rawQuery(toSql(info), Cache.toStringArgs(mArguments.toArray()))) {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                model.loadFromCursor(cursor);
                result.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Impossibile creare " + mType.getName(), e);
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        if (!mDelete) limit(1);
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        TableInfo info = Cache.getTableInfo(mType);
        StringBuilder sql = new StringBuilder("SELECT EXISTS(SELECT 1 FROM ").append(info.getTableName());
        if (mWhere != null) sql.append(" WHERE ").append(mWhere);
        sql.append(")");
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql.toString(), Cache.toStringArgs(mArguments.toArray()))) {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }
}
