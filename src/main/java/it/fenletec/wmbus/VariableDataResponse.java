package it.fenletec.wmbus;

import org.openmuc.jmbus.EncryptionMode;
import org.openmuc.jmbus.VariableDataStructure;

import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The application part of a telegram (from the CI field on). decode() decrypts it with the key
 * found for the telegram's device and reads its data records.
 */
public class VariableDataResponse {

    private final VariableDataStructure structure;
    private final String device;
    private final boolean keyFound;
    private final RadioModel radioModel;
    private final DecryptionLogCallback logCallback;

    VariableDataResponse(VariableDataStructure structure, String device, boolean keyFound,
                         RadioModel radioModel, DecryptionLogCallback logCallback) {
        this.structure = structure;
        this.device = device;
        this.keyFound = keyFound;
        this.radioModel = radioModel;
        this.logCallback = logCallback;
    }

    /**
     * A telegram that is encrypted but can't be decrypted (no key, or a key that doesn't give the
     * 2F2F check bytes) is also told to the log callback.
     */
    public void decode() throws DecodingException {
        try {
            structure.decode();
        } catch (org.openmuc.jmbus.DecodingException e) {
            EncryptionMode mode = structure.getEncryptionMode();
            if (mode != null && mode != EncryptionMode.NONE) {
                logCallback.onErrorLog(radioModel + ": decryption failed for " + device
                        + (keyFound ? " (wrong key?)" : " (no key)"));
            }
            throw new DecodingException(e.getMessage(), e);
        }
    }

    public List<DataRecord> getDataRecords() {
        List<DataRecord> records = new ArrayList<>();
        for (org.openmuc.jmbus.DataRecord record : structure.getDataRecords()) {
            records.add(new DataRecord(record));
        }
        return records;
    }

    /**
     * The status byte of the telegram's header.
     */
    public int getStatus() {
        return structure.getStatus();
    }

    @Override
    public String toString() {
        return structure.toString();
    }
}
