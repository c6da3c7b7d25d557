/*
 * Declares the events BluetoothService sends its listeners: connection changes, errors, decoded
 * messages, and each raw chunk read from the socket as a hex string, which MaddalenaUnicoReading
 * buffers and decodes.
 */
package it.fenletec.maddalena_unico.callback;

import android.bluetooth.BluetoothDevice;

import it.fenletec.wmbus.WMBusMessage;

public interface MaddalenaUnicoBTCallback {
    void maddalenaUnicoDeviceConnected(BluetoothDevice device);
    void maddalenaUnicoDeviceDisconnected(BluetoothDevice device, String message);
    void maddalenaUnicoErrorLog(String error);
    void maddalenaUnicoConnectionError(BluetoothDevice device, String message);
    void maddalenaUnicoMessageSaving(WMBusMessage res);
    void maddalenaUnicoNotifyError(int errorCode);
    void maddalenaUnicoHexArrived(String hex);
}
