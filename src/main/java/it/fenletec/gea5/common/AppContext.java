package it.fenletec.gea5.common;

import it.fenletec.gea5.db.entities.Letturista;

/**
 * Variabili globali dell'app.
 */
public class AppContext {
    /** Il letturista corrente, null finché non è scaricato. */
    public static Letturista Letturista;
}
