/*
 * Manages one RFCOMM connection to a single device and turns everything read from it into
 * hex-string events for weakly held listeners. connect starts a ConnectThread that does the
 * blocking socket connect. On success it calls connected, which starts a ConnectedThread for
 * reading, notifies listeners, marks the state CONNECTED and writes a fixed command. The read
 * thread sends each chunk through maddalenaUnicoHexArrived, and on a read error it reports the
 * loss and ends. stop, connectionFailed and connectionLost close the threads' sockets and set the
 * state back to DISCONNECTED; the thread fields and state are shared by the caller's thread and
 * both worker threads.
 */
package it.fenletec.maddalena_unico.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import it.fenletec.maddalena_unico.Constants;
import it.fenletec.maddalena_unico.callback.MaddalenaUnicoBTCallback;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class BluetoothService {
        /**
         * Reads DISCONNECTED until connected finishes; every cancel helper resets it.
         */
        private State state = State.DISCONNECTED;
        private ConnectThread connectThread;
        private ConnectedThread connectedThread;
        /**
         * Weak keys with null values: a garbage-collected listener disappears without
         * unregistering, and duplicates collapse into one entry.
         */
        private WeakHashMap<MaddalenaUnicoBTCallback, Object> MaddalenaUnicoBTCallbackObjectWeakHashMap;
        private BluetoothDevice myDevice;

        public BluetoothService(BluetoothDevice device){
            this.myDevice = device;
            this.MaddalenaUnicoBTCallbackObjectWeakHashMap = new WeakHashMap<>();
        }

        /**
         * Returns at once; the outcome arrives later from the worker thread as a connected event
         * or a connection error.
         */
        public synchronized void connect(){
            connectThread = new ConnectThread(myDevice);
            connectThread.start();
        }

    public synchronized void stop() {
        cancelConnectThread();
        cancelConnectedThread();
        // Listeners get a "stop" disconnect notice even if no connection was ever made.
        notifyMaddalenaUnicoDeviceDisconnected(myDevice, "stop");
        state = State.DISCONNECTED;
    }

    public synchronized void connected(BluetoothSocket dSocket, BluetoothDevice device) {
        // Normally finds nothing to cancel, since ConnectThread.run clears connectThread first; it
        // also sets the state to DISCONNECTED until the end of this method.
        cancelConnectThread();
        connectedThread = new ConnectedThread(dSocket);
        connectedThread.start();
        // Listeners are told before the state changes, so getState called from their handler still
        // returns DISCONNECTED.
        notifyMaddalenaUnicoDeviceConnected(myDevice);
        state = State.CONNECTED;
        // Written once per connection, after the read thread has started, so data arriving after
        // it is read.
        sendMessage("FF0700010080044035FE");
    }

    private void connectionFailed() {
        // Runs on the ConnectThread; the error is reported before the socket is closed.
        notifyMaddalenaUnicoConnectionError(myDevice, "Unable to connect");
        cancelConnectThread();
        state = State.DISCONNECTED;
    }

    private void connectionLost() {
        // Called from the read thread once reading fails; listeners hear "Connection Lost" before
        // the socket is closed.
        notifyMaddalenaUnicoDeviceDisconnected(myDevice, "Connection Lost");
        cancelConnectedThread();
        state = State.DISCONNECTED;
    }

    private void cancelConnectThread() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        state = State.DISCONNECTED;
    }

    private void cancelConnectedThread() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        state = State.DISCONNECTED;
    }

    /**
     * Before connected or after a cancel, connectedThread is null; the resulting exception is
     * caught and printed, so the bytes are dropped.
     */
    public void write(byte[] out) {
        try {
            connectedThread.write(out);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The blocking connect runs off the caller's thread. On failure the socket, if one was
     * created, is closed and connectionFailed reports it.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice d) {
            BluetoothSocket tmp = null;
            mmDevice = d;

            try {
                tmp = d.createRfcommSocketToServiceRecord(Constants.myUUID);
            } catch (IOException e) {
                Log.e("Arduino - Android", "Create RFcomm socket failed", e);
                // Qualified because Thread.State shadows the package enum here
                state = it.fenletec.maddalena_unico.service.State.DISCONNECTED;
            }
            mmSocket = tmp;
        }

        public void run() {
            // A null socket means creation failed in the constructor, so failure is reported
            // without trying to connect.
            if (mmSocket == null) {
                connectionFailed();
                return;
            }
            try {
                mmSocket.connect();
            } catch (IOException connectException) {
                Log.e("Arduino - Android", "Unable to connect", connectException);

                try {
                    // Closed here so the failed socket is released before the failure is reported.
                    mmSocket.close();
                } catch (IOException closeException) {
                    Log.e("Arduino - Android", "Unable to close() socket during connection failure", closeException);
                }

                connectionFailed();

                return;
            }
            synchronized (BluetoothService.this) {
                // Cleared under the service lock before connected runs, so its cancelConnectThread
                // finds nothing and does not close mmSocket, which the new ConnectedThread reads
                // from.
                connectThread = null;
            }
            // connected is synchronized on the service, so it waits for any stop running on
            // another thread.
            connected(mmSocket, mmDevice);
        }

        /**
         * Closing the socket makes a blocking connect fail, which ends run through the failure
         * path.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Log.e("Arduino - Android", "Close() socket failed", e);
            }
        }
    }

    public State getState(){
        return state;
    }

    private void sendMessage(String message){
        write(HexUtils.hexToBytes(message));
    }


    public void registerMaddalenaUnicoBTCallback(MaddalenaUnicoBTCallback callback) {
        MaddalenaUnicoBTCallbackObjectWeakHashMap.put(callback, null);
    }

    public void unregisterMaddalenaUnicoBTCallback(MaddalenaUnicoBTCallback callback) {
        MaddalenaUnicoBTCallbackObjectWeakHashMap.remove(callback);
    }

    /**
     * Dispatches on a copy of the map, so a listener may register or unregister during the call;
     * i.remove only empties the copy, and a cleared weak key is skipped.
     */
    void notifyMaddalenaUnicoDeviceConnected(BluetoothDevice device) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(
                MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet()
                .iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoDeviceConnected(device);
            }
        }
    }

    void notifyMaddalenaUnicoDeviceDisconnected(BluetoothDevice device, String message) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(
                MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet()
                .iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoDeviceDisconnected(device, message);
            }
        }
    }

    void notifyMaddalenaUnicoErrorLog(String error) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(
                MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet()
                .iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoErrorLog(error);
            }
        }
    }

    void notifyMaddalenaUnicoConnectionError(BluetoothDevice device, String message) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(
                MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet()
                .iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoConnectionError(device, message);
            }
        }
    }

    void notifyMaddalenaUnicoMessageSaving(WMBusMessage res) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(
                MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet()
                .iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoMessageSaving(res);
            }
        }
    }

    void notifyMaddalenaUnicoNotifyError(int errorCode) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(
                MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet()
                .iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoNotifyError(errorCode);
            }
        }
    }


    /**
     * Runs on the ConnectedThread, so listeners such as MaddalenaUnicoReading handle each chunk on
     * that thread.
     */
    void notifyMaddalenaUnicoHexArrived(String hex) {
        WeakHashMap<MaddalenaUnicoBTCallback, Object> map = new WeakHashMap<>(
                MaddalenaUnicoBTCallbackObjectWeakHashMap);
        for (Iterator<Map.Entry<MaddalenaUnicoBTCallback, Object>> i = map.entrySet()
                .iterator(); i.hasNext(); i.remove()) {
            Map.Entry<MaddalenaUnicoBTCallback, Object> e = i.next();

            if (e.getKey() != null) {
                e.getKey().maddalenaUnicoHexArrived(hex);
            }
        }
    }

    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;


        /**
         * If the streams cannot be obtained they stay null; the first read in run then fails and
         * is handled as a lost connection.
         */
        public ConnectedThread(BluetoothSocket socket) {
            this.mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("Arduino - Android", "Temp sockets not created", e);
            }

            this.mmInStream = tmpIn;
            this.mmOutStream = tmpOut;
        }

        public void run() {
            Log.i("Arduino - Android", "Begin connectedThread");
            byte[] buffer = new byte[2048];
            int bytes;

            while (true) {
                try {
                    // Blocks until data arrives; at end of stream it returns -1, the substring
                    // below then throws, and the loop also ends as a lost connection.
                    bytes = mmInStream.read(buffer);
                    String completeMsg = HexUtils.bytesToHex(buffer);
                    // The whole buffer is converted, then only the first bytes*2 characters are
                    // kept, two per byte read; 5 bytes read give 10 characters.
                    notifyMaddalenaUnicoHexArrived(completeMsg.substring(0, bytes * 2));
                    buffer = new byte[2048];
                    // Listeners get a connected event after every chunk, not only once.
                    notifyMaddalenaUnicoDeviceConnected(myDevice);

                } catch (Exception e) {
                    Log.e("Arduino - Android", "Connection Lost", e);
                    // Covers both stream errors and a socket closed by cancel, which makes the
                    // blocking read throw.
                    connectionLost();
                    break;
                }
            }

        }

        public void write(byte[] bytes) {
            try {
                this.mmOutStream.write(bytes);
            } catch (IOException e) {
                Log.e("Arduino - Android", "Exception during write", e);
                // Write failures are only logged and reported; the read loop keeps running.
                notifyMaddalenaUnicoErrorLog("Exception during write");

            }

        }

        public void cancel() {
            try {
                // Closing the socket unblocks run's read, which then goes through connectionLost.
                this.mmSocket.close();
            } catch (IOException e) {
                notifyMaddalenaUnicoErrorLog("close() of connect socket failed");
                Log.e("Arduino - Android", "close() of connect socket failed", e);
            }

        }

    }
}
