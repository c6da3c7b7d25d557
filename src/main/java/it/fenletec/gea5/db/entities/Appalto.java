/*
 * ActiveAndroid model of the appalti table; CommonsDAO reads rows by appalto_id and clears them.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Appalto.
 */
@Table(name = "appalti")
public class Appalto extends Model {
    /**
     * Unique column used to match rows on save and for lookups.
     */
    @Column(unique = true)
    @Expose
    public int appalto_id;
    @Column
    @Expose
    public String nome;
    @Column
    @Expose
    public int flag_richiesti_decimali;
    /**
     * Integer rather than int, so it can be null.
     */
    @Column
    @Expose
    public Integer offuscamento_campi_609;
}
