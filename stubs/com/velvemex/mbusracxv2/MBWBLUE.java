// Stand-in for com.velvemex.mbusracxv2.MBWBLUE, the driver of the MBWBLUE Bluetooth wM-Bus
// receiver (a device; its SDK is not served here). A plain stand-in that lets the app's code run:
// it opens the RFCOMM (serial port profile) socket of the given address and reads each frame the
// receiver sends - a header (5 bytes on a Gen3 receiver, 12 on older ones) and then the telegram,
// whose first byte is its length - into BTInBuffer; the good frame count is that of the last read
// command (1 or 0). The receiver's command bytes are not known here, so the commands send nothing.
package com.velvemex.mbusracxv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class MBWBLUE {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int GEN3_HEADER_LENGTH = 5;
    private static final int LEGACY_HEADER_LENGTH = 12;

    public byte[] BTOutBuffer = new byte[0];
    public byte[] BTInBuffer = new byte[0];
    public int BTGen3;
    public int BTStatisticsGoodFrameTS;
    public int BTStatisticsGoodFrameCB;
    public boolean BTAdapterOK;
    public String BTDeviceName;
    public int BTCurReceiveMode;
    public int BTCurReceiverFreq;

    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private InputStream inputStream;

    public MBWBLUE(String licence) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        BTAdapterOK = adapter != null;
    }

    public boolean BTConnect(String address) {
        try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            inputStream = socket.getInputStream();
            return true;
        } catch (IOException e) {
            BTDisConnect();
            return false;
        }
    }

    public void BTDisConnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        socket = null;
        inputStream = null;
    }

    /**
     * This stand-in takes every receiver for a Gen3 one.
     */
    public boolean BTCMDRequestFirmwareVersionLeg() {
        if (inputStream == null) {
            return false;
        }
        BTGen3 = 1;
        return true;
    }

    public boolean BTCMDReceiverModeLeg() {
        return inputStream != null;
    }

    public boolean BTCMDReadRadio() {
        return readFrame(GEN3_HEADER_LENGTH);
    }

    public boolean BTCMDReadRadioLeg() {
        return readFrame(LEGACY_HEADER_LENGTH);
    }

    private boolean readFrame(int headerLength) {
        InputStream in = inputStream;
        if (in == null) {
            BTStatisticsGoodFrameTS = 0;
            return false;
        }
        try {
            byte[] header = readFully(in, headerLength + 1);
            int length = header[headerLength] & 0xFF;
            byte[] frame = new byte[headerLength + 1 + length];
            System.arraycopy(header, 0, frame, 0, header.length);
            System.arraycopy(readFully(in, length), 0, frame, header.length, length);
            BTInBuffer = frame;
            BTStatisticsGoodFrameTS = 1;
            return true;
        } catch (IOException e) {
            BTStatisticsGoodFrameTS = 0;
            return false;
        }
    }

    private static byte[] readFully(InputStream in, int count) throws IOException {
        byte[] data = new byte[count];
        int read = 0;
        while (read < count) {
            int n = in.read(data, read, count - read);
            if (n < 0) {
                throw new IOException("Stream closed");
            }
            read += n;
        }
        return data;
    }
}
