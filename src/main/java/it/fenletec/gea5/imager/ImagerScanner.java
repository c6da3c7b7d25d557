/*
 * Picks a vendor barcode scanner from the device's manufacturer and model and forwards start and
 * stop requests, scan mode, lifecycle calls and key presses to it. The vendor device reports back
 * through the GenericScannerListener methods here, and those are relayed to a single
 * ImagerScannerListener. mIsScanning is changed both by explicit start and stop calls and by
 * events raised from the hardware trigger. On any device not matched by the switch, mDevice is
 * null, every call does nothing, and onKeyDown returns false.
 */
package it.fenletec.gea5.imager;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import it.fenletec.gea5.imager.device_ea50_unitech.UnitechEA50Scanner;
import it.fenletec.gea5.imager.device_honeywell.HoneyImageScanner;

public class ImagerScanner implements GenericDevice.GenericScannerListener {

    public ImagerScannerListener mListener;
    /**
     * Both the caller's start and stop calls and the device callbacks write this flag, so it shows
     * the latest of the two.
     */
    public boolean mIsScanning = false;
    private Context mContext;
    private final GenericDevice mDevice;
    public ImagerScanner(Context context, ImagerScannerListener listener) {

        mContext = context;
        mListener = listener;

        // sceglie l'implementazione in base a produttore e modello del dispositivo
        switch (Build.MANUFACTURER + "." + Build.MODEL) {
            case "QUALCOMM.EA500":
                mDevice = new UnitechEA50Scanner(this, mContext);
                break;

            case "Honeywell.EDA70":
                mDevice = new HoneyImageScanner(this, mContext);
                break;

            default:
                mDevice = null;
        }
    }

    public void startScanner() {
        if (mDevice != null) {
            // The flag takes the device's result, and the listener receives that same value as
            // success.
            mIsScanning = mDevice.startScanner();

            if (mListener != null) {
                mListener.scannerStarted(mIsScanning);
            }
        } else if (mDevice != null) {
            mIsScanning = mDevice.startScanner();

            if (mListener != null) {
                mListener.scannerStarted(mIsScanning);
            }
        }
    }

    public void stopScanner() {
        if (mDevice != null) {
            // The device returns true when stopping succeeds, so a successful stop leaves
            // mIsScanning false and reports success = true.
            mIsScanning = !mDevice.stopScanner();

            if (mListener != null) {
                mListener.scannerStopped(!mIsScanning);
            }
        }
    }

    public void setScannerMode(int mode) {
        if (mDevice != null) {
            mDevice.setScannerMode(mode);
        }
    }


    /*
        GENERIC SCANNER LISTENER
     */
    @Override
    public void resultGenericScanner(String matricola, String war, String barcode) {
        if (mListener != null) {
            mListener.scannerResult(matricola, war, barcode);
        }
    }
    @Override
    public void startScannerFromTrigger(boolean success) {
        // A scan started from the hardware trigger marks scanning true even when success is false.
        mIsScanning = true;
        if (mListener != null) {
            mListener.scannerStarted(success);
        }
    }
    @Override
    public void stoppedScanner() {
        mIsScanning = false;
        if (mListener != null) {
            mListener.scannerStopped(true);
        }
    }



    /*
        LIFECYCLE
     */

    public void onDestroy() {
        if(mDevice != null) {
            mDevice.onDestroy();
        }
    }

    public void onPause() {
        if(mDevice != null) {
            mDevice.onPause();
        }
    }

    public void onResume() {
        if(mDevice != null) {
            mDevice.onResume();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mDevice != null) {
            // Returns whether the vendor device consumed the key, so the caller can fall back to
            // default handling when it did not.
            return mDevice.onKeyDown(keyCode, event);
        }

        return false;
    }

    /**
     * Implemented by the screen that owns this scanner; matricola and war may be empty when a
     * device decodes only a plain barcode.
     */
    public interface ImagerScannerListener {
        void scannerResult(String matricola, String war, String barcode);
        void scannerStarted(boolean success);
        void scannerStopped(boolean success);
    }
}
