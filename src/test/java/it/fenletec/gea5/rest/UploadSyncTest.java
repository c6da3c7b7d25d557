/*
 * Tests the upload tasks against GeaServer. Local rows are saved, the tasks run through
 * SyncTest.run, and then both the local state and the server store are checked through register,
 * registered, list, kept and letturista. RegisterTask is checked for its per-outcome counts and
 * the states it changes. The other uploads are checked for marking or deleting only what the
 * server accepted. The letturista updates cover the FCM token, which is sent only with activation
 * on, and a refused terminal number that leaves the old one in place.
 */
package it.fenletec.gea5.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.*;
import it.fenletec.gea5.rest.tasks.*;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadSyncTest extends SyncTest {

    /**
     * One ente with id 1; rows with ente 9 below have no match on the server.
     */
    static final String ENTI = "[{\"ente_id\":1}]";

    /**
     * Builds an unsaved Lettura with the given state, lettura_eseguita "E", today's date string
     * and one rilevazione, with id id*10, carrying valore. The rows are saved together later
     * through createOrUpdateLetture.
     */
    static Lettura lettura(int id, String stato, String valore) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.stato = stato;
        l.lettura_eseguita = "E";
        l.data_lettura = JavaHelper.getCurrentDateString();
        LetturaRilevazione r = new LetturaRilevazione();
        r.rilevazione_id = id * 10;
        r.let_lettura_id = id;
        r.lettura = valore;
        l.Rilevazioni.add(r);
        return l;
    }

    /**
     * Reads the state of the first row with that id; the get(0) throws if no row has it.
     */
    static String stato(int id) {
        return ((Lettura) rows(Lettura.class, "lettura_id = ?", id).get(0)).stato;
    }

    @Test
    public void registerTask_countsAndUpdatesStates() throws Exception {
        // The server knows readings 101 to 107.
        startServer(data("letture", DownloadSyncTest.letture(101, 107)));
        // Reading 107 is already registered on the server before any upload.
        server.getStore().register(new JsonParser().parse("[{\"lettura_id\":107}]").getAsJsonArray());
        List<Lettura> letture = new ArrayList<>();
        // Readings 101 to 105 carry value "123" and count among the registered records.
        for (int id = 101; id <= 105; id++) letture.add(lettura(id, "LET", "123"));
        letture.add(lettura(106, "LET", ""));   // received, not registered: the check sends it back
        letture.add(lettura(107, "LET", "5"));  // already registered
        letture.add(lettura(999, "LET", "5"));  // unknown to the server
        CommonsDAO.createOrUpdateLetture(letture);
        // A photo for reading 101; the upload sets its inviato to 1.
        LetturaFoto foto = new LetturaFoto();
        foto.lettura_id = 101;
        foto.save();

        Status status = run(new RegisterTask(activity, "register", "Invio letture", false, false)).get(0);
        // The mixed outcome comes back as a FailedStatus whose message carries four counts:
        // registered, ignored, in error and to be retransmitted.
        assertEquals("Record registrati con successo: 6.\nRecord ignorati perché già registrati: 1.\n"
                + "Record in errore: 1.\nRecord da ritrasmettere: 2.", ((FailedStatus) status).getErrorMessage());
        // Only 101 to 105 move from LET to SPE; 106, 107 and 999 keep LET.
        for (int id = 101; id <= 105; id++) assertEquals("SPE", stato(id));
        assertEquals("LET", stato(106));
        assertEquals("LET", stato(107));
        assertEquals("LET", stato(999));
        assertEquals(1, ((LetturaFoto) rows(LetturaFoto.class, null).get(0)).inviato);
        assertTrue(server.getStore().registered().containsKey(101));

        // the mended reading goes up alone and the whole task succeeds
        LetturaRilevazione valore = rows(LetturaRilevazione.class, "let_lettura_id = ?", 106).get(0);
        // Gives reading 106 a non-empty value.
        valore.lettura = "7";
        valore.save();
        // Moving 107 and 999 to SPE leaves 106 as the only reading still in state LET.
        for (Lettura sent : rows(Lettura.class, "lettura_id IN (?, ?)", 107, 999)) {
            sent.stato = "SPE";
            sent.save();
        }
        status = run(new RegisterTask(activity, "register", "Invio letture", false, false)).get(0);
        // One record registered and zero in every other count.
        assertEquals("Record registrati con successo: 1.\nRecord ignorati perché già registrati: 0.\n"
                + "Record in errore: 0.\nRecord da ritrasmettere: 0.", status.toString());
        assertEquals("SPE", stato(106));
    }

    @Test
    public void otherUploads_markOrDeleteWhatTheServerAccepted() throws Exception {
        // Server fixtures: reading 101, ente 1, magazzino 1 with an empty stato, and message 1
        // unread.
        startServer(data("letture", DownloadSyncTest.letture(101, 101), "enti", ENTI,
                "magazzino", "[{\"magazzino_id\":1,\"stato\":\"\"}]", "messaggi", "[{\"id\":1,\"flag_letto\":false}]"));
        // Creates two rows of each kind. Rows for i = 1 point at data the server knows (ente 1,
        // reading 101, punto presa PP1), and rows for i = 2 point at unknown data (ente 9, reading
        // 999).
        for (int i = 1; i <= 2; i++) {
            LetturaExtra extra = new LetturaExtra();
            extra.lettura_extra_id = 10 + i; // not the row id: the task deletes by lettura_extra_id
            extra.ente_id = i == 1 ? 1 : 9;
            extra.matricola = "X" + i;
            extra.save();
            Attivita attivita = new Attivita();
            attivita.uuid = "a" + i;
            attivita.lettura_id = i == 1 ? 101 : 999;
            attivita.save();
            RadioDato dato = new RadioDato();
            dato.uuid = "r" + i;
            dato.lettura_id = i == 1 ? 101 : 999;
            dato.save();
            PuntoPresa presa = DownloadSyncTest.presa("PP" + i, true);
            presa.ente_id = i == 1 ? 1 : 9;
            presa.save();
            PuntoErogazione erogazione = new PuntoErogazione();
            erogazione.punto_erogazione_id = "PE" + i;
            erogazione.punto_presa_id = "PP" + i;
            erogazione.data_ora = new Date();
            erogazione.save();
            PosizioneLetturista posizione = new PosizioneLetturista();
            // Two positions one minute apart, so they are distinct records.
            posizione.dataoraposizione = new Date(1700000000000L + i * 60000L);
            posizione.save();
        }
        // with nothing to send the task ends at once
        assertEquals("Nessun elemento da sincronizzare.", run(new UpdateMessaggiTask(activity, "msg", "Messaggi")).get(0).toString());
        // Message 1 is now read locally; the server still has it unread.
        Messaggio messaggio = new Messaggio();
        messaggio.id = 1;
        messaggio.flag_letto = true;
        messaggio.save();
        // Three magazzino rows: 1 INSTALLATO, 77 RESO and 2 with an empty state.
        String[][] magazzino = {{"1", "INSTALLATO"}, {"77", "RESO"}, {"2", ""}};
        for (String[] m : magazzino) {
            Magazzino row = new Magazzino();
            row.magazzino_id = Integer.valueOf(m[0]);
            row.stato = m[1];
            row.save();
        }

        // Seven upload tasks run one after another in a single handler.
        List<Status> statuses = run(new LettureExtraTask(activity, "extra", "Letture extra"),
                new UploadAttivitaTask(activity, "attivita", "Attività"), new UploadRadioDatiTask(activity, "radio", "Radio dati"),
                new UploadPuntiPresaTask(activity, "prese", "Punti presa"), new UpdateMessaggiTask(activity, "msg", "Messaggi"),
                new UpdateMagazzinoTask(activity, "mag", "Magazzino"), new PosizioneLetturistaTask(activity, "pos", "Posizioni"));
        for (Status status : statuses) assertTrue(status.toString(), status instanceof SuccessfulStatus);
        // Only extra 11, the one with ente 1, is registered.
        assertEquals("1 record registrati con successo.", statuses.get(0).toString());

        // The remaining extra is 12, the one with ente 9; the accepted one was deleted.
        assertEquals(12, (int) ((LetturaExtra) rows(LetturaExtra.class, null).get(0)).lettura_extra_id);
        assertEquals(1, rows(LetturaExtra.class, null).size());
        // Attivita marks inviato as a boolean, while RadioDato below uses 1 and 0; in both only
        // the row linked to reading 101 is marked.
        assertTrue(((Attivita) rows(Attivita.class, "uuid = ?", "a1").get(0)).inviato);
        assertFalse(((Attivita) rows(Attivita.class, "uuid = ?", "a2").get(0)).inviato);
        assertEquals(1, ((RadioDato) rows(RadioDato.class, "uuid = ?", "r1").get(0)).inviato);
        assertEquals(0, ((RadioDato) rows(RadioDato.class, "uuid = ?", "r2").get(0)).inviato);
        // The accepted punto presa is deleted together with its erogazione, while PP2, with ente
        // 9, stays.
        assertTrue(rows(PuntoPresa.class, "punto_presa_id = ?", "PP1").isEmpty());
        assertTrue(rows(PuntoErogazione.class, "punto_presa_id = ?", "PP1").isEmpty());
        assertEquals(1, rows(PuntoPresa.class, "punto_presa_id = ?", "PP2").size());
        // The read flag of message 1 reached the server.
        assertTrue(server.getStore().list("messaggi").get(0).getAsJsonObject().get("flag_letto").getAsBoolean());
        // Magazzino 1 is gone locally, while 2 and 77 remain, and the server now holds state
        // INSTALLATO for it.
        assertEquals(2, rows(Magazzino.class, "magazzino_id IN (?, ?)", 2, 77).size());
        assertEquals(2, rows(Magazzino.class, null).size());
        assertEquals("INSTALLATO", server.getStore().list("magazzino").get(0).getAsJsonObject().get("stato").getAsString());
        // Every local position is deleted once the server has kept both of them.
        assertTrue(rows(PosizioneLetturista.class, null).isEmpty());
        assertEquals(2, server.getStore().kept("posizioni").size());
    }

    @Test
    public void letturistaUpdates_fcmTokenBehindActivation_numeroKeptOnFailure() throws Exception {
        // Two letturisti on the server; number 14 belongs to letturista 8.
        startServer(data("letturisti", "[{\"letturista_id\":7,\"letturista_numero\":12},{\"letturista_id\":8,\"letturista_numero\":14}]"));
        Letturista letturista = new Letturista();
        letturista.letturista_id = 7;
        letturista.letturista_numero = 12;
        // The same letturista is stored locally and set as AppContext.Letturista.
        CommonsDAO.createOrUpdate(letturista);
        AppContext.Letturista = letturista;
        fcmToken("tok");

        // With activation off the task sends no token, and the server record has no fcm_token.
        activation(false);
        assertEquals("Nessun dato da sincronizzare.", run(new FcmTokenTask(activity, "fcm", "Token")).get(0).toString());
        assertFalse(server.getStore().letturista("7").has("fcm_token"));
        activation(true);
        assertTrue(run(new FcmTokenTask(activity, "fcm", "Token")).get(0) instanceof SuccessfulStatus);
        assertEquals("tok", server.getStore().letturista("7").get("fcm_token").getAsString());
        // The token is also copied into the in-memory letturista.
        assertEquals("tok", AppContext.Letturista.fcm_token);

        // 14 belongs to letturista 8: refused, the old number stays
        Status refused = run(new NumeroTerminaleTask(activity, "num", "Numero", 14)).get(0);
        assertEquals("Numero terminale già assegnato.", ((FailedStatus) refused).getErrorMessage());
        // Both the in-memory and the stored letturista keep number 12.
        assertEquals(12, AppContext.Letturista.letturista_numero);
        assertEquals(12, ((Letturista) rows(Letturista.class, null).get(0)).letturista_numero);
    }
}
