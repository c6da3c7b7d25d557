/*
 * Tests the download side of synchronisation. Each test writes JSON fixtures or uses a fixture
 * folder, starts a GeaServer on them with the SyncTest helpers, and runs one or more tasks through
 * run(). It then checks the returned statuses and the rows left in the local database with rows().
 * The cases are a full group of download tasks compared table by table with the server's store,
 * paged letture with acknowledgement and deletion of aborted ids, paged punti presa that keep
 * locally modified rows, an empty letturista list, and the aborted-readings task gated by the
 * activation preference. The static helpers letture, presa and lettura also build fixtures for
 * UploadSyncTest.
 */
package it.fenletec.gea5.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.*;
import it.fenletec.gea5.rest.tasks.*;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;

import org.junit.Test;

import java.io.File;
import java.util.List;

/**
 * Inherits from SyncTest a fresh BaseActivity with activation on before each test, and a stopped
 * server and cleared AppContext.Letturista after it.
 */
public class DownloadSyncTest extends SyncTest {

    /**
     * Builds a JSON array of readings numbered from to to, inclusive. Each has matricola "M" plus
     * its id and one rilevazione of type "Cr", with id i*10, linked back through let_lettura_id.
     * For example, letture(1, 2) yields lettura_id 1 and 2 with rilevazione_id 10 and 20. When
     * from is greater than to the result is "[]".
     */
    static String letture(int from, int to) {
        StringBuilder b = new StringBuilder("[");
        // A comma goes before every element except the first, so the array stays valid JSON.
        for (int i = from; i <= to; i++)
            b.append(i > from ? "," : "").append(String.format("{\"lettura_id\":%d,\"matricola\":\"M%d\","
                    + "\"Rilevazioni\":[{\"rilevazione_id\":%d,\"let_lettura_id\":%d,\"tipo_rilevazione\":\"Cr\"}]}", i, i, i * 10, i));
        return b.append("]").toString();
    }

    @Test
    public void downloadGroup_storesWhatTheServerHolds() throws Exception {
        // The expected counts below come from the fixture files in this folder, read back through
        // server.getStore().
        startServer(new File("stubs/server/data"));
        // Stores an FCM token in the preferences before any task runs.
        fcmToken("token-1");
        // All the tasks run in this order through a single TasksHandler, and run() returns once
        // each of them has reported a status.
        List<Status> statuses = run(new LetturistaTask(activity, "letturista", "Letturista"),
                new EntiTask(activity, "enti", "Enti"), new AppaltiTask(activity, "appalti", "Appalti"),
                new ConfigurazioniTask(activity, "conf", "Configurazioni"),
                new TipiRilevazioneTask(activity, "tipi", "Tipi rilevazione"),
                new SegnalazioniTask(activity, "segn", "Segnalazioni"),
                new SottoSegnalazioniTask(activity, "sotto", "Sotto segnalazioni"),
                new ContatoriTask(activity, "contatori", "Contatori"), new DiagnosticheTask(activity, "diag", "Diagnostiche"),
                new FascetteTask(activity, "fascette", "Fascette"), new FormTask(activity, "form", "Form"),
                new LavorazioniTask(activity, "lav", "Lavorazioni"), new LocazioniTask(activity, "loc", "Locazioni"),
                new MagazzinoTask(activity, "mag", "Magazzino"),
                new MagazzinoConsumabiliTask(activity, "cons", "Consumabili"),
                new MessaggiTask(activity, "msg", "Messaggi"), new OperazioniTask(activity, "op", "Operazioni"),
                new SystemTask(activity, "sys", "System"), new AlertTask(activity, "alert", "Alert"),
                new CarichiTerminaliTask(activity, "carichi", "Carichi"), new CataloghiTask(activity, "cat", "Cataloghi"),
                new CateogrieCataloghiTask(activity, "catcat", "Categorie"),
                new ConfigurazioniCensimentoPreseTask(activity, "cens", "Censimento prese"),
                new LettureTask(activity, "letture", "Letture", false),
                new PuntiPresaTask(activity, "prese", "Punti presa"),
                new AbortedTask(activity, "aborted", "Annullate", false));

        // The status text is the assertion message, so a failure shows which task did not succeed.
        for (Status status : statuses) assertTrue(status.toString(), status instanceof SuccessfulStatus);
        // Pairs of entity class and server list name: each local table must end with as many rows
        // as the server holds in that list.
        Object[][] tables = {{Ente.class, "enti"}, {Appalto.class, "appalti"}, {Configurazione.class, "configurazioni"},
                {TipoRilevazione.class, "tipi_rilevazione"}, {Segnalazione.class, "segnalazioni"},
                {SottoSegnalazione.class, "sotto_segnalazioni"}, {Contatore.class, "contatori"},
                {Diagnostica.class, "diagnostiche"}, {Fascetta.class, "fascette"}, {Form.class, "form"},
                {Lavorazione.class, "lavorazioni"}, {Locazione.class, "locazioni"}, {Magazzino.class, "magazzino"},
                {MagazzinoConsumabili.class, "magazzino_consumabili"}, {Messaggio.class, "messaggi"},
                {ActivityOperation.class, "operazioni"}, {GeaSystem.class, "system"}, {Alert.class, "alert"},
                {CaricoTerminale.class, "carichi_terminali"}, {Catalogo.class, "cataloghi"},
                {CategorieCatalogo.class, "categorie_cataloghi"},
                {ConfigurazioneCensimentoPrese.class, "configurazioni_censimento_prese"}};
        for (Object[] t : tables) {
            // The cast is unchecked because Object[] loses the element type. The Model bound is
            // what rows() requires.
            @SuppressWarnings("unchecked") Class<? extends com.activeandroid.Model> type = (Class<? extends com.activeandroid.Model>) t[0];
            assertEquals((String) t[1], server.getStore().list((String) t[1]).size(), rows(type, null).size());
        }
        // From here on the expected numbers and ids depend on the fixture data in the folder
        // above.
        assertEquals(7, AppContext.Letturista.letturista_id);
        assertEquals(1, rows(Letturista.class, null).size());
        assertEquals(4, rows(Lettura.class, null).size());
        assertEquals(2, rows(LetturaRilevazione.class, "let_lettura_id = ?", 104).size());
        assertEquals(1, rows(PuntoErogazione.class, "punto_presa_id = ?", "12-1700000000000").size());
        // Every stored message must have flag_letto equal to flag_inviato.
        for (Messaggio m : rows(Messaggio.class, null)) assertEquals(m.flag_letto, m.flag_inviato);
        assertEquals(1, rows(MagazzinoConsumabili.class, "quantita_residua = ?", 100).size());
    }

