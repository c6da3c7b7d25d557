package it.fenletec.gea5.common.reading;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * The lettura being worked on in the reading screen. Its fragments share this one instance, so
 * the values typed in one are seen by the others (totals, parent sums) and saved together.
 */
public class ReadingContext {

    private static Lettura currentLettura;

    public static Lettura getCurrentLettura() {
        return currentLettura;
    }

    /**
     * Makes the lettura with this id the current one, reading it from the database unless it is
     * already current.
     */
    public static Lettura loadLettura(int letturaId) {
        if (currentLettura == null || currentLettura.lettura_id != letturaId) {
            currentLettura = ReadingsDAO.getLetturaById(letturaId);
        }
        return currentLettura;
    }

    public static void clear() {
        currentLettura = null;
    }
}
