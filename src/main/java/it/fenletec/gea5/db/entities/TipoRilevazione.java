/*
 * ActiveAndroid model of tipi_rilevazione, pairing each code with a label.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Tipo di rilevazione, per codice.
 */
@Table(name = "tipi_rilevazione")
public class TipoRilevazione extends Model {
    /**
     * Unique, so each code has at most one row and one label.
     */
    @Column(unique = true)
    @Expose
    public String tipo_rilevazione;
    @Column
    @Expose
    public String etichetta;
}
