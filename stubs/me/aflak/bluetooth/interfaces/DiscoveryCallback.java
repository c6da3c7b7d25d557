// Stand-in for me.aflak.bluetooth.interfaces.DiscoveryCallback of the aflak Android Bluetooth
// library (not served here): scan and pairing events.
package me.aflak.bluetooth.interfaces;

import android.bluetooth.BluetoothDevice;

public interface DiscoveryCallback {
    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onDeviceFound(BluetoothDevice device);

    void onDevicePaired(BluetoothDevice device);

    void onDeviceUnpaired(BluetoothDevice device);

    void onError(int errorCode);
}
