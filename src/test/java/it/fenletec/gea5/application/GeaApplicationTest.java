/*
 * Runs GeaApplication under Robolectric and checks how it reacts to startup, walk-by radio
 * readings, extra radio data, inactivity and Bluetooth disconnection. Tests call the application's
 * callbacks directly (onMessageReceived, onAdditionalInfoReceived, onDeviceDisconnected), idle the
 * main looper so posted work runs, and then read the outcome back through the DAOs, a local
 * broadcast receiver, started intents and the latest dialog. The lettura and radio helpers build
 * the stored readings and deliver messages so each test only states what differs.
 */
package it.fenletec.gea5.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeaApplicationTest {
    private GeaApplication app;

    @Before
    public void setUp() {
        // Robolectric creates the application from the manifest before the test, so its startup
        // work has already run when the first test inspects channels, settings and the SDK.
        app = (GeaApplication) RuntimeEnvironment.getApplication();
        // gpsHelper is a static field of AppContext and so outlives a single test; clearing it
        // keeps one test's location helper out of the next.
        AppContext.gpsHelper = null;
    }

    @Test
    public void appStart_createsChannelsLoadsSettingsAndStartsTheRadio() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.messages_notification_channel_id)));
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.logs_notification_channel_id)));
        // The server URL expected when no user settings have been stored.
        assertEquals("http://127.0.0.1:8080/", AppContext.UserSettings.serverUrl);
        assertNotNull(WalkBySdk.Bluetooth());
    }

    /**
     * Readings belong to ente 7 and carry two empty detections whose ids are id*10+1 and id*10+2,
     * so id 1 gives 11 and 12; the radio test checks that both receive the value.
     */
    private static Lettura lettura(int id, String matricolaRadio, String stato, int guasto, String nota) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.ente_id = 7;
        l.matricola_radio = matricolaRadio;
        l.stato = stato;
        l.guasto_metrologico = guasto;
        l.nota = nota;
        for (int i = 1; i <= 2; i++) {
            LetturaRilevazione r = new LetturaRilevazione();
            r.rilevazione_id = id * 10 + i;
            r.lettura = "";
            l.Rilevazioni.add(r);
        }
        return l;
    }

    /**
     * The raw payload is "RAW" plus the serial, which the test finds again in raw_message; idling
     * the main looper lets anything the app posted there finish before asserting.
     */
    private void radio(String serial, String value) {
        app.onMessageReceived(Collections.singletonList(new WalkByModel("MAD", serial, value)), "RAW" + serial);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void radioMessage_marksTheMatchingReadingRead() {
        // With the location permission granted and a simulated GPS fix, the reading is expected to
        // be stamped with 45.44, 12.33.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.44);
        fix.setLongitude(12.33);
        fix.setAccuracy(4f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // State DAL with the note "cancello", which the message is expected to turn into a read
        // reading.
        CommonsDAO.createOrUpdateLetture(Collections.singletonList(lettura(1, "R1", "DAL", 0, "cancello")));
        List<Integer> broadcast = new ArrayList<>();
        // Records the id extra of each local broadcast; exactly one broadcast, carrying lettura id
        // 1, is expected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getIntExtra("id", 0));
            }
        }, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));

        radio("R1", "123.45");

        Lettura l = ReadingsDAO.getLetturaByMatricolaRadio("R1");
        assertEquals("LET", l.stato);
        assertEquals(1, l.telelettura);
        // The existing note is kept after the "[LETTURA WALKBY] - " prefix.
        assertEquals("[LETTURA WALKBY] - cancello", l.nota);
        assertEquals("RAWR1", l.raw_message);
        assertEquals("E", l.lettura_eseguita);
        assertEquals(2, l.Rilevazioni.size());
        for (LetturaRilevazione r : l.Rilevazioni) {
            // The value "123.45" is stored with a comma as decimal separator, in every detection
            // of the reading.
            assertEquals("123,45", r.lettura);
            assertNotNull(r.ora_lettura);
        }
        assertEquals(45.44, l.gps_latitudine, 1e-9);
        assertEquals(12.33, l.gps_longitudine, 1e-9);
        assertEquals(Collections.singletonList(1), broadcast);

        // already read: a second message changes nothing
        radio("R1", "999");
        // The reading is already LET, so the second value 999 does not replace 123,45.
        assertEquals("123,45", ReadingsDAO.getLetturaByMatricolaRadio("R1").Rilevazioni.get(0).lettura);
    }

    @Test
    public void radioMessage_ignoresUnknownSerialSpeAndMetrologicalFault() {
        // R2 is already sent (SPE), R3 has a metrological fault and R5 is a plain DAL reading; the
        // batch below also starts with the unknown serial NOPE.
        CommonsDAO.createOrUpdateLetture(Arrays.asList(
                lettura(2, "R2", "SPE", 0, null),
                lettura(3, "R3", "DAL", 1, null),
                lettura(5, "R5", "DAL", 0, null)));

        // one batch: the messages ignored don't stop the one after them
        app.onMessageReceived(Arrays.asList(new WalkByModel("MAD", "NOPE", "1"), new WalkByModel("MAD", "R2", "1"),
                new WalkByModel("MAD", "R3", "1"), new WalkByModel("MAD", "R5", "1")), "RAW");
        // No looper idle precedes this assertion, so the R5 update is expected to be stored within
        // the onMessageReceived call itself.
        assertEquals("LET", ReadingsDAO.getLetturaByMatricolaRadio("R5").stato);

        // The skipped readings keep a null note, telelettura 0 and an empty value, and their state
        // below is unchanged.
        for (String serial : new String[]{"R2", "R3"}) {
            Lettura l = ReadingsDAO.getLetturaByMatricolaRadio(serial);
            assertNull(l.nota);
            assertEquals(0, l.telelettura);
            assertEquals("", l.Rilevazioni.get(0).lettura);
        }
        assertEquals("SPE", ReadingsDAO.getLetturaByMatricolaRadio("R2").stato);
        assertEquals("DAL", ReadingsDAO.getLetturaByMatricolaRadio("R3").stato);
    }

    /**
     * Rows of one key in insertion order, ordered by local Id, so index 0 is the first row stored.
     */
    private static List<RadioDato> rows(String chiave) {
        return new Select().from(RadioDato.class).where("chiave = ?", chiave).orderBy("Id").execute();
    }

    @Test
    public void additionalInfo_storesRadioDatiAndAlarmsOncePerSerialAndKey() {
        // Reading 4 for ente 7 with serial R4, whose ids the stored RadioDato rows are expected to
        // copy.
        CommonsDAO.createOrUpdateLetture(Collections.singletonList(lettura(4, "R4", "LET", 0, null)));
        HashMap<String, String> info = new HashMap<>();
        info.put("ERROR_FLAGS", "50");
        info.put("BATTERY", "3.6");

        // Diehl ERROR_FLAGS, no status word
        app.onAdditionalInfoReceived("R4", info, "DME", "RAW", 0);
        // the keys are stored already; a B METER status word is new
        app.onAdditionalInfoReceived("R4", info, "BMT", "RAW", 4);
        // Repeating the same BMT call adds nothing, so STATUS ends with one row.
        app.onAdditionalInfoReceived("R4", info, "BMT", "RAW", 4);
        // unknown serial: nothing stored
        app.onAdditionalInfoReceived("R9", info, "BMT", "RAW", 4);

        // ERROR_FLAGS 50, decoded with the DME table, gets the description of the 40 entry, as in
        // AlarmManageTest, and is stored once although R4 sent it three times.
        List<RadioDato> flags = rows("ERROR_FLAGS");
        assertEquals(1, flags.size());
        assertEquals("50", flags.get(0).valore);
        assertEquals("It was shot underflow", flags.get(0).descrizione);
        assertEquals(4, flags.get(0).lettura_id);
        assertEquals(7, flags.get(0).ente_id);
        assertEquals(1, rows("BATTERY").size());
        List<RadioDato> status = rows("STATUS");
        assertEquals(1, status.size());
        assertEquals("4", status.get(0).valore);
        assertEquals("BMT", status.get(0).fabbricante);
        // ERROR_APP holds one row per decoded alarm: the DME flag entry 40 first, then the BMT
        // status value 4 described as "Power low".
        List<RadioDato> errors = rows("ERROR_APP");
        assertEquals(2, errors.size());
        assertEquals("40", errors.get(0).valore);
        assertEquals("DME", errors.get(0).fabbricante);
        assertEquals("4", errors.get(1).valore);
        assertEquals("Power low", errors.get(1).descrizione);
        assertEquals("R4", errors.get(1).matricola_radio);
    }

    @Test
    public void lockScreen_opensAnHourAfterTheLastResume_notOverItself() {
        // setup() takes the activity through create, start and resume, which starts the inactivity
        // timing.
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        // No lock after 59 minutes, one after 61, so the lock screen opens between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockPinActivity.class.getName(), started.getComponent().getClassName());

        // With the first screen paused and the lock screen running, two more hours start no other
        // activity.
        screen.pause();
        ActivityController<LockPinActivity> lock = Robolectric.buildActivity(LockPinActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertNull(shadowOf(app).getNextStartedActivity());

        // only the PIN of the user settings closes it
        LockPinActivity activity = lock.get();
        // Neither the back key nor a wrong PIN finishes the lock screen.
        activity.onBackPressed();
        EditText pin = activity.findViewById(R.id.lock_pin_value);
        pin.setText("1111");
        activity.findViewById(R.id.lock_pin_unlock).performClick();
        assertFalse(activity.isFinishing());
        // The PIN stored in the user settings finishes it.
        pin.setText(AppContext.UserSettings.pin);
        activity.findViewById(R.id.lock_pin_unlock).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothDisconnect_showsTheDialog() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        // A BaseActivity is on screen when the disconnection arrives; after idling, the latest
        // dialog shows the Italian disconnection message.
        app.onDeviceDisconnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), "persa");
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dispositivo Bluetooth disconnesso",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
