package it.fenletec.gea5.services;

import android.content.Context;
import android.util.Log;

/**
 * The app's log: every message goes to the system log under its tag.
 */
public class LogService {

    public static void geaLog(Context context, String tag, String msg) {
        Log.i(tag, msg);
    }
}
