/*
 * ActiveAndroid model of the gea_system table, keyed by a text chiave.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Parametro di sistema.
 */
@Table(name = "gea_system")
public class GeaSystem extends Model {
    /**
     * Unique String column; saving replaces the row with the same chiave.
     */
    @Column(unique = true)
    @Expose
    public String chiave;
}
