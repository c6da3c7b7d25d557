package it.fenletec.walk_by;

import android.content.Context;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.WalkByBluetooth;

/**
 * Holds the process's one WalkByBluetooth, set up once at application start.
 */
public final class WalkBySdk {

    private static WalkByBluetooth bluetooth;

    private WalkBySdk() {
    }

    /**
     * @param debug logs the set-up when true
     */
    public static void with(Context context, boolean debug, WalkByBluetooth walkByBluetooth) {
        bluetooth = walkByBluetooth;
        if (debug) {
            Log.i(walkByBluetooth.getTag(), "WalkBy SDK avviato per " + context.getPackageName());
        }
    }

    public static WalkByBluetooth Bluetooth() {
        return bluetooth;
    }
}
