/*
 * Exercises ReadingsDAO, StatisticsDAO and CommonsDAO on the ActiveAndroid database: which
 * readings are to be uploaded or are old, how matricola lookups choose among duplicate readings,
 * how createOrUpdate keeps one row per server id, and what clearMainTables empties. The lettura
 * helper gives each reading one detection with id id*10 and the radio serial "R" plus the
 * matricola, so tests can check that detections are loaded and removed together with their
 * reading.
 */
package it.fenletec.gea5.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Messaggio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.activeandroid.app.Application.class)
public class ReadingsDAOTest {

    private static Lettura lettura(int id, String matricola, String stato, String eseguita, String data) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.matricola = matricola;
        l.matricola_radio = "R" + matricola;
        l.stato = stato;
        l.lettura_eseguita = eseguita;
        l.data_lettura = data;
        LetturaRilevazione r = new LetturaRilevazione();
        r.rilevazione_id = id * 10;
        r.tipo_rilevazione = "A1";
        l.Rilevazioni.add(r);
        return l;
    }

    /**
     * Row count of a table, read through a full select.
     */
    private static int count(Class<? extends com.activeandroid.Model> type) {
        return new Select().from(type).execute().size();
    }

    @Test
    public void lettureToUpload_areTheReadOnes_oldOnesBeforeToday() {
        String today = JavaHelper.getCurrentDateString();
        // One day earlier, 86400000 ms being 24 hours, formatted as dd-MM-yyyy.
        String yesterday = new SimpleDateFormat("dd-MM-yyyy", Locale.ITALY).format(new Date(System.currentTimeMillis() - 86400000L));
        // Reading 1 is unread, 2 sent (SPE), 3 read and executed today, 4 read and not executed
        // today, 5 read and executed yesterday.
        CommonsDAO.createOrUpdateLetture(Arrays.asList(
                lettura(1, "M1", null, null, null),
                lettura(2, "M2", "SPE", "E", today),
                lettura(3, "M3", "LET", "E", today),
                lettura(4, "M4", "LET", "N", today),
                lettura(5, "M5", "LET", "E", yesterday)));

        assertTrue(ReadingsDAO.hasLettureToUpload());
        // The flag changes the count from 3 to 2 of these readings; only reading 5, from
        // yesterday, counts as old.
        assertEquals(3, StatisticsDAO.getLettureToUploadCount(true));
        assertEquals(2, StatisticsDAO.getLettureToUploadCount(false));
        assertEquals(1, StatisticsDAO.getCountOldReadings());

        // This page holds only reading 5, with its detection 50 loaded.
        List<Lettura> page = ReadingsDAO.getListReadingsToUpload(true, 2, 2, false, true);
        assertEquals(1, page.size());
        assertEquals(5, page.get(0).lettura_id);
        assertEquals(50, page.get(0).Rilevazioni.get(0).rilevazione_id);
        // With the fourth argument true, only the old reading 5 is returned.
        List<Lettura> old = ReadingsDAO.getListReadingsToUpload(true, 5, 0, true, true);
        assertEquals(1, old.size());
        assertEquals(5, old.get(0).lettura_id);

        // Moves every LET reading to SPE; afterwards nothing is left to upload, so sent readings
        // do not count.
        new com.activeandroid.query.Update(Lettura.class).set("stato = 'SPE'").where("stato = 'LET'").execute();
        assertFalse(ReadingsDAO.hasLettureToUpload());
    }

    @Test
    public void matricolaLookups_preferTheReadingStillToDo() {
        // Two readings share matricola M1: reading 1 is done and reading 2 still to do.
        Lettura done = lettura(1, "M1", "LET", "E", null);
        Lettura open = lettura(2, "M1", null, null, null);
        CommonsDAO.createOrUpdateLetture(Arrays.asList(done, open, lettura(3, "M3", "SPE", "E", null)));

        // Both the matricola and the radio serial lookup choose reading 2, and its detection 20 is
        // loaded.
        Lettura found = ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe("M1");
        assertEquals(2, found.lettura_id);
        assertEquals(20, found.Rilevazioni.get(0).rilevazione_id);
        assertEquals(2, ReadingsDAO.getLetturaByMatricolaRadio("RM1").lettura_id);
        // only a sent reading: it is returned so the caller can report it as already read
        assertEquals("SPE", ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe("M3").stato);
        assertEquals("SPE", ReadingsDAO.getLetturaByMatricolaRadio("RM3").stato);
        // An unknown matricola or serial gives null.
        assertNull(ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe("X"));
        assertNull(ReadingsDAO.getLetturaByMatricolaRadio("X"));

        ReadingsDAO.deleteReadingAnn(2);
        assertNull(ReadingsDAO.getLetturaById(2));
        // Three readings had one detection each; two remain, so deleting reading 2 also removed
        // detection 20.
        assertEquals(2, count(LetturaRilevazione.class));
    }

    @Test
    public void createOrUpdate_keepsOneRowPerServerId() {
        Appalto first = new Appalto();
        first.appalto_id = 1;
        first.nome = "vecchio";
        // The first insert passes true as second argument; the later call uses the one-argument
        // form.
        CommonsDAO.createOrUpdate(Collections.singletonList(first), true);

        Appalto again = new Appalto();
        again.appalto_id = 1;
        again.nome = "nuovo";
        Appalto other = new Appalto();
        other.appalto_id = 2;
        CommonsDAO.createOrUpdate(Arrays.asList(again, other));

        assertEquals(2, count(Appalto.class));
        assertEquals("nuovo", CommonsDAO.getAppaltoById(1).nome);
        // The object passed second takes the local row id of the first, so the update rewrote the
        // existing row instead of adding one.
        assertEquals(first.getId(), again.getId());

        // the downloaded letture: re-downloading replaces lettura and rilevazioni
        CommonsDAO.createOrUpdateLetture(Collections.singletonList(lettura(7, "M7", null, null, null)));
        // The same lettura id 7 downloaded twice leaves one reading and one detection (70),
        // holding the newer matricola.
        CommonsDAO.createOrUpdateLetture(Collections.singletonList(lettura(7, "M7b", null, null, null)));
        assertEquals(1, count(Lettura.class));
        assertEquals(1, count(LetturaRilevazione.class));
        assertEquals("M7b", ReadingsDAO.getLetturaById(7).matricola);

        // Messaggio.id is the server id, apart from the local row id; only messages read since the
        // download are to be sent
        Messaggio m = new Messaggio();
        m.id = 42;
        m.flag_letto = false;
        CommonsDAO.createOrUpdate(Collections.singletonList(m));
        Messaggio read = new Messaggio();
        read.id = 42;
        read.flag_letto = true;
        CommonsDAO.createOrUpdate(Collections.singletonList(read));
        // The second save, with flag_letto true, replaces the first row, and that message is the
        // one to send.
        List<Messaggio> toSend = CommonsDAO.getMessaggiToSend();
        assertEquals(1, count(Messaggio.class));
        assertEquals(1, toSend.size());
        assertEquals(42, toSend.get(0).id);
    }

    @Test
    public void clearMainTables_emptiesTheReadingWorkOnly() {
        CommonsDAO.createOrUpdateLetture(Collections.singletonList(lettura(1, "M1", null, null, null)));
        // A photo and an activity row are saved empty so the clear below has something to remove.
        new LetturaFoto().save();
        new ActivityEntity().save();
        Letturista letturista = new Letturista();
        letturista.letturista_id = 9;
        CommonsDAO.createOrUpdate(letturista);

        // The reading, detection, photo and activity tables are emptied while the letturista row
        // stays.
        CommonsDAO.clearMainTables();

        assertEquals(0, count(Lettura.class));
        assertEquals(0, count(LetturaRilevazione.class));
        assertEquals(0, count(LetturaFoto.class));
        assertEquals(0, count(ActivityEntity.class));
        assertEquals(1, count(Letturista.class));
    }
}
