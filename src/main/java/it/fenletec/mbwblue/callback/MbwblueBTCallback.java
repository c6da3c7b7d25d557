/*
 * Callback contract through which a received WMBusMessage telegram with its raw text, log lines,
 * connection status and Bluetooth device disconnects are reported to the implementing class.
 */
package it.fenletec.mbwblue.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import it.fenletec.wmbus.WMBusMessage;

public interface MbwblueBTCallback {

    void mbwblueSaveMessage(@NonNull WMBusMessage telegram, @NonNull String rawMessage);
    void mbwblueLogString(@NonNull String log);
    void mbwblueConnectionCheck(boolean status);
    void mbwblueOnDeviceDisconnected(@NonNull BluetoothDevice device);
}
