// Stand-in for the Honeywell scan engine SDK (com.honeywell.aidc), which only exists on the
// device: a scan that ended without a barcode, sent by the imager to its listeners.
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeFailureEvent extends EventObject {

    public BarcodeFailureEvent(Object source) {
        super(source);
    }
}
