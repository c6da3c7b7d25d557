/*
 * Reads wireless M-Bus telegrams from an MB-named Bluetooth receiver and hands them to weakly held
 * listeners. init builds the receiver and interpreter objects and calls startRead, which runs a
 * BTWorkerThread that connects, polls the radio and posts timerRunnable after each read.
 * timerRunnable decodes the received buffer into a WMBusMessage, sends it to listeners, and then
 * either starts the worker again or disconnects, depending on isGeaBTConnected. The worker and the
 * runnable share the BTWorkerThread* flags and the MBS.IsValid flag.
 */
package it.fenletec.mbwblue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.velvemex.mbusracxv2.MBWBLUE;
import com.velvemex.mbusracxv2.MBus;

import it.fenletec.mbwblue.callback.MbwblueBTCallback;
import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class MBWBLUEReading implements DecryptionLogCallback {
    /**
     * Listeners are held only as weak keys, so a listener with no other strong reference can
     * vanish without unregistering.
     */
    private WeakHashMap<MbwblueBTCallback, Object> mbwblueBTCallbackObjectWeakHashMap;
    private Map<String, byte[]> keys;
    private RadioModel radioModel;

    private MBWBLUE MBL;
    private MBus MBS;

    /**
     * 0 means no worker is running and 2 means one has been started; only timerRunnable puts it
     * back to 0.
     */
    private int BTWorkerThreadTask;
    /**
     * When set, the worker's read loop ends at its next check; continueCheck and startRead set it
     * while a worker is running.
     */
    private boolean BTWorkerThreadBreak;
    /**
     * Set true when a worker starts and false when it ends with five or more errors; timerRunnable
     * uses false to mark the worker as finished.
     */
    private boolean BTWorkerThreadTaskResult;

    private int BTListCurRowCount;
    private int BTListEntriesMax;

    private int BTPrevOrientation;

    private byte[] KeyFileKey;

    public BluetoothDevice bluetoothDevice;

    private int BTTelegramCount;

    private Context context;
    /**
     * Uses the Looper of the thread that built this object, so timerRunnable and the decoding in
     * it run there rather than on the worker thread.
     */
    private Handler timerHandler = new Handler();
    public byte[] last;
    public boolean isGeaBTConnected = false;

    /**
     * Counts failed connects since the last success: the first failure only raises it, and a
     * second one in a row calls BTDisconnect.
     */
    private int connectionCounter = 0;


    /**
     * Runs after each read and after each worker ends. While a worker is still running,
     * continueCheck sets the break flag, so the loop stops and the next run restarts the worker.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Drops any further queued posts of this runnable, so several posts made before it
            // ran collapse into this one run; a post made while it runs (by a worker it starts
            // that ends at once) runs it again.
            timerHandler.removeCallbacks(timerRunnable);

            Log.i("BTOutBuffer", HexUtils.bytesToHex(MBL.BTOutBuffer));

            // The worker sleeps while this flag is true before each Interpret, so clearing it here
            // lets the next read go ahead.
            if (MBS.IsValid) {
                MBS.IsValid = false;
            }

            if ((MBL.BTGen3 == 1) && (MBL.BTStatisticsGoodFrameTS + MBL.BTStatisticsGoodFrameCB + MBL.BTStatisticsGoodFrameCB > 0)) {
                try {
                    // String.replace drops every occurrence of that hex sequence from the hex
                    // text, and the rest is turned back into bytes and decoded with the current
                    // keys.
                    WMBusMessage telegram = WMBusMessage.decode(HexUtils.hexToBytes(HexUtils.bytesToHex(MBL.BTInBuffer).replace("01FE284000","")), null, keys, radioModel, getCallback());
                    telegram.getVariableDataResponse().decode();
                    notifyMbwblueSaveMessage(telegram, HexUtils.bytesToHex(MBL.BTInBuffer).replace("01FE284000",""));

                } catch (DecodingException e) {
                    notifyMbwblueLogString(e.getMessage());
                }
            }

            // After a worker ends, at least one of these holds, because the loop exits only on the
            // break flag or five errors. Resetting the task to 0 lets continueCheck start a new
            // worker.
            if (BTWorkerThreadBreak || (!BTWorkerThreadTaskResult)) {
                BTWorkerThreadTask = 0;
            }

            // When BTDisconnect has cleared the flag, the cycle stops here instead of restarting.
            if (isGeaBTConnected) {
                continueCheck();
            } else {
                MBL.BTDisConnect();
            }

        }
    };

    public MBWBLUEReading(Context context, RadioModel radioModel) {
        this.radioModel = radioModel;
        this.context = context;
        mbwblueBTCallbackObjectWeakHashMap = new WeakHashMap<>();
    }

    /**
     * Must be called before startRead or continueCheck, since it creates MBL and MBS, which both
     * of them use.
     */
    public void init(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        isGeaBTConnected = true;
        BTWorkerThreadTask = 0;
        BTWorkerThreadTaskResult = false;
        BTWorkerThreadBreak = false;
        BTTelegramCount = 0;

        MBL = new MBWBLUE("");

        // Placeholder key file key
        KeyFileKey = new byte[16];
        KeyFileKey[0] = (byte) 0x00;
        KeyFileKey[1] = (byte) 0x00;
        KeyFileKey[2] = (byte) 0x00;
        KeyFileKey[3] = (byte) 0x00;
        KeyFileKey[4] = (byte) 0x00;
        KeyFileKey[5] = (byte) 0x00;
        KeyFileKey[6] = (byte) 0x00;
        KeyFileKey[7] = (byte) 0x00;
        KeyFileKey[8] = (byte) 0x00;
        KeyFileKey[9] = (byte) 0x00;
        KeyFileKey[10] = (byte) 0x00;
        KeyFileKey[11] = (byte) 0x00;
        KeyFileKey[12] = (byte) 0x00;
        KeyFileKey[13] = (byte) 0x00;
        KeyFileKey[14] = (byte) 0x00;
        KeyFileKey[15] = (byte) 0x00;

        MBS = new MBus(context, KeyFileKey);

        if (MBL.BTAdapterOK) {
            notifyMbwblueLogString("Bluetooth adapter initialised");
        } else {
            notifyMbwblueLogString("Your device does not support Bluetooth");
        }

        connectionCounter = 0;

        startRead();

    }


    private DecryptionLogCallback getCallback() {
        return this;
    }

    /**
     * If a worker is already running, this only asks it to stop. If the device name is null or
     * lacks the MB prefix, nothing starts and nothing is logged.
     */
    public void startRead() {
        if (BTWorkerThreadTask != 0) {
            BTWorkerThreadBreak = true;
        } else {
            MBL.BTDeviceName = bluetoothDevice.getName();
            if (MBL.BTDeviceName != null && MBL.BTDeviceName.startsWith("MB")) {
                MBL.BTCurReceiveMode = 0;
                MBL.BTCurReceiverFreq = 868;
                BTWorkerThreadTaskResult = false;
                BTWorkerThreadBreak = false;
                BTWorkerThreadTask = 2;
                new BTWorkerThread().execute();

            }


        }

    }

    /**
     * Unlike startRead, skips the device-name check, since it only restarts reading.
     */
    public void continueCheck() {
        if (BTWorkerThreadTask != 0) {
            BTWorkerThreadBreak = true;
        } else {
            MBL.BTCurReceiveMode = 0;
            MBL.BTCurReceiverFreq = 868;
            BTWorkerThreadTaskResult = false;
            BTWorkerThreadBreak = false;
            BTWorkerThreadTask = 2;
            new MBWBLUEReading.BTWorkerThread().execute();
        }
    }

    /**
     * Receives decode errors from WMBusMessage.decode, via getCallback, and forwards them to the
     * listeners' log method.
     */
    @Override
    public void onErrorLog(String message) {
        notifyMbwblueLogString(message);
    }


    /**
     * Both notifications run on the calling thread, which can be the worker thread. The connection
     * check reports false.
     */
    public void BTDisconnect() {
        isGeaBTConnected = false;
        notifyMbwblueDeviceDisconnected();

        notifyMbwblueConnectionCheck();
    }

    public class BTWorkerThread extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... Params) {
            // Starts at 5 so that a failed connect, or a failed firmware or receiver-mode command,
            // ends with the result false.
            int ErrorCounter = 5;

            BTWorkerThreadTaskResult = true;
            try {
                // Example: two failed connects in a row give counter 1 and then BTDisconnect, so
                // the second timerRunnable run disconnects instead of restarting.
                if (MBL.BTConnect(bluetoothDevice.getAddress())) {


                    connectionCounter = 0;
                    notifyMbwblueConnectionCheck();
                    if (MBL.BTCMDRequestFirmwareVersionLeg() && MBL.BTCMDReceiverModeLeg()) {
                        ErrorCounter = 0;
                        // The error count resets after every good read, so five failures in a row
                        // end the loop.
                        while (!BTWorkerThreadBreak && ErrorCounter < 5) {
                            if (MBL.BTGen3 == 1) {
                                if (MBL.BTCMDReadRadio()) {
                                    // Busy-waits in 10 ms steps; timerRunnable is the only code
                                    // here that clears the flag.
                                    while (MBS.IsValid) {
                                        SystemClock.sleep(10);
                                    }
                                    // Gen3 and legacy receivers pass different offset and length
                                    // numbers to Interpret, and a failed interpret waits 100 ms.
                                    if (MBS.Interpret(MBL.BTInBuffer, 5, 256, false)) {


                                        ++BTTelegramCount;


                                    } else {
                                        SystemClock.sleep(100);
                                    }
                                    ErrorCounter = 0;

                                    // Posting with zero delay hands the buffer to the handler
                                    // thread while this loop goes on to the next read.
                                    timerHandler.postDelayed(timerRunnable, 0);

                                } else {
                                    ++ErrorCounter;
                                }
                            } else {
                                if (MBL.BTCMDReadRadioLeg()) {
                                    while (MBS.IsValid) {
                                        SystemClock.sleep(10);
                                    }
                                    if (MBS.Interpret(MBL.BTInBuffer, 12, 241, false)) {


                                        ++BTTelegramCount;


                                    } else {
                                        SystemClock.sleep(100);
                                    }
                                    ++BTTelegramCount;
                                    ErrorCounter = 0;

                                    timerHandler.postDelayed(timerRunnable, 0);

                                } else {
                                    ++ErrorCounter;
                                }
                            }
                        }
                    }
                    // Reached when the loop ends, whether by the break flag or five errors.
                    MBL.BTDisConnect();

                } else {
                    if (connectionCounter > 0) {
                        BTDisconnect();
                    } else {
                        ++connectionCounter;
                    }

                }
            } catch (Exception ex) {
                MBL.BTDisConnect();
                notifyMbwblueLogString(ex.toString());
            }

            // A thrown exception can leave the counter below 5, and then the result stays true.
            if(ErrorCounter > 4){BTWorkerThreadTaskResult = false;}
            timerHandler.postDelayed(timerRunnable, 0);
            return null;
        }
    }


    /**
     * Stores the map as given; the next decode in timerRunnable uses it, and after
     * deleteEncryptionKeys it gets null instead.
     */
    public void setEncryptionKeys(Map<String, byte[]> eKey) {
        keys = eKey;
    }

    public void deleteEncryptionKeys() {
        keys = null;
    }

    /**
     * The value is unused; the map serves only as a weak set of listeners.
     */
    public void registerMbwblueCallback(MbwblueBTCallback mbwblueBTCallback) {
        mbwblueBTCallbackObjectWeakHashMap.put(mbwblueBTCallback, null);
    }

    public void unregisterConnectionCallback(MbwblueBTCallback mbwblueBTCallback) {
        mbwblueBTCallbackObjectWeakHashMap.remove(mbwblueBTCallback);
    }

    private void notifyMbwblueSaveMessage(WMBusMessage wmBusMessage, String hexMessage) {
        // Iterating a copy lets a listener register or unregister during the callback without
        // disturbing the loop; it.remove only empties the copy.
        WeakHashMap<MbwblueBTCallback, Object> tempMap = new WeakHashMap<>(mbwblueBTCallbackObjectWeakHashMap);

        for (Iterator<Map.Entry<MbwblueBTCallback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MbwblueBTCallback, Object> item = it.next();

            // WeakHashMap accepts a null key, so this check stops a registered null from being
            // called.
            if (item.getKey() != null) {
                item.getKey().mbwblueSaveMessage(wmBusMessage, hexMessage);
            }

            it.remove();
        }
    }

    /**
     * Called from both the worker and the handler thread, so listeners must accept log calls on
     * either thread.
     */
    private void notifyMbwblueLogString(String logMessage) {
        WeakHashMap<MbwblueBTCallback, Object> tempMap = new WeakHashMap<>(mbwblueBTCallbackObjectWeakHashMap);

        for (Iterator<Map.Entry<MbwblueBTCallback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MbwblueBTCallback, Object> item = it.next();

            if (item.getKey() != null) {
                item.getKey().mbwblueLogString(logMessage);
            }

            it.remove();
        }
    }


    /**
     * Reports the current isGeaBTConnected value: true after a successful connect, false after
     * BTDisconnect.
     */
    private void notifyMbwblueConnectionCheck() {
        WeakHashMap<MbwblueBTCallback, Object> tempMap = new WeakHashMap<>(mbwblueBTCallbackObjectWeakHashMap);

        for (Iterator<Map.Entry<MbwblueBTCallback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MbwblueBTCallback, Object> item = it.next();

            if (item.getKey() != null) {
                item.getKey().mbwblueConnectionCheck(isGeaBTConnected);
            }

            it.remove();
        }
    }

    /**
     * Passes the device set by init, which is the one the worker was connecting to.
     */
    private void notifyMbwblueDeviceDisconnected() {
        WeakHashMap<MbwblueBTCallback, Object> tempMap = new WeakHashMap<>(mbwblueBTCallbackObjectWeakHashMap);

        for (Iterator<Map.Entry<MbwblueBTCallback, Object>> it = tempMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MbwblueBTCallback, Object> item = it.next();

            if (item.getKey() != null) {
                item.getKey().mbwblueOnDeviceDisconnected(bluetoothDevice);
            }

            it.remove();
        }
    }

}
