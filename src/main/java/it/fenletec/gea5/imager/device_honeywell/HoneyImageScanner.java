/*
 * Adapts the Honeywell AIDC barcode reader to GenericDevice. The constructor creates the
 * AidcManager asynchronously; until that callback runs barcodeReader is null, so the lifecycle
 * methods do nothing and startScanner returns false. Reads, failures and hardware trigger changes
 * arrive as Honeywell listener calls and are re-posted to the main looper, where isScaning is
 * updated and the GenericScannerListener is called. The reader must be claimed in onResume before
 * software triggering works, released in onPause and closed in onDestroy.
 */
package it.fenletec.gea5.imager.device_honeywell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;

import it.fenletec.gea5.imager.GenericDevice;

public class HoneyImageScanner implements GenericDevice, BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

    private GenericScannerListener listener = null;
    private Context context;
    private boolean isScaning = false;
    private AidcManager manager;
    private BarcodeReader barcodeReader;

    // gli eventi dello scanner arrivano su un thread del servizio
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HoneyImageScanner(GenericScannerListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        // The callback claims the reader itself through onResume, because a host onResume may
        // already have run while the reader was still null and did nothing.
        AidcManager.create(this.context, aidcManager -> {
            manager = aidcManager;
            barcodeReader = manager.createBarcodeReader();
            barcodeReader.addBarcodeListener(this);
            barcodeReader.addTriggerListener(this);
            onResume();
        });
    }

    @Override
    public boolean startScanner() {
        // isScaning records only whether the software trigger call succeeded, not whether a scan
        // is actually running.
        isScaning = trigger(true);
        return isScaning;
    }

    @Override
    public boolean stopScanner() {
        // Cleared before the call, so the flag reads false even when releasing the trigger fails.
        isScaning = false;
        return trigger(false);
    }

    /**
     * Returns false when the reader is not created yet, not claimed or unavailable; the exception
     * is logged and not rethrown.
     */
    private boolean trigger(boolean state) {
        if (barcodeReader == null) {
            return false;
        }
        try {
            barcodeReader.softwareTrigger(state);
            return true;
        } catch (ScannerNotClaimedException | ScannerUnavailableException e) {
            Log.e("HONEYWELL", "softwareTrigger: " + e.getMessage());
            return false;
        }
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
        if (barcodeReader != null) {
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                Log.e("HONEYWELL", "claim: " + e.getMessage());
            }
        }
    }

    @Override
    public void onPause() {
        // After release, startScanner gets ScannerNotClaimedException and returns false until
        // onResume claims again.
        if (barcodeReader != null) {
            barcodeReader.release();
        }
        isScaning = false;
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before closing and both fields are nulled, so later calls fall
        // into the null checks and a second onDestroy does nothing.
        if (barcodeReader != null) {
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);
            barcodeReader.close();
            barcodeReader = null;
        }
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // il grilletto è gestito dal servizio dello scanner (onTriggerEvent)
        return false;
    }

    /*
        HONEYWELL LISTENERS
     */
    @Override
    public void onBarcodeEvent(BarcodeReadEvent event) {
        // Only the barcode string is captured for the posted runnable.
        String barcode = event.getBarcodeData();
        mainHandler.post(() -> {
            isScaning = false;
            if (listener != null) {
                // matricola and war are passed empty: this device supplies only the raw barcode.
                listener.resultGenericScanner("", "", barcode);
            }
        });
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent event) {
        // A failed decode ends the scan like a trigger release: the listener gets stoppedScanner,
        // not an error.
        mainHandler.post(() -> {
            isScaning = false;
            if (listener != null) {
                listener.stoppedScanner();
            }
        });
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event) {
        boolean pressed = event.getState();
        mainHandler.post(() -> {
            // Pressing sets isScaning true and releasing sets it false; a release reports
            // stoppedScanner even after a barcode event already delivered a result.
            isScaning = pressed;
            if (listener == null) {
                return;
            }
            if (pressed) {
                listener.startScannerFromTrigger(true);
            } else {
                listener.stoppedScanner();
            }
        });
    }
}
