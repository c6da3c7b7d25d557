/*
 * ActiveAndroid model of the alert table, keyed by alert_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Avviso per il letturista.
 */
@Table(name = "alert")
public class Alert extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate uses to find the row to replace.
     */
    @Column(unique = true)
    @Expose
    public int alert_id;
}
