/*
 * ActiveAndroid model of the attivita table; it has no unique column, so createOrUpdate finds no
 * existing row to replace.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Attività registrata dal letturista.
 */
@Table(name = "attivita")
public class Attivita extends Model {
    @Column
    @Expose
    public String uuid;
    @Column
    @Expose
    public int lettura_id;
    /**
     * Not exposed to Gson; AttivitaDAO.getToSend selects the rows where it is false.
     */
    @Column
    public boolean inviato;
}
