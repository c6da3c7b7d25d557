// Stand-in for me.aflak.bluetooth.Bluetooth of the aflak Android Bluetooth library (not served
// here). Only the members the app calls, done through android.bluetooth: the adapter state
// receiver, the enable dialog, discovery, pairing, paired devices, and an RFCOMM (serial port
// profile) link whose reader thread hands each message, as the set reader class splits the stream,
// to DeviceCallback.onMessage. Callbacks run on the main thread.
package me.aflak.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;
import me.aflak.bluetooth.reader.SocketReader;

public class Bluetooth {

    private static final int REQUEST_ENABLE_BT = 1111;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Class<? extends SocketReader> readerClass;
    private BluetoothCallback bluetoothCallback;
    private DiscoveryCallback discoveryCallback;
    private DeviceCallback deviceCallback;

    private volatile BluetoothSocket socket;
    private volatile OutputStream outputStream;
    private Thread receiveThread;

    private boolean stateReceiverRegistered;
    private boolean scanReceiverRegistered;
    private boolean pairReceiverRegistered;

    public Bluetooth(Context context) {
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setReader(Class<? extends SocketReader> readerClass) {
        this.readerClass = readerClass;
    }

    public void setBluetoothCallback(BluetoothCallback bluetoothCallback) {
        this.bluetoothCallback = bluetoothCallback;
    }

    public void setDiscoveryCallback(DiscoveryCallback discoveryCallback) {
        this.discoveryCallback = discoveryCallback;
    }

    public void setDeviceCallback(DeviceCallback deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    /**
     * Starts following the adapter's state changes.
     */
    public void onStart() {
        if (!stateReceiverRegistered) {
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            stateReceiverRegistered = true;
        }
    }

    public void onStop() {
        if (stateReceiverRegistered) {
            context.unregisterReceiver(stateReceiver);
            stateReceiverRegistered = false;
        }
        if (scanReceiverRegistered) {
            context.unregisterReceiver(scanReceiver);
            scanReceiverRegistered = false;
        }
        if (pairReceiverRegistered) {
            context.unregisterReceiver(pairReceiver);
            pairReceiverRegistered = false;
        }
    }

    public boolean isEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on.
     */
    public void showEnableDialog(Activity activity) {
        // This stub never reads the result of the enable request, so onUserDeniedActivation is
        // never called. The library does call it from its onActivityResult when the user refuses.
        if (!isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    public void startScanning() {
        if (!scanReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(scanReceiver, filter);
            scanReceiverRegistered = true;
        }
        bluetoothAdapter.startDiscovery();
    }

    public void stopScanning() {
        if (scanReceiverRegistered) {
            context.unregisterReceiver(scanReceiver);
            scanReceiverRegistered = false;
        }
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Starts bonding; the outcome comes as onDevicePaired.
     */
    public void pair(BluetoothDevice device) {
        if (!pairReceiverRegistered) {
            context.registerReceiver(pairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            pairReceiverRegistered = true;
        }
        device.createBond();
    }

    public List<BluetoothDevice> getPairedDevices() {
        return new ArrayList<>(bluetoothAdapter.getBondedDevices());
    }

    /**
     * Connects in the background; the outcome comes as onDeviceConnected or onConnectError.
     */
    public void connectToDevice(BluetoothDevice device) {
        new Thread(() -> {
            BluetoothSocket newSocket;
            SocketReader reader;
            try {
                newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                bluetoothAdapter.cancelDiscovery();
                newSocket.connect();
                reader = readerClass.getConstructor(java.io.InputStream.class).newInstance(newSocket.getInputStream());
                outputStream = newSocket.getOutputStream();
                socket = newSocket;
            } catch (IOException | ReflectiveOperationException e) {
                mainHandler.post(() -> deviceCallback.onConnectError(device, String.valueOf(e.getMessage())));
                return;
            }
            receiveThread = Thread.currentThread();
            mainHandler.post(() -> deviceCallback.onDeviceConnected(device));
            try {
                while (true) {
                    byte[] message = reader.read();
                    mainHandler.post(() -> deviceCallback.onMessage(message));
                }
            } catch (IOException e) {
                if (socket == newSocket) {
                    closeSocket();
                }
                mainHandler.post(() -> deviceCallback.onDeviceDisconnected(device, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    public boolean isConnected() {
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    public void send(String msg) {
        send(msg.getBytes());
    }

    public void send(byte[] data) {
        OutputStream out = outputStream;
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            disconnect();
        }
    }

    /**
     * Closes the link; the reader thread ends and onDeviceDisconnected follows.
     */
    public void disconnect() {
        Thread thread = receiveThread;
        closeSocket();
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void closeSocket() {
        BluetoothSocket current = socket;
        socket = null;
        outputStream = null;
        receiveThread = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bluetoothCallback == null) {
                return;
            }
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    bluetoothCallback.onBluetoothTurningOn();
                    break;
                case BluetoothAdapter.STATE_ON:
                    bluetoothCallback.onBluetoothOn();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    bluetoothCallback.onBluetoothTurningOff();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    bluetoothCallback.onBluetoothOff();
                    break;
                default:
                    break;
            }
        }
    };

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (discoveryCallback == null) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                discoveryCallback.onDiscoveryStarted();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                discoveryCallback.onDiscoveryFinished();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                discoveryCallback.onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }
    };

    private final BroadcastReceiver pairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (discoveryCallback == null) {
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            if (state == BluetoothDevice.BOND_BONDED && previous == BluetoothDevice.BOND_BONDING) {
                discoveryCallback.onDevicePaired(device);
            } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED) {
                discoveryCallback.onDeviceUnpaired(device);
            }
        }
    };
}
