/*
 * Listener for Bluetooth discovery and bonding: scan start and end, a found device, pairing and
 * unpairing, and numeric error codes.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Scan and pairing events, and error codes.
 */
public interface WalkByBluetoothDiscoveringCallBack {

    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onDeviceFound(BluetoothDevice device);

    void onDevicePaired(BluetoothDevice device);

    void onDeviceUnpaired(BluetoothDevice device);

    void onError(int code);
}
