// Stand-in for ActiveAndroid's com.activeandroid.query.Delete (the ORM is served by no registry here).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
