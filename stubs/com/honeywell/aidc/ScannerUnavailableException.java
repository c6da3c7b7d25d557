// Stand-in for the Honeywell scan engine SDK (com.honeywell.aidc), which only exists on the
// device: thrown by the imager when it can't be used (closed or taken).
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {

    public ScannerUnavailableException(String message) {
        super(message);
    }
}
