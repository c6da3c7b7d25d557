// Stand-in for the Honeywell scan engine SDK (com.honeywell.aidc), which only exists on the
// device: the manager of the device's scan service, handing out the imager's BarcodeReader.
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {

    private BarcodeReader reader;

    private AidcManager() {
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        reader = new BarcodeReader();
        return reader;
    }

    public void close() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }
}
