// Stand-in for ActiveAndroid's com.activeandroid.query.Set (the ORM is served by no registry here):
// the SET and WHERE parts of an Update, run on the ORM's SQLite database.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private String mWhere;

    Set(Class<? extends Model> type, String set) {
        mType = type;
        mSet = set;
    }

    public Set where(String clause) {
        mWhere = clause;
        return this;
    }

    public void execute() {
        TableInfo info = Cache.getTableInfo(mType);
        Cache.openDatabase().execSQL("UPDATE " + info.getTableName() + " SET " + mSet + (mWhere != null ? " WHERE " + mWhere : ""));
    }
}
