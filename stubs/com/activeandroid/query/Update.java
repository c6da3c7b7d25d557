// Stand-in for ActiveAndroid's com.activeandroid.query.Update (the ORM is served by no registry here).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String set) {
        return new Set(mType, set);
    }
}
