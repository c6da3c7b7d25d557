// Stand-in for ActiveAndroid's com.activeandroid.Cache (the ORM is served by no registry here):
// holds the open SQLite database and the table layout of each Model class.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static final String TAG = "ActiveAndroid";
    /** Database file name, as ActiveAndroid's default. */
    public static final String DATABASE_NAME = "Application.db";

    private static volatile SQLiteDatabase sDatabase;
    private static final Map<Class<?>, TableInfo> sTables = new ConcurrentHashMap<>();

    private Cache() {
    }

    /**
     * Opens the database. Tables are created on the first use of each Model class; the classes
     * named (comma separated) in the manifest meta-data AA_MODELS are created at once, so raw SQL
     * that names their tables in a sub-query finds them.
     */
    public static synchronized void initialize(Context context) {
        dispose();
        sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        String models = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) models = metaData.getString("AA_MODELS");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Meta-data non leggibili", e);
        }
        if (models != null) {
            for (String name : models.split(",")) {
                if (name.trim().isEmpty()) continue;
                try {
                    getTableInfo(Class.forName(name.trim()).asSubclass(Model.class));
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "Model non trovato: " + name, e);
                }
            }
        }
    }

    public static synchronized void dispose() {
        if (sDatabase != null) sDatabase.close();
        sDatabase = null;
        sTables.clear();
    }

    public static SQLiteDatabase openDatabase() {
        SQLiteDatabase db = sDatabase;
        if (db == null) {
            throw new IllegalStateException("ActiveAndroid non inizializzato: serve com.activeandroid.app.Application");
        }
        return db;
    }

    /**
     * Layout of a Model class; its table is created on first use. No lock is held while the table
     * is created (CREATE TABLE IF NOT EXISTS may run twice), so a thread inside a transaction
     * never waits on another that waits for the database.
     */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            openDatabase().execSQL(info.getCreateSql());
            sTables.put(type, info);
        }
        return info;
    }

    /** Where-clause arguments as SQLite binds them: booleans as 1/0. */
    public static Object[] toSqlArgs(Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            out[i] = arg instanceof Boolean ? (((Boolean) arg) ? 1L : 0L) : arg;
        }
        return out;
    }

    public static String[] toStringArgs(Object[] args) {
        Object[] sqlArgs = toSqlArgs(args);
        String[] out = new String[sqlArgs.length];
        for (int i = 0; i < sqlArgs.length; i++) out[i] = sqlArgs[i] == null ? null : sqlArgs[i].toString();
        return out;
    }
}
