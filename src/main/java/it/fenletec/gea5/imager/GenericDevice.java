/*
 * Common contract for barcode scanner devices: lifecycle hooks mirror an Activity's, start, stop
 * and key handling report success as booleans, and results return through GenericScannerListener.
 */
package it.fenletec.gea5.imager;

import android.view.KeyEvent;

public interface GenericDevice {

    boolean startScanner();

    boolean stopScanner();

    void setScannerMode(int mode);

    void setSoundMode(int mode);

    void onResume();

    void onPause();

    void onDestroy();

    boolean onKeyDown(int keyCode, KeyEvent event);

    interface GenericScannerListener {
        void resultGenericScanner(String matricola, String war, String barcode);
        void startScannerFromTrigger(boolean success);
        void stoppedScanner();
    }
}
