package it.fenletec.mbwblue.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import it.fenletec.wmbus.WMBusMessage;

public interface MbwblueBTCallback {

    void mbwblueSaveMessage(@NonNull WMBusMessage tmp_wmbus, @NonNull String tmp_bt_mac);
    void mbwblueLogString(@NonNull String tmp_log);
    void mbwblueConnectionCheck(boolean tmp_ko);
    void mbwblueOnDeviceDisconnected(@NonNull BluetoothDevice tmp_dev);
}
