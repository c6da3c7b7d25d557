/*
 * Writes debug lines under the tag LOG_DB_QUERY for a saved lettura with each of its rilevazioni
 * and for a saved radio datum, and writes error lines for exceptions. Every value goes through
 * string concatenation, so null fields show as "null".
 */
package it.fenletec.gea5.common;

import android.util.Log;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;

public class LogHelper {
    private static final String TAG = "LOG_DB_QUERY";

    public static void logLettura(Lettura lettura) {
        StringBuilder builder = new StringBuilder("LETTURA SALVATA id=").append(lettura.lettura_id)
                .append(" stato=").append(lettura.stato)
                .append(" data=").append(lettura.data_lettura)
                .append(" nota=").append(lettura.nota);
        // Rilevazioni is only filled when the lettura was read with its rilevazioni, so a lettura
        // without the list is logged alone, e.g. "LETTURA SALVATA id=5 stato=LET data=…
        // nota=null".
        if (lettura.Rilevazioni != null) {
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                builder.append(" | rilevazione id=").append(rilevazione.rilevazione_id)
                        .append(" valore=").append(rilevazione.lettura)
                        .append(" ora=").append(rilevazione.ora_lettura);
            }
        }
        Log.d(TAG, builder.toString());
    }

    public static void logRadioDato(RadioDato radioDato) {
        Log.d(TAG, "RADIODATO SALVATO matricola=" + radioDato.matricola_radio
                + " lettura_id=" + radioDato.lettura_id
                + " chiave=" + radioDato.chiave
                + " valore=" + radioDato.valore
                + " descrizione=" + radioDato.descrizione
                + " fabbricante=" + radioDato.fabbricante);
    }

    public static void logException(Exception exception) {
        // getMessage() may be null, which gives "ECCEZIONE: null"; passing the exception as the
        // third argument makes Log append its stack trace.
        Log.e(TAG, "ECCEZIONE: " + exception.getMessage(), exception);
    }
}
