// Stand-in for the Honeywell scan engine SDK (com.honeywell.aidc), which only exists on the
// device: thrown by the imager when it is driven without being claimed.
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {

    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
