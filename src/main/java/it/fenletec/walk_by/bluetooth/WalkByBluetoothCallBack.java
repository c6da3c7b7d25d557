package it.fenletec.walk_by.bluetooth;

import it.fenletec.walk_by.bluetooth.entity.WalkByModel;

import java.util.HashMap;
import java.util.List;

/**
 * Data events: readings, the other records of a telegram, and log texts.
 */
public interface WalkByBluetoothCallBack {

    void onErrorLog(String error);

    default void initCompleted() {
    }

    default void connectionCompleted() {
    }

    void onMessageReceived(List<WalkByModel> messageArray, String rawMessage);

    /**
     * @param uin        the device id of the telegram
     * @param rawMessage the telegram as hex, empty where the receiver path has none
     * @param status     the status byte of the telegram
     */
    void onAdditionalInfoReceived(String uin, HashMap<String, String> additionalInfo, String manufacturer,
                                  String rawMessage, int status);
}
