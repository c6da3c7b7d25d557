// Stand-in for me.aflak.bluetooth.interfaces.DeviceCallback of the aflak Android Bluetooth library
// (not served here): the events of the link to one device.
package me.aflak.bluetooth.interfaces;

import android.bluetooth.BluetoothDevice;

public interface DeviceCallback {
    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device, String message);

    void onMessage(byte[] message);

    void onError(int errorCode);

    void onConnectError(BluetoothDevice device, String message);
}
