/*
 * Connects an Android Bluetooth library object and one of three meter readers, selected by
 * RadioModel, and passes their events on to app listeners. One of the init variants must run
 * first: initLib creates the Bluetooth object and the three weak listener maps, and each variant
 * then adds its reader and registers this object as that reader's callback. Readers send parsed
 * WMBusMessage telegrams back through the callback methods at the end of the class, and
 * messagesSaving splits each telegram into one volume reading plus a map of other records.
 * connect, disconnect and the key methods choose the reader by comparing radioModel. Listeners are
 * held only through WeakHashMap keys, so a listener that nothing else references stops receiving
 * events.
 */
package it.fenletec.walk_by.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import it.fenletec.maddalena_arrow_collect.MaddalenaArrowCollectReading;
import it.fenletec.maddalena_arrow_collect.callback.MaddalenaArrowCollectBTCallback;
import it.fenletec.maddalena_unico.MaddalenaUnicoReading;
import it.fenletec.maddalena_unico.callback.MaddalenaUnicoBTCallback;
import it.fenletec.maddalena_unico.service.State;
import it.fenletec.mbwblue.MBWBLUEReading;
import it.fenletec.mbwblue.callback.MbwblueBTCallback;
import it.fenletec.walk_by.WalkBySdkService;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.walk_by.bluetooth.utils.DelimiterReader;
import it.fenletec.wmbus.DataRecord;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

/**
 * Implements the decryption-log callback and the three reader callback interfaces, so each reader
 * can report back to this object and have its events reach the listener maps.
 */
