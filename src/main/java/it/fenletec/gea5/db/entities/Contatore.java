/*
 * ActiveAndroid model of the contatori table, keyed by contatore_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Modello di contatore.
 */
@Table(name = "contatori")
public class Contatore extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate matches when replacing rows.
     */
    @Column(unique = true)
    @Expose
    public int contatore_id;
}
