package it.fenletec.gea5.db;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Letture, letture extra e dati radio.
 */
public class ReadingsDAO {

    /** Letture eseguite e non ancora inviate. */
    static final String TO_UPLOAD = "stato = 'LET'";
    /** Solo le letture con un valore letto (non le mancate letture). */
    static final String ESEGUITE = "lettura_eseguita = 'E'";
    /** Lettura eseguita in un giorno precedente a oggi (data_lettura dd-MM-yyyy confrontata come yyyyMMdd). */
    static final String OLD = "substr(data_lettura, 7, 4) || substr(data_lettura, 4, 2) || substr(data_lettura, 1, 2) < ?";
    /** Prima le letture ancora da eseguire, poi quelle già eseguite o inviate. */
    private static final String OPEN_FIRST = "CASE WHEN stato IN ('LET', 'SPE') THEN 1 ELSE 0 END, Id";

    static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ITALY).format(new Date());
    }

    /** Query delle letture da inviare: le vecchie, oppure tutte (o solo le eseguite). */
    static From lettureToUpload(boolean oldLetture, boolean includeNonEseguite) {
        From from = new Select().from(Lettura.class).where(TO_UPLOAD);
        if (oldLetture) from.where(OLD, today());
        else if (!includeNonEseguite) from.where(ESEGUITE);
        return from;
    }

    private static Lettura withRilevazioni(Lettura lettura) {
        if (lettura != null) {
            lettura.Rilevazioni = new Select().from(LetturaRilevazione.class)
                    .where("let_lettura_id = ?", lettura.lettura_id).orderBy("Id").execute();
        }
        return lettura;
    }

    public static boolean hasLettureToUpload() {
        return new Select().from(Lettura.class).where(TO_UPLOAD).exists();
    }

    public static Lettura getLetturaById(int letturaId) {
        return withRilevazioni(new Select().from(Lettura.class).where("lettura_id = ?", letturaId).<Lettura>executeSingle());
    }

    /** Elimina una lettura annullata dal server, con le sue rilevazioni e foto. */
    public static void deleteReadingAnn(int letturaId) {
        new Delete().from(LetturaRilevazione.class).where("let_lettura_id = ?", letturaId).execute();
        new Delete().from(LetturaFoto.class).where("lettura_id = ?", letturaId).execute();
        new Delete().from(Lettura.class).where("lettura_id = ?", letturaId).execute();
    }

    /**
     * La lettura della matricola ancora da eseguire (non LET né SPE); se la matricola ha solo
     * letture già eseguite o inviate, una di queste, perché il chiamante lo segnali.
     */
    public static Lettura getLetturaByMatricolaNotLetAndNotSpe(String matricola) {
        return withRilevazioni(new Select().from(Lettura.class).where("matricola = ?", matricola)
                .orderBy(OPEN_FIRST).<Lettura>executeSingle());
    }

    /** Come sopra, per la matricola radio. */
    public static Lettura getLetturaByMatricolaRadio(String matricolaRadio) {
        return withRilevazioni(new Select().from(Lettura.class).where("matricola_radio = ?", matricolaRadio)
                .orderBy(OPEN_FIRST).<Lettura>executeSingle());
    }

    /** Letture extra da inviare (tutte: sono eliminate dopo l'invio); con paged, una pagina. */
    public static List<LetturaExtra> getListExtraReadingsToUpload(boolean paged, int limit, int offset) {
        From from = new Select().from(LetturaExtra.class).orderBy("Id");
        if (paged) from.limit(limit).offset(offset);
        return from.execute();
    }

    /** Letture da inviare con le loro rilevazioni; con paged, una pagina. */
    public static List<Lettura> getListReadingsToUpload(boolean paged, int limit, int offset, boolean oldLetture, boolean includeNonEseguite) {
        From from = lettureToUpload(oldLetture, includeNonEseguite).orderBy("Id");
        if (paged) from.limit(limit).offset(offset);
        List<Lettura> letture = from.execute();
        for (Lettura lettura : letture) withRilevazioni(lettura);
        return letture;
    }

    public static List<RadioDato> getRadioDatiToUpload() {
        return new Select().from(RadioDato.class).where("inviato = 0").orderBy("Id").execute();
    }

    public static RadioDato getRadioDatoWithMatricolaAndChiave(String matricolaRadio, String chiave) {
        return new Select().from(RadioDato.class).where("matricola_radio = ? AND chiave = ?", matricolaRadio, chiave).executeSingle();
    }
}
