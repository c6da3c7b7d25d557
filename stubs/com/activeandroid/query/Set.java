// Stand-in for ActiveAndroid's com.activeandroid.query.Set (the ORM is served by no registry here):
// the SET and WHERE parts of an Update, run on the ORM's SQLite database.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private String mWhere;
    private final List<Object> mArguments = new ArrayList<>();

    Set(Class<? extends Model> type, String set) {
        mType = type;
        mSet = set;
    }

    public Set where(String clause) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        return this;
    }

    public Set where(String clause, Object... args) {
        where(clause);
        if (args != null) mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        TableInfo info = Cache.getTableInfo(mType);
        String sql = "UPDATE " + info.getTableName() + " SET " + mSet + (mWhere != null ? " WHERE " + mWhere : "");
        Cache.openDatabase().execSQL(sql, Cache.toSqlArgs(mArguments.toArray()));
    }
}
