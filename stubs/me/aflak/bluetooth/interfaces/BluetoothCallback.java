// Stand-in for me.aflak.bluetooth.interfaces.BluetoothCallback of the aflak Android Bluetooth
// library (not served here): the adapter's state changes.
package me.aflak.bluetooth.interfaces;

public interface BluetoothCallback {
    void onBluetoothTurningOn();

    void onBluetoothOn();

    void onBluetoothTurningOff();

    void onBluetoothOff();

    void onUserDeniedActivation();
}
