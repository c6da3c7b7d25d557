package it.fenletec.wmbus.callback;

/**
 * Receives the decoder's messages about telegrams it could not decrypt.
 */
public interface DecryptionLogCallback {
    void onErrorLog(String message);
}
