/*
 * Turns the hex stream from a Bluetooth device into decoded WMBusMessage objects and passes them,
 * along with connection events, to registered listeners. connect creates a BluetoothService and
 * registers this object as its listener, so the service's read thread calls
 * maddalenaUnicoHexArrived with each chunk. Chunks pile up in one buffer, and nothing is decoded
 * until a fixed start marker has been seen. After that the buffer is split into telegrams, each
 * checked against its length byte and decoded with the current keys and radio model. Other service
 * events are forwarded unchanged to this object's own listeners.
 */
package it.fenletec.maddalena_unico;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.maddalena_unico.callback.MaddalenaUnicoBTCallback;
import it.fenletec.maddalena_unico.service.BluetoothService;
import it.fenletec.maddalena_unico.service.State;
import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class MaddalenaUnicoReading implements DecryptionLogCallback, MaddalenaUnicoBTCallback {

    /**
     * Passed to every decode; setEncryptionKeys replaces the whole map, and deleteEncryptionKeys
     * leaves null, which decode then receives.
     */
    private Map<String, byte[]> keys = new HashMap<>();
    private RadioModel radioModel;
    /**
     * Listeners are weak keys with null values, so a garbage-collected listener drops out without
     * being unregistered, and registering the same one twice keeps one entry.
     */
    private WeakHashMap<MaddalenaUnicoBTCallback, Object> MaddalenaUnicoBTCallbackObjectWeakHashMap;
    private BluetoothService bluetoothService;
    /**
     * Set once the start marker is found and never cleared in this class, so later connects skip
     * the marker check.
     */
    private boolean isStreamingStarted = false;


    /**
     * Hex characters received but not yet decoded; before the marker it holds everything read so
     * far.
     */
    private String totalMessage = "";

    public MaddalenaUnicoReading(RadioModel radioModel) {
        this.radioModel = radioModel;
        this.MaddalenaUnicoBTCallbackObjectWeakHashMap = new WeakHashMap<>();
    }

    private String checkStartStream(String totalMessage) {
        try {
            // The buffer must be longer than 24 characters, so a buffer holding only the marker
            // waits for the next chunk. Only a buffer that starts with the marker counts;
            // otherwise each chunk is appended and the check is repeated from the start.
            if (totalMessage.length() > 24 && totalMessage.substring(0, 24).equals("FF080001008004400034FE68")) {
                Log.i("UNICO", "Stream started!");
                totalMessage = totalMessage.replace("FF080001008004400034FE68", "");
                isStreamingStarted = true;
                return totalMessage;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return totalMessage;
    }

    private void decryptMessages(String totalMessage) {

        try {
            // Keys and radio model are read at call time, so a key change applies from the next
            // telegram; the log callback is this object, whose onErrorLog drops the text.
            WMBusMessage m = WMBusMessage.decode(HexUtils.hexToBytes(totalMessage), null,
                    keys,
                    radioModel, getCallBack());

            // Data records are decoded before listeners see the message; a DecodingException from
            // either step is reported as an error log and the telegram is dropped, while other
            // exceptions reach the caller's handler.
            m.getVariableDataResponse().decode();
            notifyMaddalenaUnicoMessageSaving(m);
        } catch (DecodingException e) {
            notifyMaddalenaUnicoErrorLog(e.getMessage());
            e.printStackTrace();
        }
    }

    // The first byte of a message holds its length (excluding itself); result is in hex characters
    private int getMessageLength(String hex) {
        int dataLenght =0;
        if (hex != null && hex.length() >= 2) {
            byte[] byteArray = HexUtils.hexToBytes(hex);
            // Example: for "0A1122..." the byte 0x0A is 10, plus 1 gives 11 bytes, returned as 22
            // characters; null or fewer than two characters gives 0.
            dataLenght = Integer.parseInt(HexUtils.bytesToHex(new byte[]{byteArray[0]}), 16) + 1;
        }
        return dataLenght * 2;
    }

    /**
     * Hands this object to the decoder as its log sink.
     */
    private DecryptionLogCallback getCallBack() {
        return this;
    }

    /**
     * Decryption log messages are ignored.
     */
    @Override
    public void onErrorLog(String msg) {
    }

    public void registerMaddalenaUnicoBTCallback(MaddalenaUnicoBTCallback callback) {
        MaddalenaUnicoBTCallbackObjectWeakHashMap.put(callback, null);
    }

    public void unregisterMaddalenaUnicoBTCallback(MaddalenaUnicoBTCallback callback) {
        MaddalenaUnicoBTCallbackObjectWeakHashMap.remove(callback);
    }

    void notifyMaddalenaUnicoDeviceConnected(BluetoothDevice device) {
        // Listeners are called on a copy, so one may register or unregister during the call
        // without breaking the loop; i.remove only empties the copy, and a cleared weak key is
        // skipped.
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet().iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoDeviceConnected(device);
            }
        }
    }


    void notifyMaddalenaUnicoDeviceDisconnected(BluetoothDevice device, String message) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet().iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoDeviceDisconnected(device, message);
            }
        }
    }

    void notifyMaddalenaUnicoErrorLog(String error) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet().iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoErrorLog(error);
            }
        }
    }

    void notifyMaddalenaUnicoConnectionError(BluetoothDevice device, String message) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet().iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoConnectionError(device, message);
            }
        }
    }

    void notifyMaddalenaUnicoMessageSaving(WMBusMessage res) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet().iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoMessageSaving(res);
            }
        }
    }

    void notifyMaddalenaUnicoNotifyError(int errorCode) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet().iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoNotifyError(errorCode);
            }
        }
    }

    /**
     * The map is stored as given, so later changes the caller makes to it reach decoding.
     */
    public void setEncryptionKeys(Map<String, byte[]> keys) {
        this.keys = keys;
    }

    public void deleteEncryptionKeys() {
        this.keys = null;
    }

    /**
     * Needs an earlier connect, since bluetoothService is null before it; stop sends a "stop"
     * disconnect notice to this reading, which forwards it to listeners.
     */
    public void disconnect() {
        bluetoothService.stop();
        unregisterMaddalenaUnicoBTCallback(this);

    }

    /**
     * The previous service, if any, is stopped without telling this reading before being replaced.
     */
    public void connect(BluetoothDevice device) {
        if (bluetoothService != null) {
            bluetoothService.unregisterMaddalenaUnicoBTCallback(this);
            bluetoothService.stop();
        }
        this.bluetoothService = new BluetoothService(device);
        // Registered before connect starts the worker thread, so no event from the new connection
        // is missed.
        bluetoothService.registerMaddalenaUnicoBTCallback(this);
        bluetoothService.connect();
    }

    @Override
    public void maddalenaUnicoDeviceConnected(BluetoothDevice device) {
        // Service events reach this reading's own listeners through these forwarders.
        notifyMaddalenaUnicoDeviceConnected(device);
    }

    @Override
    public void maddalenaUnicoDeviceDisconnected(BluetoothDevice device, String message) {
        notifyMaddalenaUnicoDeviceDisconnected(device, message);
    }

    @Override
    public void maddalenaUnicoErrorLog(String error) {
        notifyMaddalenaUnicoErrorLog(error);
    }

    @Override
    public void maddalenaUnicoConnectionError(BluetoothDevice device, String message) {
        notifyMaddalenaUnicoConnectionError(device, message);
    }

    /**
     * Left empty because decoded messages come from decryptMessages here, not from the service.
     */
    @Override
    public void maddalenaUnicoMessageSaving(WMBusMessage res) {

    }

    @Override
    public void maddalenaUnicoNotifyError(int errorCode) {
        notifyMaddalenaUnicoNotifyError(errorCode);
    }

    /**
     * Appends each chunk and strips the start marker once. It then splits on "1668", which drops
     * the separator, and decodes each piece whose length matches its leading length byte. A piece
     * that doesn't match becomes the new buffer and waits for more data; the pieces after a short
     * one are joined to it, separator included, until the length is reached.
     */
    @Override
    public void maddalenaUnicoHexArrived(String hex) {
        Log.i("HEX", hex);
        totalMessage += hex;
        if (!isStreamingStarted) {
            totalMessage = checkStartStream(totalMessage);
        }
        if (isStreamingStarted) {
            try {

                // String.split drops trailing empty pieces, so a buffer ending with the separator
                // leaves no empty piece at the end.
                String[] pieces = totalMessage.split("1668");
                // Decoded pieces leave the buffer, so only an incomplete piece is kept for the next read.
                totalMessage = "";
                for (String s : pieces) {
                    // A piece shorter than its length was cut at a 1668 inside its telegram, so the
                    // next piece goes on it.
                    if (totalMessage.length() < getMessageLength(totalMessage)) {
                        s = totalMessage + "1668" + s;
                    }
                    // Example: for pieces "03AABBCC", "05AA" and "BBCC", the first has 8
                    // characters and its length byte gives (3+1)*2 = 8, so it is decoded. "05AA"
                    // needs 12 characters and waits. "BBCC" is then joined into "05AA1668BBCC",
                    // which has 12 characters and is decoded.
                    int msgLenght = getMessageLength(s);
                    if (s.length() == msgLenght) {
                        decryptMessages(s);
                        totalMessage = "";
                    } else {
                        // A piece longer than its length byte is also kept here, but the next
                        // piece is not joined to it and replaces it.
                        totalMessage = s;
                    }
                }

            } catch (Exception e) {
                // Any other exception stops the loop: the remaining pieces are not processed, and
                // the buffer keeps whatever it held at that point.
                notifyMaddalenaUnicoErrorLog(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Before the first connect there is no service, so DISCONNECTED is reported.
     */
    public State getState() {
        if (bluetoothService != null)
            return bluetoothService.getState();
        else
            return State.DISCONNECTED;
    }
}
