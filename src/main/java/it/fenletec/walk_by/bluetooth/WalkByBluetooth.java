package it.fenletec.walk_by.bluetooth;

import android.content.Context;

import it.fenletec.wmbus.config.RadioModel;

/**
 * The application's entry to the receivers: it sets up the reading of the given model and sends
 * its data to the given callback.
 */
public class WalkByBluetooth extends WalkByBluetoothMethod {

    private WalkByBluetoothConnectionCallBack btConnectionCallBack;

    public WalkByBluetooth(Context context, RadioModel radioModel, WalkByBluetoothCallBack callBack) {
        if (radioModel == RadioModel.MBWBLUE) {
            initLibMBWBLUE(context, radioModel);
        } else if (radioModel == RadioModel.MADDALENA_ARROW_COLLECT) {
            initLibMaddalena(context, radioModel);
        } else if (radioModel == RadioModel.MADDALENA_UNICO) {
            initLibUnico(context, radioModel);
        }
        registerCallback(callBack);
    }

    /**
     * Starts following the adapter's state.
     */
    public void start() {
        bluetooth.onStart();
    }

    public void registerBtConnectionCallback(WalkByBluetoothConnectionCallBack callBack) {
        btConnectionCallBack = callBack;
        registerConnectionCallback(callBack);
    }

    /**
     * Removes the listener given to registerBtConnectionCallback.
     */
    public void unregisterBtConnectionCallback() {
        unregisterConnectionCallback(btConnectionCallBack);
    }
}
