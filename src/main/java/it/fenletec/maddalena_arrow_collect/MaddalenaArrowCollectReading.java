/*
 * Drives a Bluetooth link to a collector device that relays wireless M-Bus telegrams: once
 * connected it sends an empty request every two seconds, and each incoming frame is unescaped,
 * turned from hex text into bytes and decoded with the stored keys and radio model. Results and
 * events go to every callback registered in a weak set, so listeners are not kept alive by this
 * object. The caller builds the object, calls init with a Bluetooth instance and registers
 * callbacks before connecting; sendMessage and disconnect need init first. The object is also the
 * decoder's log callback and forwards its messages as error logs.
 */
package it.fenletec.maddalena_arrow_collect;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.maddalena_arrow_collect.callback.MaddalenaArrowCollectBTCallback;
import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.DeviceCallback;

public class MaddalenaArrowCollectReading implements DecryptionLogCallback {

    private static final String PREFERENCES = "PREFERENCES_MADDALENA_ARROW_COLLECT";
    /**
     * Opened and emptied on every connection; nothing else in this class reads it.
     */
    private SharedPreferences sharedPreferences=null;
    /**
     * Decryption keys passed to WMBusMessage.decode for each frame; null until setEncryptionKeys
     * is called and again after deleteEncryptionKeys.
     */
    private Map<String, byte[]> keys;
    private Context context;
    /**
     * Used as a weak set: values are always null and only keys matter, so a listener no longer
     * referenced elsewhere drops out without being unregistered.
     */
    private WeakHashMap<MaddalenaArrowCollectBTCallback, Object> maddalenaArrowCollectBTCallbackObjectWeakHashMap;
    private Bluetooth bluetooth;
    /**
     * Holds the two-second polling subscription; created in onDeviceConnected and disposed in
     * onDeviceDisconnected.
     */
    private CompositeDisposable compositeDisposable;
    private RadioModel radioModel;


    //region Public methods

    /**
     * Costruttore della classe, da utilizzare all'interno dell'activity
     * @param context Contesto di riferimento
     * @param radioModel Modello del radio con cui è configurato il dispositivo
     * */
    public MaddalenaArrowCollectReading(Context context, RadioModel radioModel) {
        this.context=context;
        this.radioModel=radioModel;
        maddalenaArrowCollectBTCallbackObjectWeakHashMap = new WeakHashMap<>();
    }

