/*
 * Drives MainActivity under Robolectric against a local GeaServer loaded from the stub data. Each
 * test gets its own server and its URL in the shared preferences; run() taps a button and pumps
 * the main looper until that button is enabled again, failing after 30 seconds. The tests cover
 * the cycle of download, terminal number, reading, upload and clear, opening a lettura from a
 * barcode broadcast, and reading one through a paired Bluetooth receiver whose socket is fed a
 * telegram.
 */
package it.fenletec.gea5.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.maddalena_unico.Constants;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.Telegrams;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import server.GeaServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so each test has its own server and data store.
     */
    private GeaServer server;
    /**
     * Set by each test, because some tests save Lettura rows before the activity is built.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The port given is 0; the address used below is taken from server.url().
        server = new GeaServer(0, new File("stubs/server/data"));
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.url()).commit();
        // Reloaded after the commit so that AppContext uses this test's server.
        AppContext.loadUserSettings(app);
    }

    @After
    public void tearDown() {
        // @After also runs after a failing test, so the server is stopped in every case.
        server.stop();
    }

    /** Taps an action and waits until its group has ended (the buttons come back). */
    private void run(int button) throws InterruptedException {
        // If the button is still enabled after the first idle, the loop ends at once; the wait
        // only covers work that has disabled the button by then.
        activity.findViewById(button).performClick();
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!activity.findViewById(button).isEnabled() && System.currentTimeMillis() < end);
        // Fails the test when the button is still disabled after 30 seconds.
        assertTrue(activity.findViewById(button).isEnabled());
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.main_task_status)).getText().toString();
    }

    private String row(ListView list, int position) {
        // Rows are compared through the adapter item's toString(), for example "W1001  DAL" with
        // two spaces.
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void downloadReadUploadClear() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.main_letture);

        // After the download the table holds as many Lettura rows as the server store counts with
        // lettureCount(true), and the list shows them all.
        run(R.id.main_download);
        int letture = new Select().from(Lettura.class).execute().size();
        assertEquals(server.getStore().lettureCount(true), letture);
        assertEquals(letture, list.getAdapter().getCount());
        assertEquals("W1001  DAL", row(list, 2));
        // The download also stores the letturista id in AppContext, 7 in the stub data.
        assertEquals(7, AppContext.Letturista.letturista_id);
        assertEquals("Operazione completata.", status());

        // a number held by another letturista is refused, the stored one stays; one too long is not sent
        EditText numero = activity.findViewById(R.id.main_numero_terminale);
        // Number 14 already belongs to another letturista in the stub data, so the server refuses
        // it and the header still shows terminal 12.
        numero.setText("14");
        run(R.id.main_numero_terminale_send);
        assertEquals("Numero terminale: Errore: Numero terminale già assegnato.", status());
        assertEquals("Mario Rossi - terminale 12", ((TextView) activity.findViewById(R.id.main_letturista)).getText().toString());
        // Eleven digits are refused before anything is sent, so a plain performClick is enough and
        // the status is read at once.
        numero.setText("99999999999");
        activity.findViewById(R.id.main_numero_terminale_send).performClick();
        assertTrue(status(), status().startsWith("Numero terminale: scaricare prima"));

        // Number 21 is free: the store's letturista 7 now holds it and the header shows it.
        numero.setText("21");
        run(R.id.main_numero_terminale_send);
        assertEquals(21, server.getStore().letturista("7").get("letturista_numero").getAsInt());
        assertEquals("Mario Rossi - terminale 21", ((TextView) activity.findViewById(R.id.main_letturista)).getText().toString());

        // the touched lettura opens in the reading screen, is read and saved
        shadowOf(list).performItemClick(2);
        // The intent started by the row click is taken from the shadow and used to build
        // ReadingActivity directly, since Robolectric doesn't launch it.
        Intent open = shadowOf(activity).getNextStartedActivity();
        ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, open).setup().get();
        ((EditText) reading.findViewById(R.id.contentReadValue)).setText("4321");
        // Saving ends the reading screen; after the idle, row 2 of the main list shows state LET.
        reading.findViewById(R.id.reading_button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("W1001  LET", row(list, 2));

        // Clear leaves the rows alone while a read lettura is still unsent, so the count is
        // unchanged.
        run(R.id.main_clear);
        assertTrue(status(), status().contains("devono ancora essere inviate"));
        assertEquals(letture, new Select().from(Lettura.class).execute().size());

        // Upload sends the lettura; the store keeps it under its id with 4321 as the first
        // Rilevazione, and its local state becomes SPE.
        run(R.id.main_upload);
        // The lettura id is read back from the intent that opened the reading screen.
        int id = open.getIntExtra(ReadingActivity.EXTRA_LETTURA_ID, 0);
        assertEquals("4321", server.getStore().registered().get(id)
                .getAsJsonArray("Rilevazioni").get(0).getAsJsonObject().get("lettura").getAsString());
        assertEquals("SPE", ReadingsDAO.getLetturaById(id).stato);
        assertEquals("W1001  SPE", row(list, 2));

        // Once everything is sent, clear empties both the table and the list.
        run(R.id.main_clear);
        assertEquals(0, new Select().from(Lettura.class).execute().size());
        assertEquals(0, list.getAdapter().getCount());

        // each group sent its action with the app version (not waited for by the app)
        List<String> actions = new ArrayList<>();
        // Polled for up to 10 seconds until four entries are kept; the list is rebuilt on each
        // pass so that no entry is counted twice.
        for (long end = System.currentTimeMillis() + 10_000; actions.size() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            actions.clear();
            server.getStore().kept("log").forEach(e -> actions.add(e.getAsJsonObject().get("action").getAsString()));
        }
        // Sorted because the posts may arrive in any order; the two DELETE entries come from the
        // two clear taps.
        Collections.sort(actions);
        assertEquals(Arrays.asList("DELETE", "DELETE", "DOWNLOAD", "UPLOAD"), actions);
    }

    @Test
    public void unitechScanOpensTheMatchingReading() {
        // Set before the activity is built, since the key handling checked below depends on the
        // device's build values.
        ShadowBuild.setManufacturer("QUALCOMM");
        ShadowBuild.setModel("EA500");
        Lettura lettura = new Lettura();
        lettura.lettura_id = 55;
        lettura.matricola = "M123";
        lettura.save();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the scan keys reach the Unitech scanner, which starts decoding
        assertTrue(activity.onKeyDown(520, new KeyEvent(KeyEvent.ACTION_DOWN, 520)));

        // A barcode with no matching matricola opens nothing, and the status names it.
        scan("X999");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Nessuna lettura con matricola X999", status());

        // A matching matricola opens ReadingActivity with that lettura's id, 55.
        scan("M123");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(55, open.getIntExtra(ReadingActivity.EXTRA_LETTURA_ID, 0));
    }

    @Test
    public void receiverChosenFromPairedDevicesReadsTheLettura() throws Exception {
        // matricola_radio is the device id the telegram below is built for, so a decoded reading
        // can be matched to this lettura.
        Lettura lettura = new Lettura();
        lettura.lettura_id = 56;
        lettura.matricola = "W2001";
        lettura.matricola_radio = "01234567";
        lettura.stato = "DAL";
        lettura.save();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.main_letture);
        // The name set on the shadow device is what the chooser list shows.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("UNICO-7");

        // the connect permission is asked first; once granted, no receiver is paired yet
        activity.findViewById(R.id.main_receiver).performClick();
        // The first tap only asks for BLUETOOTH_CONNECT; the grant is then given to the shadow
        // application and reported back through onRequestPermissionsResult.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // With the bonded set still empty, the status reports that no receiver is paired.
        assertEquals("Nessun ricevitore associato.", status());

        // With the device bonded, a second tap shows a dialog of paired devices by name; clicking
        // item 0 picks this one.
        shadowOf(adapter).setBondedDevices(Set.of(device));
        activity.findViewById(R.id.main_receiver).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UNICO-7", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog.getListView()).performItemClick(0);

        // the Unico receiver's stream start, then one telegram closed by 16 68
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Constants.myUUID);
        // Bytes written to the feeder appear on the input stream of the shadow socket for the
        // receiver's UUID.
        OutputStream in = shadowOf(socket).getInputStreamFeeder();
        in.write(HexUtils.hexToBytes("FF080001008004400034FE68"));
        in.write(Telegrams.water("DME", "01234567", 0, Telegrams.WATER_RECORDS, null));
        in.write(new byte[]{0x16, 0x68});
        in.flush();
        // The stream is read off the main thread, so the test idles the looper and polls for up to
        // 10 seconds until row 0 ends with LET.
        for (long end = System.currentTimeMillis() + 10_000; !row(list, 0).endsWith("LET") && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("W2001  LET", row(list, 0));
        // Closes the link opened through the chooser; WalkBySdk is reached statically, not through
        // the activity.
        WalkBySdk.Bluetooth().disconnect();
    }

    /** The broadcast the Unitech scan service sends for a decoded barcode. */
    private void scan(String barcode) {
        // The barcode is sent as bytes together with its length in the extras.
        activity.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA")
                .putExtra("barcode", barcode.getBytes()).putExtra("length", barcode.length()));
        // The idle delivers the broadcast to the activity's receiver before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