    @Test
    public void letture_pagedAcknowledged_unacknowledgedDeleted() throws Exception {
        // The server holds 205 readings and lists id 7 as aborted.
        startServer(data("letture", letture(1, 205), "annullate", "{\"ids\":[7]}"));
        // LettureTask needs a current letturista; SyncTest clears this static after the test.
        AppContext.Letturista = new Letturista();

        List<Status> first = run(new LettureTask(activity, "letture", "Letture", false));
        // three pages of 100 and the acknowledge; 7 is aborted on the server: not acknowledged, deleted
        assertEquals("204 letture sincronizzate con successo.", first.get(0).toString());
        // 205 readings minus the aborted id 7 leaves 204.
        assertEquals(204, rows(Lettura.class, null).size());
        assertTrue(rows(Lettura.class, "lettura_id = ?", 7).isEmpty());
        // Id 205 is the last element, beyond the first two pages of 100, so its presence shows
        // every page was fetched.
        assertEquals(1, rows(Lettura.class, "lettura_id = ?", 205).size());

        // without refresh only what was not acknowledged comes again
        assertEquals("Nessun elemento da sincronizzare.", run(new LettureTask(activity, "letture", "Letture", false)).get(0).toString());
        // with refresh everything comes again; fine_lavorazione empties the tables first
        CommonsDAO.clearTable(Lettura.class);
        AppContext.Letturista.fine_lavorazione = 1;
        assertEquals("204 letture sincronizzate con successo.", run(new LettureTask(activity, "letture", "Letture", true)).get(0).toString());
        // The refreshed download again excludes id 7, so the count is still 204.
        assertEquals(204, rows(Lettura.class, null).size());
    }

