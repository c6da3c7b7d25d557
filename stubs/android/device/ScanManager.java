// Stand-in for the Unitech/Urovo scan engine SDK (android.device.ScanManager), which only exists
// on the device. It keeps the engine's state and its parameters; a decoded barcode reaches the app
// as the broadcast named by parameter 200000 (extras "barcode" byte[] and "length" int), sent by
// the device's scan service.
package android.device;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {

    private final Map<Integer, String> parameters = new HashMap<>();
    private boolean open = false;
    private boolean decoding = false;
    private int outputMode = 1;

    public ScanManager() {
        parameters.put(200000, "android.intent.ACTION_DECODE_DATA");
        parameters.put(200002, "barcode_string");
    }

    public boolean openScanner() {
        open = true;
        return true;
    }

    public boolean closeScanner() {
        open = false;
        decoding = false;
        return true;
    }

    public boolean startDecode() {
        decoding = true;
        return true;
    }

    public boolean stopDecode() {
        decoding = false;
        return true;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = parameters.get(ids[i]);
        }
        return values;
    }
}
