/*
 * Checks the receiver for the "it.gestsrl.amrgest.AMR_MESSAGE" broadcast by sending that intent
 * through the Robolectric application and reading the updated Lettura back. Each reading has four
 * detections with lettura_map "13A", "80A", "81A" and null, and the test expects the intent values
 * to land in them by map and by fornitura; a Status other than "OK" is expected to leave the
 * reading untouched.
 */
package it.fenletec.gea5.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestReceiverTest {

    private static Lettura lettura(int id, String matricola, String fornitura) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.matricola = matricola;
        l.fornitura = fornitura;
        l.stato = "DAL";
        // Detection ids are id*10 plus the index, so reading 1 gets 10 to 13.
        String[] maps = {"13A", "80A", "81A", null};
        for (int i = 0; i < maps.length; i++) {
            LetturaRilevazione r = new LetturaRilevazione();
            r.rilevazione_id = id * 10 + i;
            r.lettura_map = maps[i];
            l.Rilevazioni.add(r);
        }
        return l;
    }

    /**
     * Every call sends the same values; idling the main looper lets the receiver run before the
     * assertions, and Data and Ora are expected back as dd-MM-yyyy and HH:mm:ss.
     */
    private static void send(String matricola, String status) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("it.gestsrl.amrgest.AMR_MESSAGE");
        intent.putExtra("Status", status);
        intent.putExtra("Matricola", matricola);
        intent.putExtra("Lettura", 1234);
        intent.putExtra("LetturaLitri", 1234567L);
        intent.putExtra("LetturaCalore", 5000);
        intent.putExtra("tariffa1", 1000);
        intent.putExtra("tariffa2", 2500);
        intent.putExtra("Data", "20240131");
        intent.putExtra("Ora", "101530");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> values(Lettura l) {
        return Arrays.asList(l.Rilevazioni.get(0).lettura, l.Rilevazioni.get(1).lettura,
                l.Rilevazioni.get(2).lettura, l.Rilevazioni.get(3).lettura);
    }

    @Test
    public void amrMessage_storesTheValuesByMapPrefixAndFornitura() {
        CommonsDAO.createOrUpdateLetture(Arrays.asList(lettura(1, "M1", "A"), lettura(2, "M2", "T")));

        send("M1", "OK");
        send("M2", "OK");

        Lettura water = ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe("M1");
        assertEquals("LET", water.stato);
        assertEquals(1, water.telelettura);
        assertEquals("[TELELETTURA]", water.nota);
        assertEquals("31-01-2024", water.data_lettura);
        assertEquals("10:15:30", water.Rilevazioni.get(0).ora_lettura);
        // For fornitura A, 13A keeps LetturaCalore 5000 as is, 80A and 81A get tariffa1 1000 and
        // tariffa2 2500 divided by 1000, and the unmapped detection gets Lettura 1234; for T, 5000
        // becomes 5.0 and the unmapped one gets LetturaLitri 1234567 / 1000 = 1234.567.
        assertEquals(Arrays.asList("5000", "1.0", "2.5", "1234"), values(water));
        // fornitura T: the heat value and the litres, in thousandths
        assertEquals(Arrays.asList("5.0", "1.0", "2.5", "1234.567"),
                values(ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe("M2")));
    }

    @Test
    public void amrMessage_isIgnoredWhenStatusIsNotOk() {
        CommonsDAO.createOrUpdateLetture(Arrays.asList(lettura(3, "M3", "A")));

        // A KO status leaves state DAL, a null note and the unmapped detection without a value.
        send("M3", "KO");

        Lettura l = ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe("M3");
        assertEquals("DAL", l.stato);
        assertNull(l.nota);
        assertNull(l.Rilevazioni.get(3).lettura);
    }
}
