/*
 * Implements GenericDevice on top of the platform ScanManager. Scans are started and stopped by
 * direct ScanManager calls, but decoded data arrives as a broadcast. onResume registers the
 * receiver for that broadcast and onPause unregisters it, so the two must be called in pairs:
 * unregistering a receiver that is not registered throws IllegalArgumentException. Each decoded
 * result vibrates the device and is forwarded to the listener as a bare barcode, with an empty
 * matricola and war. setScannerMode, setSoundMode and onDestroy do nothing on this device.
 */
package it.fenletec.gea5.imager.device_ea50_unitech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import it.fenletec.gea5.imager.GenericDevice;

public class UnitechEA50Scanner implements GenericDevice {

    private GenericScannerListener listener = null;
    private Context context;
    /**
     * Set true when a scan starts and false when one stops or a result is received.
     */
    private boolean isScaning = false;
    private final ScanManager scanManager;

    private final Vibrator mVibrator;

    private BroadcastReceiver scanReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A delivered result ends the current decode, so the flag is cleared before the data
            // is handled.
            isScaning = false;
            mVibrator.vibrate(100);

            byte[] barcode = intent.getByteArrayExtra("barcode");
            int barcodeLen = intent.getIntExtra("length", 0);

            // Only the first "length" bytes are turned into text with the platform default
            // charset; a missing length (0) gives an empty string.
            String barcodeString = new String(barcode, 0, barcodeLen);
            if (listener != null) {
                listener.resultGenericScanner("", "", barcodeString);
            }
        }
    };

    public GenericScannerListener getListener() {
        return listener;
    }

    public void setListener(GenericScannerListener listener) {
        this.listener = listener;
    }

    public UnitechEA50Scanner(GenericScannerListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        mVibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        scanManager = new ScanManager();
    }

    @Override
    public boolean startScanner() {
        // Any decode still in progress is stopped before the scanner is opened and a new decode
        // begins.
        scanManager.stopDecode();
        scanManager.openScanner();
        scanManager.startDecode();
        scanManager.switchOutputMode(0);
        isScaning = true;
        // Returns true without checking the ScanManager calls, so ImagerScanner always reports a
        // successful start here.
        return true;
    }

    @Override
    public boolean stopScanner() {
        scanManager.stopDecode();
        scanManager.closeScanner();
        isScaning = false;
        return true;
    }

    @Override
    public void setScannerMode(int mode) {
        // per uniformità con altri device
    }

    @Override
    public void setSoundMode(int mode) {
        // per uniformità con altri device
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        // nome dell'azione dell'intent e tag del dato configurati sullo scanner
        int[] idbuf = new int[] { 200000, 200002 };
        // Only the first returned value, the broadcast action, is used; if it is null or empty the
        // receiver listens for the default decode action.
        String[] value_buf = scanManager.getParameterString(idbuf);
        if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
            filter.addAction(value_buf[0]);
        } else {
            filter.addAction("android.intent.ACTION_DECODE_DATA");
        }
        context.registerReceiver(scanReciever, filter);
    }

    @Override
    public void onPause() {
        // Unregistering first means a result produced while the scanner is closing is no longer
        // delivered.
        context.unregisterReceiver(scanReciever);
        this.stopScanner();
    }

    @Override
    public void onDestroy() {
        // per uniformità con altri device
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("UNITECH", "onKeyDown: keycode:"

                + keyCode + " keyEvent: " + event.toString());
        // Only these two key codes start a scan, and they are reported as consumed; any other key
        // returns false so the caller can handle it.
        if (keyCode == 520 || keyCode == 521) {
            return this.startScanner();
        } else {
            return false;
        }

    }
}
