package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Adapter and link events.
 */
public interface WalkByBluetoothConnectionCallBack {

    void onBluetoothTurningOn();

    void onBluetoothOn();

    void onBluetoothTurningOff();

    void onBluetoothOff();

    void onUserDeniedActivation();

    void onDeviceConnected(BluetoothDevice device);

    default void onDeviceConnected(String device) {
    }

    void onDeviceDisconnected(BluetoothDevice device, String message);

    /**
     * No link is up (told to a listener when it registers).
     */
    default void onDeviceDisconnected() {
    }

    void onConnectionError(BluetoothDevice device, String message);

    /**
     * The MBWBLUE receiver's link check: true while connected.
     */
    default void connectionCheck(boolean status) {
    }
}
