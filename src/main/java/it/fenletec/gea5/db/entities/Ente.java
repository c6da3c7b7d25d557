/*
 * ActiveAndroid model of the enti table, keyed by ente_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Ente.
 */
@Table(name = "enti")
public class Ente extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate matches on save.
     */
    @Column(unique = true)
    @Expose
    public int ente_id;
}