    /**
     * Metodo per inizializzare l'attivatore con il DeviceCallback
     * @param bluetooth istanza di riferimento del bluetooth
     * */
    public void init(Bluetooth bluetooth) {
        // Must run before sendMessage or disconnect, which use this field without a null check.
        this.bluetooth=bluetooth;
        this.bluetooth.setDeviceCallback(new DeviceCallback() {
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                notifyMaddalenaArrowCollectDeviceConnected(device);
                // Stored preferences are wiped at the start of each connection.
                sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                sharedPreferences.edit().clear().apply();
                // Sends one request right away, since the interval below first fires only after
                // two seconds.
                sendMessage(new byte[]{});
                compositeDisposable = new CompositeDisposable();
                // Repeats the empty request every two seconds on the main thread until
                // onDeviceDisconnected disposes it; the timing value from timeInterval is not
                // used.
                compositeDisposable.add(Observable
                        .interval(2L, TimeUnit.SECONDS)
                        .timeInterval()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(longTimed -> {
                            sendMessage(new byte[]{});
                            Log.i("WALKBY", "REQUEST INFO MADDALENA");
                        })
                );
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device, String message) {
                notifyMaddalenaArrowCollectDeviceDisconnected(device, message);
                Log.e("BT_TEST", "Device disconnected: " + device.toString() + " Message: " + message);
                // Relies on onDeviceConnected having created the disposable; disposing it stops
                // the polling.
                compositeDisposable.dispose();
            }

            @Override
            public void onMessage(byte[] message) {

                notifyMaddalenaArrowCollectErrorLog("onMessage -> message read: " + HexUtils.bytesToHex(message));
                Log.i("MESSAGE READ", Arrays.toString(message));
                // Unescaping works on the spaced hex text so each pattern can only match whole
                // bytes, and the spaces are stripped afterwards. For example bytes 68 10 82 16
                // become the string 680216.
                String messageReadString = byteStuffing(HexUtils.bytesToHexWithSpaces(message)).replace(" ", "");
                messageReadString = removeBeginFrameData(messageReadString);
                notifyMaddalenaArrowCollectErrorLog("onMessage -> message without start and after stuffing: " + messageReadString);
                Log.i("MESSAGE CHANGED", messageReadString);
                if (!messageReadString.contains("") && !messageReadString.contains("")) {
                    //getting m-bus message
                    try {
                        // keys may be null here; this object is passed as the decoder's log
                        // callback, so the decoder's messages reach listeners through onErrorLog.
                        WMBusMessage telegram = WMBusMessage.decode(hexStringToByteArray(messageReadString), null, keys, radioModel, getCallBack());
                        if(telegram!=null && telegram.getSecondaryAddress()!=null && telegram.getSecondaryAddress().getDeviceId()!=null)
                            notifyMaddalenaArrowCollectErrorLog("onMessage -> device read: "+telegram.getSecondaryAddress().getDeviceId());
                        Log.i("TEST ATTIVAZIONE", telegram.getSecondaryAddress().getManufacturerId() + " -> " + telegram.getSecondaryAddress().getDeviceId() + " -> " + messageReadString);
                        //decoding variable data response
                        telegram.getVariableDataResponse().decode();
                        notifyMaddalenaArrowCollectMessageSaving(telegram);
                    } catch (DecodingException e) {
                        e.printStackTrace();
                        Log.e("WALK-BY", e.getMessage());
                    }
                }
            }

            // Library errors and failed connections are only forwarded to listeners; polling is
            // left as it is.
            @Override
            public void onError(int errorCode) {
                notifyMaddalenaArrowCollectNotifyError(errorCode);
            }

            @Override
            public void onConnectError(BluetoothDevice device, String message) {
                notifyMaddalenaArrowCollectConnectionError(device, message);
            }
        });
    }

    /**
     * Undoes the escape sequences that start with byte 10: 10 82 becomes 02, 10 83 becomes 03, 10
     * 90 becomes 10. The 10 90 rule runs last; run first, the input 10 90 82 would become 10 82
     * and then wrongly 02.
     */
    private String byteStuffing(String input){
        input = input.replaceAll("10 82", "02");
        input = input.replaceAll("10 83", "03");
        input = input.replaceAll("10 90", "10");
        return input;
    }

    private String removeBeginFrameData(String input){
        return input.replaceAll("", "");
    }

    /**
     * Metodo di supporto per l'invio di opportuni messaggi di attivazione
     * @param msg contenuto del messaggio da inviare
     * */
    public void sendMessage(String msg){
        bluetooth.send(msg);
    }

    /**
     * Metodo di supporto per l'invio di opportuni messaggi di attivazione
     * @param bytes contenuto del messaggio da inviare
     * */
    public void sendMessage(byte[] bytes){
        StringBuilder stringbuilder = new StringBuilder();
        for (byte b: bytes) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                stringbuilder.append('0');
            }
            stringbuilder.append(s).append(" ");
        }
        // Sends the raw bytes as given; the polling passes an empty array here as its request.
        bluetooth.send(bytes);
    }

    /**
     * Metodo di registrazione del callback, va eseguito all'avvio
     * @param maddalenaArrowCollectBTCallback l'istanza della classe MaddalenaArrowCollectBTCallback mantenuta per ricevere le callback
     * */
    public void registerMaddalenaArrowCollectBTCallback(MaddalenaArrowCollectBTCallback maddalenaArrowCollectBTCallback) {
        // The value is null because the map serves only as a set; registering the same instance
        // twice keeps a single entry.
        maddalenaArrowCollectBTCallbackObjectWeakHashMap.put(maddalenaArrowCollectBTCallback, null);
    }

    /**
     * Metodo per la deregistrazione del callback, va chiamato prima di uscire dall'activity
     * @param maddalenaArrowCollectBTCallback la stessa istanza che è stata usata nella {@link #registerMaddalenaArrowCollectBTCallback(MaddalenaArrowCollectBTCallback)}
     * */
    public void unregisterMaddalenaArrowCollectBTCallback(MaddalenaArrowCollectBTCallback maddalenaArrowCollectBTCallback) {
        maddalenaArrowCollectBTCallbackObjectWeakHashMap.remove(maddalenaArrowCollectBTCallback);
    }

    //endregion

    //region Private methods

    /**
     * Metodo di distribuzione di una informazione (callback) agli observer
     * @param bluetoothDevice
     * */
    void notifyMaddalenaArrowCollectDeviceConnected(BluetoothDevice bluetoothDevice){
        // Iterates over a copy so listeners can register or unregister while being called;
        // removing from the copy leaves the real registrations untouched. Keys are null-checked
        // because weak entries can be cleared.
        WeakHashMap<MaddalenaArrowCollectBTCallback, Object> maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp = new WeakHashMap<>(maddalenaArrowCollectBTCallbackObjectWeakHashMap);
        Iterator<Map.Entry<MaddalenaArrowCollectBTCallback, Object>> it = maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MaddalenaArrowCollectBTCallback, Object> h = it.next();
            if(h.getKey()!=null){
                h.getKey().maddalenaArrowCollectDeviceConnected(bluetoothDevice);
            }
            it.remove();
        }
    }

    /**
     * Metodo di distribuzione di una informazione (callback) agli observer
     * @param bluetoothDevice
     * @param msg
     * */
    void notifyMaddalenaArrowCollectDeviceDisconnected(BluetoothDevice bluetoothDevice, String msg){
        // Same copy-and-dispatch pattern as notifyMaddalenaArrowCollectDeviceConnected.
        WeakHashMap<MaddalenaArrowCollectBTCallback, Object> maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp = new WeakHashMap<>(maddalenaArrowCollectBTCallbackObjectWeakHashMap);
        Iterator<Map.Entry<MaddalenaArrowCollectBTCallback, Object>> it = maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MaddalenaArrowCollectBTCallback, Object> h = it.next();
            if(h.getKey()!=null){
                h.getKey().maddalenaArrowCollectDeviceDisconnected(bluetoothDevice, msg);
            }
            it.remove();
        }
    }

    /**
     * Metodo di distribuzione di una informazione (callback) agli observer
     * @param message
     * */
    void notifyMaddalenaArrowCollectErrorLog(String message){
        // Same copy-and-dispatch pattern; this one also carries the decoder's log lines forwarded
        // by onErrorLog.
        WeakHashMap<MaddalenaArrowCollectBTCallback, Object> maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp = new WeakHashMap<>(maddalenaArrowCollectBTCallbackObjectWeakHashMap);
        Iterator<Map.Entry<MaddalenaArrowCollectBTCallback, Object>> it = maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MaddalenaArrowCollectBTCallback, Object> h = it.next();
            if(h.getKey()!=null){
                h.getKey().maddalenaArrowCollectErrorLog(message);
            }
            it.remove();
        }
    }

    /**
     * Metodo di distribuzione di una informazione (callback) agli observer
     * @param bluetoothDevice
     * @param msg
     * */
    void notifyMaddalenaArrowCollectConnectionError(BluetoothDevice bluetoothDevice, String msg){
        // Same copy-and-dispatch pattern as notifyMaddalenaArrowCollectDeviceConnected.
        WeakHashMap<MaddalenaArrowCollectBTCallback, Object> maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp = new WeakHashMap<>(maddalenaArrowCollectBTCallbackObjectWeakHashMap);
        Iterator<Map.Entry<MaddalenaArrowCollectBTCallback, Object>> it = maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MaddalenaArrowCollectBTCallback, Object> h = it.next();
            if(h.getKey()!=null){
                h.getKey().maddalenaArrowCollectConnectionError(bluetoothDevice, msg);
            }
            it.remove();
        }
    }

    /**
     * Metodo di distribuzione di una informazione (callback) agli observer
     * @param telegram
     * */
    void notifyMaddalenaArrowCollectMessageSaving(WMBusMessage telegram){
        // Same copy-and-dispatch pattern; listeners receive the telegram after its variable data
        // response has been decoded.
        WeakHashMap<MaddalenaArrowCollectBTCallback, Object> maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp = new WeakHashMap<>(maddalenaArrowCollectBTCallbackObjectWeakHashMap);
        Iterator<Map.Entry<MaddalenaArrowCollectBTCallback, Object>> it = maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MaddalenaArrowCollectBTCallback, Object> h = it.next();
            if(h.getKey()!=null){
                h.getKey().maddalenaArrowCollectMessageSaving(telegram);
            }
            it.remove();
        }
    }

    /**
     * Metodo di distribuzione di una informazione (callback) agli observer
     * @param errorCode
     * */
    void notifyMaddalenaArrowCollectNotifyError(int errorCode){
        // Same copy-and-dispatch pattern as notifyMaddalenaArrowCollectDeviceConnected.
        WeakHashMap<MaddalenaArrowCollectBTCallback, Object> maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp = new WeakHashMap<>(maddalenaArrowCollectBTCallbackObjectWeakHashMap);
        Iterator<Map.Entry<MaddalenaArrowCollectBTCallback, Object>> it = maddalenaArrowCollectBTCallbackObjectWeakHashMapTemp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MaddalenaArrowCollectBTCallback, Object> h = it.next();
            if(h.getKey()!=null){
                h.getKey().maddalenaArrowCollectNotifyError(errorCode);
            }
            it.remove();
        }
    }

    //endregion

    public void setEncryptionKeys(Map<String, byte[]> keys){
        // The map reference is stored as passed, so later changes by the caller are seen by the
        // next decode.
        this.keys = keys;
    }

    public void deleteEncryptionKeys() {
        keys = null;
    }

    /**
     * Returns this object, so decoder log lines come back through onErrorLog.
     */
    public DecryptionLogCallback getCallBack(){
        return this;
    }

    @Override
    public void onErrorLog(String message) {
        notifyMaddalenaArrowCollectErrorLog(message);
    }

    /**
     * Adds both arrays as unsigned bytes and subtracts the sum from 256 with no modulo: bytes 10
     * and 20 hex sum to 48, giving 208, while a sum of 300 gives -44.
     */
    static private int calculateCRC(byte[] transportMessage, byte[] messageFragment) {
        int checkSum=0;
        for(byte current : transportMessage)
            checkSum+= ((int)current & 0xFF);
        for(byte current : messageFragment)
            checkSum+=((int)current & 0xFF);
        checkSum=256-checkSum;
        return checkSum;
    }

    /**
     * Reads two hex digits per byte, high digit first: 1A2F gives bytes 1A and 2F. An odd length
     * throws on the last charAt; the exception is caught, logged to listeners and turned into a
     * null result.
     */
    public byte[] hexStringToByteArray(String s) {
        try {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        }catch (Exception e){
            notifyMaddalenaArrowCollectErrorLog(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public void disconnect() {
        // Ends the Bluetooth link; polling stops only when onDeviceDisconnected runs.
        bluetooth.disconnect();
    }
}
