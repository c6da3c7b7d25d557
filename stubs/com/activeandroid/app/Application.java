// Stand-in for ActiveAndroid's com.activeandroid.app.Application (the ORM is served by no registry
// here): an Application that opens the ORM database on create and closes it on terminate.
package com.activeandroid.app;

import com.activeandroid.Cache;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Cache.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Cache.dispose();
    }
}
