package it.fenletec.wmbus;

import org.openmuc.jmbus.SecondaryAddress;
import org.openmuc.jmbus.VariableDataStructure;

import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.HashMap;
import java.util.Map;

/**
 * A wireless M-Bus telegram (EN 13757-4) as a receiver hands it on: L-field, C-field, the
 * manufacturer and address of the sender, then the application data from the CI field on, with
 * no CRC blocks.
 */
public class WMBusMessage {

    private final Integer signalStrengthInDBm;
    private final int controlField;
    private final SecondaryAddress secondaryAddress;
    private final VariableDataResponse variableDataResponse;

    private WMBusMessage(Integer signalStrengthInDBm, int controlField, SecondaryAddress secondaryAddress,
                         VariableDataResponse variableDataResponse) {
        this.signalStrengthInDBm = signalStrengthInDBm;
        this.controlField = controlField;
        this.secondaryAddress = secondaryAddress;
        this.variableDataResponse = variableDataResponse;
    }

    /**
     * Reads the link layer header. The application data is read later, by
     * getVariableDataResponse().decode().
     *
     * @param keys AES keys by device id (the 8 BCD digits of the address, as
     *             getDeviceId().toString() gives them); may be null
     */
    public static WMBusMessage decode(byte[] buffer, Integer signalStrengthInDBm, Map<String, byte[]> keys,
                                      RadioModel radioModel, DecryptionLogCallback logCallback)
            throws DecodingException {
        // the header runs up to the CI field at byte 10
        if (buffer.length < 11) {
            throw new DecodingException("Byte buffer has only a length of " + buffer.length
                    + ", shorter than a telegram header.");
        }
        int length = buffer[0] & 0xff;
        if (length > buffer.length - 1) {
            throw new DecodingException("Byte buffer has only a length of " + buffer.length
                    + " while the specified length field is " + length + ".");
        }
        int controlField = buffer[1] & 0xff;
        SecondaryAddress address = SecondaryAddress.newFromWMBusHeader(buffer, 2);

        String deviceId = address.getDeviceId().toString();
        Map<SecondaryAddress, byte[]> keyMap = new HashMap<>();
        byte[] key = keys == null ? null : keys.get(deviceId);
        if (key != null) {
            keyMap.put(address, key);
        }
        VariableDataStructure structure = new VariableDataStructure(buffer, 10, length - 9, address, keyMap);
        return new WMBusMessage(signalStrengthInDBm, controlField, address,
                new VariableDataResponse(structure, address.getManufacturerId() + " " + deviceId,
                        key != null, radioModel, logCallback));
    }

    public SecondaryAddress getSecondaryAddress() {
        return secondaryAddress;
    }

    public VariableDataResponse getVariableDataResponse() {
        return variableDataResponse;
    }

    @Override
    public String toString() {
        return "control field: " + String.format("0x%02X", controlField)
                + (signalStrengthInDBm != null ? ", RSSI: " + signalStrengthInDBm : "")
                + "\nsecondary address: {" + secondaryAddress + "}\n" + variableDataResponse;
    }
}
