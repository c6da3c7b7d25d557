/*
 * ActiveAndroid model of letture_rilevazioni, one value to read within a reading; let_lettura_id
 * holds the parent's lettura_id, and Lettura.Rilevazioni carries these rows in JSON.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Rilevazione (un valore da leggere) di una lettura.
 */
@Table(name = "letture_rilevazioni")
public class LetturaRilevazione extends Model {
    @Column(unique = true)
    @Expose
    public int rilevazione_id;
    @Column
    @Expose
    public int let_lettura_id;
    /**
     * Boxed Integer, so a row may have no padre_id and hold null instead of 0.
     */
    @Column
    @Expose
    public Integer padre_id;
    @Column
    @Expose
    public String tipo_rilevazione;
    @Column
    @Expose
    public int lunghezza_max;
    @Column
    @Expose
    public String lettura_precedente_ente;
    @Column
    @Expose
    public String lettura;
    @Column
    @Expose
    public String lettura_map;
    @Column
    @Expose
    public String ora_lettura;
}
