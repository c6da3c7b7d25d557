/*
 * Drives the WalkBy Bluetooth SDK against Robolectric's Bluetooth shadows. A Listener that
 * implements all three callback interfaces records, as strings, what reaches the app. The tests
 * push bytes into the shadow socket's input stream and pump the main looper until the expected
 * events appear. The cases are MBWBLUE frames split into a reading plus additional info,
 * MADDALENA_UNICO telegrams decoded only once their key is given, a socket that cannot be created,
 * ARROW_COLLECT frame splitting and periodic requests, and the enable, scan and pair flows driven
 * by system broadcasts. Every test starts the SDK through startSdk first.
 */
package it.fenletec.walk_by;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import it.fenletec.maddalena_unico.Constants;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothConnectionCallBack;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothDiscoveringCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.Telegrams;
import it.fenletec.wmbus.config.RadioModel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalkByBluetoothTest {

    /** Records what reaches the app's listeners, as "event:detail" lines. */
    static class Listener implements WalkByBluetoothCallBack, WalkByBluetoothConnectionCallBack,
            WalkByBluetoothDiscoveringCallBack {
        /**
         * CopyOnWriteArrayList lets the test thread read these lists while entries are being added
         * elsewhere.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> logs = new CopyOnWriteArrayList<>();

        @Override public void onErrorLog(String error) { logs.add(error); }
        @Override public void onMessageReceived(List<WalkByModel> list, String raw) {
            for (WalkByModel m : list) events.add("reading:" + m.getSerial() + "=" + m.getValue() + " raw=" + raw);
        }
        @Override public void onAdditionalInfoReceived(String uin, HashMap<String, String> info, String man, String raw, int status) {
            // A TreeMap sorts the info keys, so the string matches INFO in a fixed order.
            events.add("info:" + uin + " " + man + " " + new java.util.TreeMap<>(info) + " status=" + status);
        }
        @Override public void onBluetoothTurningOn() { events.add("turningOn"); }
        @Override public void onBluetoothOn() { events.add("on"); }
        @Override public void onBluetoothTurningOff() { events.add("turningOff"); }
        @Override public void onBluetoothOff() { events.add("off"); }
        @Override public void onUserDeniedActivation() { events.add("denied"); }
        @Override public void onDeviceConnected(BluetoothDevice device) { events.add("connected:" + device.getAddress()); }
        @Override public void onDeviceDisconnected(BluetoothDevice device, String message) { events.add("disconnected:" + device.getAddress()); }
        @Override public void onConnectionError(BluetoothDevice device, String message) { events.add("connectError:" + message); }
        @Override public void onDiscoveryStarted() { events.add("discoveryStarted"); }
        @Override public void onDiscoveryFinished() { events.add("discoveryFinished"); }
        @Override public void onDeviceFound(BluetoothDevice device) { events.add("found:" + device.getAddress()); }
        @Override public void onDevicePaired(BluetoothDevice device) { events.add("paired:" + device.getAddress()); }
        @Override public void onDeviceUnpaired(BluetoothDevice device) { events.add("unpaired:" + device.getAddress()); }
        @Override public void onError(int code) { events.add("error:" + code); }
    }

    /**
     * Expected output for the DME telegram with serial 01234567 built by dmeTelegram.
     */
    private static final String READING = "reading:01234567=123.456";
    private static final String INFO = "info:01234567 DME {ERROR_FLAGS=50, VOLUME=100000} status=8";

    private final Listener listener = new Listener();
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The connect and scan permissions are granted so the SDK's Bluetooth calls are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Every expected connected, found and paired event uses this address.
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("MBWBLUE-0042");
    }

    /** As GeaApplication sets the SDK up and registers while an activity is resumed. */
    private WalkByBluetooth startSdk(RadioModel model) {
        // Registers the SDK, starts it and adds the connection callback, then returns the instance
        // held by WalkBySdk.
        WalkBySdk.with(app, true, new WalkByBluetooth(app, model, listener));
        WalkBySdk.Bluetooth().start();
        WalkBySdk.Bluetooth().registerBtConnectionCallback(listener);
        return WalkBySdk.Bluetooth();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 seconds and, unlike SyncTest.await, fails inside the loop on timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private BluetoothSocket socket() throws Exception {
        // ShadowBluetoothDevice keeps the socket it hands out in a static field. This call
        // therefore returns the same socket the SDK got, until that field is reset.
        return device.createRfcommSocketToServiceRecord(Constants.myUUID);
    }

    private void feed(BluetoothSocket socket, byte[]... chunks) throws Exception {
        // Bytes written to this feeder appear on the socket's input stream; each chunk is flushed
        // on its own.
        OutputStream in = shadowOf(socket).getInputStreamFeeder();
        for (byte[] chunk : chunks) {
            in.write(chunk);
            in.flush();
        }
    }

    private static byte[] dmeTelegram(String key) throws Exception {
        // A water telegram from manufacturer DME with serial 01234567 and the standard records,
        // encrypted with key, or plain when key is null.
        return Telegrams.water("DME", "01234567", 0x08, Telegrams.WATER_RECORDS, key);
    }

    @Test
    public void mbwblueFrameReachesListenersAsReadingAndAdditionalInfo() throws Exception {
        WalkByBluetooth bluetooth = startSdk(RadioModel.MBWBLUE);
        bluetooth.connect(device);
        BluetoothSocket librarySocket = socket();
        // The library's socket must be connected before the static socket is reset for the driver.
        await(librarySocket::isConnected);
        // the receiver's driver opens a socket of its own
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        await(() -> listener.events.contains("connected:00:11:22:33:44:55"));

        byte[] telegram = dmeTelegram(null);
        // After the reset, socket() returns the driver's own socket, so the bytes reach the
        // driver.
        feed(socket(), HexUtils.hexToBytes("01FE284000"), telegram);
        // Three events are expected: the connection, the reading and the additional info.
        await(() -> listener.events.size() >= 3);
        // first VOLUME record is the reading; the rest, a later VOLUME too, is additional info
        assertEquals(List.of("connected:00:11:22:33:44:55",
                READING + " raw=" + HexUtils.bytesToHex(telegram), INFO), listener.events.subList(0, 3));
        // the receiver stops sending: the driver gives up the link and its last frame is not read again
        shadowOf(socket()).getInputStreamFeeder().close();
        await(() -> listener.events.contains("disconnected:00:11:22:33:44:55"));
        // After the disconnect the count of readings is still one.
        assertEquals(1, listener.events.stream().filter(e -> e.startsWith("reading:")).count());
    }

    @Test
    public void unicoDecodesEncryptedTelegramOnlyWithItsKey() throws Exception {
        WalkByBluetooth bluetooth = startSdk(RadioModel.MADDALENA_UNICO);
        bluetooth.connect(device);
        await(() -> listener.events.contains("connected:00:11:22:33:44:55"));
        byte[] telegram = dmeTelegram(Telegrams.KEY);
        byte[] separator = {0x16, 0x68};
        // stream start, then each telegram followed by 16 68; the first one in two reads
        feed(socket(), HexUtils.hexToBytes("FF080001008004400034FE68"), java.util.Arrays.copyOf(telegram, 7));
        feed(socket(), java.util.Arrays.copyOfRange(telegram, 7, telegram.length), separator);
        // Without a key the telegram is not decoded; the only sign of it is an error log.
        await(() -> !listener.logs.isEmpty());
        assertTrue(listener.logs.get(0), listener.logs.get(0).contains("key was not registered"));

        // the key is given under the serial without its leading zero
        Map<String, String> keys = new HashMap<>();
        keys.put("1234567", Telegrams.KEY);
        bluetooth.setEncryptionKeys(keys);
        // a read that ends with the telegram, the next one starts with 16 68 (an empty piece)
        feed(socket(), telegram);
        await(() -> listener.events.stream().anyMatch(e -> e.startsWith("info:")));
        byte[] next = Telegrams.water("DME", "01357246", 0, "0413038D0000", null); // 36099 x 10^-3 m3
        // 16 68 inside a telegram's data too
        byte[] withSeparator = Telegrams.water("DME", "02468135", 0, "041316680000", null); // 26646 x 10^-3 m3
        feed(socket(), HexUtils.hexToBytes("1668" + HexUtils.bytesToHex(next) + "1668" + HexUtils.bytesToHex(withSeparator) + "1668"));
        await(() -> listener.events.stream().anyMatch(e -> e.startsWith("reading:02468135")));
        // A short pause lets any extra event arrive, so the exact list below would catch it.
        Thread.sleep(100);
        // For this model the raw part of each reading is empty, unlike MBWBLUE, which passes the
        // telegram hex.
        assertEquals(List.of(READING + " raw=", INFO, "reading:01357246=36.099 raw=", "reading:02468135=26.646 raw="),
                listener.events.stream().filter(e -> !e.startsWith("connected")).collect(java.util.stream.Collectors.toList()));

        bluetooth.connect(device); // connected: the toggle disconnects
        // Checked without waiting, so the disconnect is reported before connect returns.
        assertTrue(listener.events.contains("disconnected:00:11:22:33:44:55"));
    }

    /** A device whose RFCOMM socket can't be made, as when Bluetooth is off. */
    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceWithoutSocket extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Every attempt to create the socket fails with an IOException.
            throw new IOException("Bluetooth is off");
        }
    }

    @Test
    @Config(shadows = ShadowDeviceWithoutSocket.class)
    public void unicoReportsASocketThatCannotBeMade() throws Exception {
        WalkByBluetooth bluetooth = startSdk(RadioModel.MADDALENA_UNICO);
        // The SDK still reports itself initialised even though sockets cannot be made.
        assertTrue(bluetooth.isInitialized());
        bluetooth.connect(device);
        // The listener gets "Unable to connect", not the IOException text.
        await(() -> listener.events.contains("connectError:Unable to connect"));
    }

    @Test
    public void arrowCollectConnectsSplitsFramesAndRequestsPeriodically() throws Exception {
        WalkByBluetooth bluetooth = startSdk(RadioModel.MADDALENA_ARROW_COLLECT);
        bluetooth.connect(device);
        await(() -> listener.events.contains("connected:00:11:22:33:44:55"));
        // noise, then a frame STX .. ETX carrying 01 02 03 10 stuffed
        feed(socket(), HexUtils.hexToBytes("AA02011082108310900355"));
        // The first two log lines show the frame as read and then without its start and after
        // unstuffing.
        await(() -> listener.logs.size() >= 2);
        assertEquals(List.of("onMessage -> message read: 01108210831090",
                "onMessage -> message without start and after stuffing: 01020310"), listener.logs.subList(0, 2));

        // The pause lets at least one periodic request go out before the WALKBY log is searched.
        Thread.sleep(2300);
        await(() -> ShadowLog.getLogsForTag("WALKBY").stream().anyMatch(l -> l.msg.equals("REQUEST INFO MADDALENA")));

        bluetooth.connect(device); // connected: the toggle disconnects
        await(() -> listener.events.contains("disconnected:00:11:22:33:44:55"));
    }

    @Test
    public void bluetoothEnableScanPairAndPairedDevices() throws Exception {
        WalkByBluetooth bluetooth = startSdk(RadioModel.MADDALENA_ARROW_COLLECT);
        bluetooth.registerDiscoveringCallback(listener);
        // Bluetooth starts disabled, so startEnable must ask the user to turn it on.
        shadowOf(adapter).setEnabled(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bluetooth.startEnable(activity);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The STATE_ON broadcast becomes the "on" event.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

        bluetooth.startScanning();
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        bluetooth.pairDevice(device);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        bluetooth.stopScanning();
        // Runs the main looper so the receivers handle the broadcasts sent above.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly these four events, in order, were recorded.
        assertEquals(List.of("on", "discoveryStarted", "found:00:11:22:33:44:55", "paired:00:11:22:33:44:55"),
                listener.events);
        // getPairedDevices returns the adapter's bonded devices, which are set here.
        shadowOf(adapter).setBondedDevices(Set.of(device));
        assertEquals(List.of(device), bluetooth.getPairedDevices());
    }
}
