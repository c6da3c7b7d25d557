// Stand-in for ActiveAndroid's com.activeandroid.Model (the ORM is served by no registry here):
// a row of the table of its class, stored through android.database.sqlite.
package com.activeandroid;

import android.database.Cursor;
import android.util.Log;

public abstract class Model {
    /** Local row id (column Id); null until the row is saved. */
    private Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates the row with this id. Returns the row id. */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        if (mId == null) {
            long id = Cache.openDatabase().insert(info.getTableName(), null, info.toContentValues(this));
            if (id == -1) Log.e("ActiveAndroid", "Inserimento fallito in " + info.getTableName());
            else mId = id;
        } else {
            Cache.openDatabase().update(info.getTableName(), info.toContentValues(this),
                    TableInfo.ID_NAME + " = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) return;
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), TableInfo.ID_NAME + " = ?", new String[]{mId.toString()});
    }

    /** Fills this model from the current cursor row. */
    public final void loadFromCursor(Cursor cursor) {
        int index = cursor.getColumnIndex(TableInfo.ID_NAME);
        if (index >= 0) mId = cursor.getLong(index);
        Cache.getTableInfo(getClass()).load(this, cursor);
    }
}
