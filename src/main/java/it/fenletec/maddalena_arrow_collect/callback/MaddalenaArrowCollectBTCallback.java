/*
 * Declares the listener methods for a reader's Bluetooth events: device connected or disconnected,
 * connection failure, error text or error code, and each decoded WMBusMessage.
 */
package it.fenletec.maddalena_arrow_collect.callback;

import android.bluetooth.BluetoothDevice;

import it.fenletec.wmbus.WMBusMessage;

public interface MaddalenaArrowCollectBTCallback {
    void maddalenaArrowCollectDeviceConnected(BluetoothDevice device);
    void maddalenaArrowCollectDeviceDisconnected(BluetoothDevice device, String message);
    void maddalenaArrowCollectErrorLog(String error);
    void maddalenaArrowCollectConnectionError(BluetoothDevice device, String message);
    void maddalenaArrowCollectMessageSaving(WMBusMessage res);
    void maddalenaArrowCollectNotifyError(int errorCode);
}
