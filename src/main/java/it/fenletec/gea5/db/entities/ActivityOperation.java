/*
 * ActiveAndroid model of the activity_operations table, keyed by operazione_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Operazione eseguibile nelle attività.
 */
@Table(name = "activity_operations")
public class ActivityOperation extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate matches when replacing rows.
     */
    @Column(unique = true)
    @Expose
    public int operazione_id;
}
