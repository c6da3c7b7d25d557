package it.fenletec.gea5.db;

import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Attivita;

import java.util.List;

/**
 * Attività del letturista.
 */
public class AttivitaDAO {

    /** Le attività non ancora inviate. */
    public static List<Attivita> getToSend() {
        return new Select().from(Attivita.class).where("inviato = ?", false).orderBy("Id").execute();
    }
}
