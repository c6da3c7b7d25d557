package it.fenletec.walk_by.bluetooth.entity;

/**
 * One meter reading taken from a telegram.
 */
public class WalkByModel {

    private final String serial;
    private final String value;

    public WalkByModel(String manufacturerId, String deviceId, String value) {
        this.serial = deviceId;
        this.value = value;
    }

    /**
     * The device id of the telegram's address.
     */
    public String getSerial() {
        return serial;
    }

    public String getValue() {
        return value;
    }
}
