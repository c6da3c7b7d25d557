// Stand-in for the Honeywell scan engine SDK (com.honeywell.aidc), which only exists on the
// device: the imager. It keeps its listeners and its claim/trigger state; reads and trigger
// presses come from the hardware, so this stand-in sends no events of its own.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;

public class BarcodeReader {

    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private boolean claimed = false;
    private boolean closed = false;
    private boolean triggered = false;

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    public void claim() throws ScannerUnavailableException {
        if (closed) {
            throw new ScannerUnavailableException("scanner closed");
        }
        claimed = true;
    }

    public void release() {
        claimed = false;
        triggered = false;
    }

    public void softwareTrigger(boolean state) throws ScannerNotClaimedException, ScannerUnavailableException {
        if (closed) {
            throw new ScannerUnavailableException("scanner closed");
        }
        if (!claimed) {
            throw new ScannerNotClaimedException("scanner not claimed");
        }
        triggered = state;
    }

    public void close() {
        release();
        closed = true;
        barcodeListeners.clear();
        triggerListeners.clear();
    }

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);
        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }
}