class WalkByBluetoothWrap extends WalkBySdkService implements DecryptionLogCallback,
        MbwblueBTCallback, MaddalenaArrowCollectBTCallback, MaddalenaUnicoBTCallback {

    private final static String TAG = "WalkByBluetooth";
    /**
     * Created in initLib and left package-private; the Arrow Collect reader receives this same
     * instance in initLibMaddalena.
     */
    Bluetooth bluetooth;
    /**
     * Set by initLib; connect, disconnect, setEncryptionKeys and deleteEncryptionKeys compare
     * against it, so calling them before any init throws a NullPointerException.
     */
    private RadioModel radioModel;
    /**
     * The init variant creates only the reader that matches it; the other two fields stay null, so
     * the model passed to the variant must match the reader it builds.
     */
    private MBWBLUEReading mbwblueReading;
    private MaddalenaArrowCollectReading maddalenaArrowCollectReading;
    private MaddalenaUnicoReading maddalenaUnicoReading;
    /**
     * These three maps act as weak sets: each listener is a key with a null value, and an entry
     * drops out once the listener can no longer be reached anywhere else.
     */
    private WeakHashMap<WalkByBluetoothCallBack, Object> walkByBluetoothCallBackObjectWeakHashMap;
    private WeakHashMap<WalkByBluetoothConnectionCallBack, Object> walkByBluetoothConnectionCallBackObjectWeakHashMap;
    private WeakHashMap<WalkByBluetoothDiscoveringCallBack, Object> walkByBluetoothDiscoveringCallBackObjectWeakHashMap;
    /**
     * Null until setEncryptionKeys runs, and deleteEncryptionKeys sets it back to null; it holds
     * hex-decoded key bytes by key name.
     */
    private Map<String, byte[]> encryptionKey = null;
    /**
     * Becomes true in notifyInitCompleted, and isInitialized reports it; nothing here sets it back
     * to false.
     */
    private boolean initialized = false;

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Every other method relies on this having run. It replaces all three listener maps with new
     * empty ones, so any listener registered before a call here is dropped and must be registered
     * again afterwards.
     */
    void initLib(Context context, RadioModel radioModel) {
        this.radioModel = radioModel;
        walkByBluetoothCallBackObjectWeakHashMap = new WeakHashMap<>();
        walkByBluetoothConnectionCallBackObjectWeakHashMap = new WeakHashMap<>();
        walkByBluetoothDiscoveringCallBackObjectWeakHashMap = new WeakHashMap<>();

        bluetooth = new Bluetooth(context);
        // Sets DelimiterReader as the library's reader class for incoming data on every model,
        // before any connection exists.
        bluetooth.setReader(DelimiterReader.class);
        // Adapter power events go only to the connection listener group.
        bluetooth.setBluetoothCallback(new BluetoothCallback() {
            @Override
            public void onBluetoothTurningOn() {
                notifyBluetoothTurningOn();
            }

            @Override
            public void onBluetoothOn() {
                notifyBluetoothOn();
            }

            @Override
            public void onBluetoothTurningOff() {
                notifyBluetoothTurningOff();
            }

            @Override
            public void onBluetoothOff() {
                notifyBluetoothOff();
            }

            @Override
            public void onUserDeniedActivation() {
                notifyUserDeniedActivation();
            }
        });
        // Discovery events go to the discovering listener group; the library's discovery error
        // code also goes to that group through notifyError.
        bluetooth.setDiscoveryCallback(new DiscoveryCallback() {
            @Override
            public void onDiscoveryStarted() {
                notifyDiscoveryStarted();
            }

            @Override
            public void onDiscoveryFinished() {
                notifyDiscoveryFinished();
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                notifyDeviceFound(device);
            }

            @Override
            public void onDevicePaired(BluetoothDevice device) {
                notifyDevicePaired(device);
            }

            @Override
            public void onDeviceUnpaired(BluetoothDevice device) {
                notifyDeviceUnpaired(device);
            }

            @Override
            public void onError(int code) {
                notifyError(code);
            }
        });
        // Runs after both library callbacks are set up. It sets initialized and calls
        // initCompleted on whatever the general callback map holds at this point.
        notifyInitCompleted();
    }

    /**
     * Unlike the MBWBLUE variant, this one installs no DeviceCallback and does not hand over the
     * Bluetooth object, because connect and disconnect for this model go through
     * maddalenaUnicoReading.
     */
    void initLibUnico(Context context, RadioModel radioModel) {
        initLib(context, radioModel);
        maddalenaUnicoReading = new MaddalenaUnicoReading(radioModel);
        maddalenaUnicoReading.registerMaddalenaUnicoBTCallback(this);
    }

    void initLibMBWBLUE(Context context, RadioModel radioModel) {
        initLib(context, radioModel);
        mbwblueReading = new MBWBLUEReading(context, radioModel);
        mbwblueReading.registerMbwblueCallback(this);

        // Only this variant sets a DeviceCallback on the library. Disconnect and data events are
        // left empty here, and the reader reports them back through the mbwblue callback methods.
        bluetooth.setDeviceCallback(new DeviceCallback() {
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                notifyDeviceConnected(device);
                // Listeners hear about the connection first, and only then does the reader start
                // on the connected device.
                mbwblueReading.init(device);
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device, String message) {
            }

            @Override
            public void onMessage(byte[] message) {
            }

            @Override
            public void onError(int errorCode) {
                notifyError(errorCode);
            }

            @Override
            public void onConnectError(BluetoothDevice device, String message) {
                // Library connect failures reach connection listeners together with the device and
                // the library's message.
                notifyConnectionError(device, message);
            }
        });
    }

    void initLibMaddalena(Context context, RadioModel radioModel) {
        initLib(context, radioModel);
        maddalenaArrowCollectReading = new MaddalenaArrowCollectReading(context, radioModel);
        maddalenaArrowCollectReading.registerMaddalenaArrowCollectBTCallback(this);
        // The reader receives the same Bluetooth instance that connect() and the discovery
        // callbacks use.
        maddalenaArrowCollectReading.init(bluetooth);
    }

    /**
     * Turns one decoded telegram into listener events: the first VOLUME record becomes the single
     * WalkByModel, and every other record goes into a name-to-text map. Readers other than MBWBLUE
     * pass an empty rawMessage.
     */
    private void messagesSaving(WMBusMessage telegram, String rawMessage) {
        Log.i("WALKBY", telegram.toString());
        // Computed outside the try block, so an exception while reading the secondary address here
        // reaches the calling reader instead of the error log.
        String deviceId = telegram.getSecondaryAddress().getDeviceId().toString();
        try {
            List<WalkByModel> data = new ArrayList<>();
            HashMap<String, String> additional = new HashMap<>();
            for (DataRecord dataRecord : telegram.getVariableDataResponse().getDataRecords()) {
                // Only the first VOLUME record fills data. A second VOLUME record fails the
                // isEmpty test and falls into the else branch, where it is stored in additional
                // under the key "VOLUME".
                if (dataRecord.getDescription() == DataRecord.Description.VOLUME && data.isEmpty()) {
                    // Both branches build the WalkByModel from the manufacturer id,
                    // getDeviceId().toString() and the scaled value turned to text, so each
                    // produces the same strings.
                    if (telegram.getSecondaryAddress().getManufacturerId().equals("KAW") || telegram.getSecondaryAddress().getManufacturerId().equals("DME")) {
                        data.add(new WalkByModel(telegram.getSecondaryAddress().getManufacturerId(),
                                telegram.getSecondaryAddress().getDeviceId().toString(), "" + dataRecord.getScaledDataValue()));
                    } else {
                        data.add(new WalkByModel(telegram.getSecondaryAddress().getManufacturerId(),
                                deviceId, "" + dataRecord.getScaledDataValue()));
                    }
                } else {
                    // Records share a map key whenever their descriptions match, so the last
                    // record with a given description wins. A record with no data value is stored
                    // as the text "NULL".
                    if (dataRecord.getDataValue() != null) {
                        additional.put(dataRecord.getDescription().name(), dataRecord.getDataValue().toString());
                    } else {
                        additional.put(dataRecord.getDescription().name(), "NULL");
                    }
                }
            }
            // A telegram with no VOLUME record notifies no one, even if additional has entries.
            // The additional info, when present, always follows the message event.
            if (!data.isEmpty()) {
                notifyMessageReceived(data, rawMessage);
                if (!additional.isEmpty()) {
                    if (telegram.getSecondaryAddress().getManufacturerId().equals("KAW") || telegram.getSecondaryAddress().getManufacturerId().equals("DME")) {
                        notifyAdditionalInfoReceived(telegram.getSecondaryAddress().getDeviceId().toString(), additional, telegram.getSecondaryAddress().getManufacturerId(), rawMessage, telegram.getVariableDataResponse().getStatus());
                    } else {
                        notifyAdditionalInfoReceived(deviceId, additional, telegram.getSecondaryAddress().getManufacturerId(), rawMessage, telegram.getVariableDataResponse().getStatus());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while the records are walked goes to the general listeners as an
            // error-log line prefixed with the device id, and no further events are sent for that
            // telegram.
            notifyErrorLog("Device ID: " + deviceId + " Error: " + e.getMessage());
        }
    }

    /**
     * Decodes two hex characters into each byte: the first digit is shifted up four bits and the
     * second is added. For example, "0A1B" gives {10, 27}, since 0*16+10 = 10 and 1*16+11 = 27.
     */
    public byte[] hexStringToByteArray(String s) {
        try {
            int len = s.length();
            // Odd lengths make the last loop pass read one character past the end. The resulting
            // StringIndexOutOfBoundsException, like a NullPointerException for a null s, is caught
            // below.
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // Character.digit returns -1 for a non-hex character, and that -1 is folded into
                // the byte rather than rejected.
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        } catch (Exception e) {
            notifyErrorLog(e.getMessage());
            e.printStackTrace();
        }
        // Returned only after an exception, once the message has been sent to the error-log
        // listeners.
        return null;
    }


    /**
     * All notify methods share this pattern. They iterate over a copy so that a listener
     * unregistering during its callback cannot disturb the loop. The null check skips a null
     * listener stored by registering null, and it.remove() removes only from the copy, so
     * registrations are kept.
     */
    private void notifyErrorLog(String error) {
        WeakHashMap<WalkByBluetoothCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onErrorLog(error);
            }
            it.remove();
        }
    }


    /**
     * Sets the flag before notifying, so a listener checking isInitialized inside initCompleted
     * sees true.
     */
    private void notifyInitCompleted() {
        initialized = true;
        WeakHashMap<WalkByBluetoothCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().initCompleted();
            }
            it.remove();
        }
    }

    private void notifyConnectionCompleted() {
        WeakHashMap<WalkByBluetoothCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().connectionCompleted();
            }
            it.remove();
        }
    }

    /**
     * Sends the single-entry reading list together with the raw telegram text to the general
     * listeners.
     */
    private void notifyMessageReceived(List<WalkByModel> message, String rawMessage) {
        WeakHashMap<WalkByBluetoothCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onMessageReceived(message, rawMessage);
            }
            it.remove();
        }
    }

    /**
     * The status argument comes from the telegram's variable data response, unchanged.
     */
    private void notifyAdditionalInfoReceived(String uin, HashMap<String, String> additionalInfo, String manufacturer, String message, int status) {
        WeakHashMap<WalkByBluetoothCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onAdditionalInfoReceived(uin, additionalInfo, manufacturer, message, status);
            }
            it.remove();
        }
    }

    /**
     * Needs a prior init, since the map is created there. Registering the same listener twice
     * leaves a single entry, because the key is just replaced.
     */
    public void registerCallback(WalkByBluetoothCallBack walkByBluetoothCallBack) {
        walkByBluetoothCallBackObjectWeakHashMap.put(walkByBluetoothCallBack, null);
    }

    public void unregisterCallback(WalkByBluetoothCallBack walkByBluetoothCallBack) {
        walkByBluetoothCallBackObjectWeakHashMap.remove(walkByBluetoothCallBack);
    }

    /**
     * Right after adding the listener, refreshConnectionStatus may send onDeviceDisconnected to
     * every connection listener, not only the new one.
     */
    public void registerConnectionCallback(WalkByBluetoothConnectionCallBack walkByBluetoothConnectionCallBack) {
        walkByBluetoothConnectionCallBackObjectWeakHashMap.put(walkByBluetoothConnectionCallBack, null);
        refreshConnectionStatus();
    }

    public void unregisterConnectionCallback(WalkByBluetoothConnectionCallBack walkByBluetoothConnectionCallBack) {
        walkByBluetoothConnectionCallBackObjectWeakHashMap.remove(walkByBluetoothConnectionCallBack);
    }

    public void registerDiscoveringCallback(WalkByBluetoothDiscoveringCallBack walkByBluetoothDiscoveringCallBack) {
        walkByBluetoothDiscoveringCallBackObjectWeakHashMap.put(walkByBluetoothDiscoveringCallBack, null);
    }

    public void unregisterDiscoveringCallback(WalkByBluetoothDiscoveringCallBack walkByBluetoothDiscoveringCallBack) {
        walkByBluetoothDiscoveringCallBackObjectWeakHashMap.remove(walkByBluetoothDiscoveringCallBack);
    }

    /**
     * bluetooth.onStart() runs first in both branches. If the adapter is off, only the enable
     * dialog is shown, and a later onBluetoothOn just notifies listeners without starting a scan
     * from here.
     */
    public void startEnable(Activity activity) {
        bluetooth.onStart();
        if (bluetooth.isEnabled()) {
            startScanning();
        } else {
            bluetooth.showEnableDialog(activity);
        }
    }

    public void stop() {
        // Pairs with the onStart() call in startEnable.
        bluetooth.onStop();
        Log.i("BT_TEST", "Bluetooth onStop()");
    }

    /**
     * Acts as a toggle. When the active model is already connected, the call disconnects and
     * ignores the device argument, so a second call is needed to connect. Models other than the
     * three listed do nothing.
     */
    public void connect(BluetoothDevice device) {
        if (radioModel.equals(RadioModel.MBWBLUE)) {
            // For MBWBLUE the connection state is read from the reader's own flag rather than from
            // the library object.
            if (mbwblueReading.isGeaBTConnected) {
                mbwblueReading.BTDisconnect();
            } else {
                bluetooth.connectToDevice(device);
            }
        } else if (radioModel.equals(RadioModel.MADDALENA_ARROW_COLLECT)) {
            if (bluetooth.isConnected()) {
                try {
                    // Any exception from the shared disconnect path is only logged under the
                    // "connect" tag and is not sent to listeners.
                    disconnect();
                } catch (Exception e) {
                    Log.i("connect", "No device connected");
                }
            } else {
                bluetooth.connectToDevice(device);
            }
        } else if (radioModel.equals(RadioModel.MADDALENA_UNICO)) {
            // This model tracks its own connection State, separate from the library's isConnected.
            if (maddalenaUnicoReading.getState() == State.CONNECTED) {
                maddalenaUnicoReading.disconnect();
            } else {
                maddalenaUnicoReading.connect(device);
            }
        }
    }


    public void startScanning() {
        bluetooth.startScanning();
    }

    public void pairDevice(BluetoothDevice bluetoothDevice) {
        bluetooth.pair(bluetoothDevice);
    }

    public void stopScanning() {
        bluetooth.stopScanning();
    }

    public List<BluetoothDevice> getPairedDevices() {
        // Returns the library's list of paired devices unchanged.
        return bluetooth.getPairedDevices();
    }

    /**
     * Passes the call to the reader for the active model. Any exception from it, including a
     * NullPointerException when that reader was never built, is reported to listeners as one fixed
     * error-log message.
     */
    public void disconnect() {
        try {
            if (radioModel.equals(RadioModel.MBWBLUE)) {
                mbwblueReading.BTDisconnect();
            } else if (radioModel.equals(RadioModel.MADDALENA_ARROW_COLLECT)) {
                maddalenaArrowCollectReading.disconnect();
            } else if (radioModel.equals(RadioModel.MADDALENA_UNICO)) {
                maddalenaUnicoReading.disconnect();
            }
        } catch (Exception e) {
            notifyErrorLog("Bluetooth or Socket NULL on device disconnect");
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The following methods use the notifyErrorLog pattern, aimed at the connection listener
     * group.
     */
    private void notifyBluetoothTurningOn() {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onBluetoothTurningOn();
            }
            it.remove();
        }
    }

    private void notifyBluetoothOn() {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onBluetoothOn();
            }
            it.remove();
        }
    }

    private void notifyBluetoothTurningOff() {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onBluetoothTurningOff();
            }
            it.remove();
        }
    }

    private void notifyBluetoothOff() {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onBluetoothOff();
            }
            it.remove();
        }
    }

    private void notifyUserDeniedActivation() {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onUserDeniedActivation();
            }
            it.remove();
        }
    }

    private void notifyDeviceConnected(BluetoothDevice device) {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDeviceConnected(device);
            }
            it.remove();
        }
    }

    /**
     * Passes a device given as text to the String overload of onDeviceConnected on connection
     * listeners.
     */
    private void notifyDeviceConnected(String device) {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDeviceConnected(device);
            }
            it.remove();
        }
    }

    private void notifyDeviceDisconnected(BluetoothDevice device, String message) {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDeviceDisconnected(device, message);
            }
            it.remove();
        }
    }

    /**
     * This overload takes no arguments and is used by refreshConnectionStatus, where no device
     * object exists.
     */
    private void notifyDeviceDisconnected() {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDeviceDisconnected();
            }
            it.remove();
        }
    }

    private void notifyConnectionError(BluetoothDevice device, String message) {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onConnectionError(device, message);
            }
            it.remove();
        }
    }

    /**
     * The following methods aim the same pattern at the discovering listener group.
     */
    private void notifyDiscoveryStarted() {
        WeakHashMap<WalkByBluetoothDiscoveringCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothDiscoveringCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothDiscoveringCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothDiscoveringCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDiscoveryStarted();
            }
            it.remove();
        }


    }

    private void notifyDiscoveryFinished() {
        WeakHashMap<WalkByBluetoothDiscoveringCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothDiscoveringCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothDiscoveringCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothDiscoveringCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDiscoveryFinished();
            }
            it.remove();
        }

    }

    private void notifyDeviceFound(BluetoothDevice device) {
        WeakHashMap<WalkByBluetoothDiscoveringCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothDiscoveringCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothDiscoveringCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothDiscoveringCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDeviceFound(device);
            }
            it.remove();
        }


    }

    private void notifyDevicePaired(BluetoothDevice device) {
        WeakHashMap<WalkByBluetoothDiscoveringCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothDiscoveringCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothDiscoveringCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothDiscoveringCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDevicePaired(device);
            }
            it.remove();
        }

    }

    private void notifyDeviceUnpaired(BluetoothDevice device) {
        WeakHashMap<WalkByBluetoothDiscoveringCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothDiscoveringCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothDiscoveringCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothDiscoveringCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onDeviceUnpaired(device);
            }
            it.remove();
        }

    }

    /**
     * Error codes reach this group from library discovery, the MBWBLUE device callback and both
     * Maddalena readers, so a code alone does not show its source.
     */
    private void notifyError(int code) {
        WeakHashMap<WalkByBluetoothDiscoveringCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothDiscoveringCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothDiscoveringCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothDiscoveringCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().onError(code);
            }
            it.remove();
        }

    }

    /**
     * Passes the connection status that the MBWBLUE reader reports through mbwblueConnectionCheck.
     */
    private void notifyConnectionCheck(boolean status) {
        WeakHashMap<WalkByBluetoothConnectionCallBack, Object> tempMap = new WeakHashMap<>(walkByBluetoothConnectionCallBackObjectWeakHashMap);
        Iterator<Map.Entry<WalkByBluetoothConnectionCallBack, Object>> it = tempMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WalkByBluetoothConnectionCallBack, Object> pair = it.next();
            if (pair.getKey() != null) {
                pair.getKey().connectionCheck(status);
            }
            it.remove();
        }
    }



    /**
     * Builds a new map on every call, so keys from earlier calls are dropped. A null eKey throws
     * before any map is pushed to a reader.
     */
    public void setEncryptionKeys(Map<String, String> eKey) {
        encryptionKey = new HashMap<>();
        for (Map.Entry<String, String> entry : eKey.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A value that fails to decode is stored as null, because hexStringToByteArray returns
            // null after logging.
            encryptionKey.put(key, hexStringToByteArray(value));
            try {
                // An odd-length key is stored twice, once as given and once with a leading zero.
                // For example, "ABC" and "0ABC" both map to the same decoded bytes.
                if (key.length() % 2 != 0) {
                    key = "0" + key;
                    encryptionKey.put(key, hexStringToByteArray(value));
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyErrorLog(e.getMessage());
            }
        }
        // The whole map goes only to the reader of the active model, and that reader must have
        // been built by the matching init variant.
        if (radioModel.equals(RadioModel.MBWBLUE)) {
            mbwblueReading.setEncryptionKeys(encryptionKey);
        } else if (radioModel.equals(RadioModel.MADDALENA_ARROW_COLLECT)) {
            maddalenaArrowCollectReading.setEncryptionKeys(encryptionKey);
        } else if (radioModel.equals(RadioModel.MADDALENA_UNICO)) {
            maddalenaUnicoReading.setEncryptionKeys(encryptionKey);
        }
    }

    /**
     * Clears the local map and tells only the active model's reader to drop its keys.
     */
    public void deleteEncryptionKeys() {
        encryptionKey = null;
        if (radioModel.equals(RadioModel.MBWBLUE)) {
            mbwblueReading.deleteEncryptionKeys();
        } else if (radioModel.equals(RadioModel.MADDALENA_ARROW_COLLECT)) {
            maddalenaArrowCollectReading.deleteEncryptionKeys();
        } else if (radioModel.equals(RadioModel.MADDALENA_UNICO)) {
            maddalenaUnicoReading.deleteEncryptionKeys();
        }
    }

    /**
     * Uses the library's connection state, and sends only the disconnected event; being connected
     * sends nothing.
     */
    private void refreshConnectionStatus() {
        if (!bluetooth.isConnected()) {
            notifyDeviceDisconnected();
        }
    }

    /**
     * Returns this object, so decryption errors passed to onErrorLog reach the general listeners
     * as error-log lines.
     */
    public DecryptionLogCallback getCallBack() {
        return this;
    }


    @Override
    public void onErrorLog(String error) {
        notifyErrorLog(error);
    }

    @Override
    public void mbwblueSaveMessage(WMBusMessage telegram, String rawMessage) {
        // MBWBLUE is the only reader that supplies the raw telegram text here.
        messagesSaving(telegram, rawMessage);
    }

    @Override
    public void mbwblueLogString(String log) {
        notifyErrorLog(log);
    }

    @Override
    public void mbwblueConnectionCheck(boolean status) {
        notifyConnectionCheck(status);
    }

    @Override
    public void mbwblueOnDeviceDisconnected(BluetoothDevice device) {
        // The reader supplies no reason, so listeners receive a fixed message.
        notifyDeviceDisconnected(device, "Device disconnected");

    }

    @Override
    public void maddalenaArrowCollectDeviceConnected(BluetoothDevice device) {
        notifyDeviceConnected(device);

    }

    @Override
    public void maddalenaArrowCollectDeviceDisconnected(BluetoothDevice device, String reason) {
        notifyDeviceDisconnected(device, reason);
    }

    @Override
    public void maddalenaArrowCollectErrorLog(String error) {
        notifyErrorLog(error);
    }

    @Override
    public void maddalenaArrowCollectConnectionError(BluetoothDevice device, String error) {
        notifyConnectionError(device, error);
    }

    @Override
    public void maddalenaArrowCollectMessageSaving(WMBusMessage parsed) {
        // No raw text is available from this reader, so listeners get an empty rawMessage.
        messagesSaving(parsed, "");
    }

    @Override
    public void maddalenaArrowCollectNotifyError(int code) {
        notifyError(code);
    }

    @Override
    public void maddalenaUnicoDeviceConnected(BluetoothDevice device) {
        notifyDeviceConnected(device);

    }

    @Override
    public void maddalenaUnicoDeviceDisconnected(BluetoothDevice device, String reason) {
        notifyDeviceDisconnected(device, reason);
    }

    @Override
    public void maddalenaUnicoErrorLog(String error) {
        notifyErrorLog(error);
    }

    @Override
    public void maddalenaUnicoConnectionError(BluetoothDevice device, String error) {
        notifyConnectionError(device, error);
    }

    @Override
    public void maddalenaUnicoMessageSaving(WMBusMessage parsed) {
        // As with Arrow Collect, listeners get an empty rawMessage.
        messagesSaving(parsed, "");
    }

    @Override
    public void maddalenaUnicoNotifyError(int code) {
        notifyError(code);
    }

    @Override
    public void maddalenaUnicoHexArrived(String hex) {

    }
}
