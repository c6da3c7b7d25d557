package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Messaggio per il letturista.
 */
@Table(name = "messaggi")
public class Messaggio extends Model {
    // colonna messaggio_id: "id" coinciderebbe con la colonna Id della riga locale
    @Column(name = "messaggio_id", unique = true)
    @Expose
    public int id;
    @Column
    @Expose
    public boolean flag_letto;
    @Column
    public boolean flag_inviato;
}
