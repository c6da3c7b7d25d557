/*
 * The two connection states BluetoothService reports through getState.
 */
package it.fenletec.maddalena_unico.service;

public enum State {
    CONNECTED,
    DISCONNECTED
}
