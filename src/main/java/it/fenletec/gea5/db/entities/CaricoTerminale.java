/*
 * ActiveAndroid model of the carichi_terminali table, keyed by carico_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Carico di lavoro del terminale.
 */
@Table(name = "carichi_terminali")
public class CaricoTerminale extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate matches when replacing rows.
     */
    @Column(unique = true)
    @Expose
    public int carico_id;
}
