// Stand-in for the Honeywell scan engine SDK (com.honeywell.aidc), which only exists on the
// device: a decoded barcode, sent by the imager to its listeners.
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeReadEvent extends EventObject {

    private final String barcodeData;

    public BarcodeReadEvent(Object source, String barcodeData) {
        super(source);
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