    @Test
    public void puntiPresa_pagedDownload_keepsLocallyModifiedRows() throws Exception {
        // Builds 150 server punti presa, P1 to P150, all with the same date, ente 1 and fornitura
        // "A".
        StringBuilder prese = new StringBuilder("[");
        for (int i = 1; i <= 150; i++)
            prese.append(i > 1 ? "," : "").append("{\"punto_presa_id\":\"P").append(i)
                    .append("\",\"data_ora\":\"2024-01-08 09:30:00\",\"ente_id\":1,\"fornitura\":\"A\"}");
        startServer(data("punti_presa", prese.append("]").toString()));
        // One local row flagged as modified and one not, to see which of them survives the
        // download.
        presa("LOCALE", true);
        presa("VECCHIA", false);

        assertEquals("Operazione eseguita con successo!", run(new PuntiPresaTask(activity, "prese", "Punti presa")).get(0).toString());
        // 151 is the 150 downloaded rows plus LOCALE; VECCHIA, not modified, does not survive.
        assertEquals(151, rows(PuntoPresa.class, null).size());
        assertEquals(1, rows(PuntoPresa.class, "punto_presa_id = ?", "LOCALE").size());
        assertTrue(rows(PuntoPresa.class, "punto_presa_id = ?", "VECCHIA").isEmpty());
        // P150 lies past the first page of 100, so its presence shows the second page was fetched.
        assertEquals(1, rows(PuntoPresa.class, "punto_presa_id = ?", "P150").size());
    }

    /**
     * Saves a PuntoPresa with the current date, ente 1, fornitura "A" and the given modificato
     * flag. It returns the row so callers can change it and save again, as UploadSyncTest does
     * with ente_id.
     */
    static PuntoPresa presa(String id, boolean modificato) {
        PuntoPresa p = new PuntoPresa();
        p.punto_presa_id = id;
        p.data_ora = new java.util.Date();
        p.ente_id = 1;
        p.fornitura = "A";
        p.modificato = modificato;
        p.save();
        return p;
    }

    /**
     * Saves a Lettura carrying only its lettura_id, enough for the aborted task to find it by id.
     */
    static void lettura(int id) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.save();
    }

    @Test
    public void letturista_emptyListIsAFailure() throws Exception {
        // An empty letturisti list is served, so the task receives no letturista at all.
        startServer(data("letturisti", "[]"));
        Status status = run(new LetturistaTask(activity, "letturista", "Letturista")).get(0);
        assertTrue(status instanceof FailedStatus);
        // The message is read through getErrorMessage on the FailedStatus rather than through
        // toString.
        assertEquals("Nessun letturista ricevuto.", ((FailedStatus) status).getErrorMessage());
    }

    @Test
    public void abortedTask_behindActivation_deletesAborted_warnsWhenDisabled() throws Exception {
        // The server reports the API as enabled and aborts ids 2 and 9. Only readings 1 to 3 exist
        // locally, so id 9 matches nothing.
        startServer(data("annullate", "{\"api_abilitata\":true,\"ids\":[2,9]}"));
        for (int id = 1; id <= 3; id++) lettura(id);
        AppContext.Letturista = new Letturista();
        fcmToken("token-1");

        // With activation off, the task reports nothing to synchronise and deletes no rows.
        activation(false);
        assertEquals("Nessun dato da sincronizzare.", run(new AbortedTask(activity, "a", "Annullate", false)).get(0).toString());
        assertEquals(3, rows(Lettura.class, null).size());

        activation(true);
        assertEquals("Nessun errore", run(new AbortedTask(activity, "a", "Annullate", false)).get(0).toString());
        assertTrue(rows(Lettura.class, "lettura_id = ?", 2).isEmpty());
        // The token written to the preferences ends up in the in-memory letturista.
        assertEquals("token-1", AppContext.Letturista.fcm_token);
        // delivered ids come again only with reset
        lettura(2);
        // Without reset the server does not deliver id 2 again, so the recreated row stays.
        run(new AbortedTask(activity, "a", "Annullate", false));
        assertEquals(1, rows(Lettura.class, "lettura_id = ?", 2).size());
        // With reset true, id 2 is delivered again and the row is deleted.
        run(new AbortedTask(activity, "a", "Annullate", true));
        assertTrue(rows(Lettura.class, "lettura_id = ?", 2).isEmpty());

        // startServer stops the previous server and serves a response with the API disabled.
        startServer(data("annullate", "{\"api_abilitata\":false}"));
        Status warning = run(new AbortedTask(activity, "a", "Annullate", true)).get(0);
        // A disabled API yields a WarningStatus, not a failure.
        assertTrue(warning instanceof WarningStatus);
        assertEquals("Attenzione: API non abilitata", warning.toString());
    }
}
