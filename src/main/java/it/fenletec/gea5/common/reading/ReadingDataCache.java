package it.fenletec.gea5.common.reading;

import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.util.HashMap;

/**
 * Reference data the reading screen looks up for every rilevazione, kept after the first read.
 */
public class ReadingDataCache {

    private static final HashMap<String, TipoRilevazione> tipiRilevazione = new HashMap<>();

    /**
     * The tipo rilevazione with this code (the rilevazione's tipo_rilevazione, e.g. "A1"), or null.
     */
    public static synchronized TipoRilevazione getTipoRilevazioneById(String tipoRilevazione) {
        TipoRilevazione tipo = tipiRilevazione.get(tipoRilevazione);
        if (tipo == null && tipoRilevazione != null) {
            tipo = new Select().from(TipoRilevazione.class)
                    .where("tipo_rilevazione = ?", tipoRilevazione)
                    .executeSingle();
            if (tipo != null) {
                tipiRilevazione.put(tipoRilevazione, tipo);
            }
        }
        return tipo;
    }
}
