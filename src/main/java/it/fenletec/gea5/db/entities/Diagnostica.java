/*
 * ActiveAndroid model of the diagnostiche table, keyed by diagnostica_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Codice diagnostico.
 */
@Table(name = "diagnostiche")
public class Diagnostica extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate uses to replace rows.
     */
    @Column(unique = true)
    @Expose
    public int diagnostica_id;
}
