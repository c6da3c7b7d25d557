package it.fenletec.walk_by.bluetooth;

/**
 * Package-private, so only code in it.fenletec.walk_by.bluetooth can reference this class.
 */
class WalkByBluetoothMethod extends WalkByBluetoothWrap {

    private static final String TAG = "WalkByBluetooth";
}
