/*
 * ActiveAndroid model of the activities table, keyed by the server's activity_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Attività collegata alle letture.
 */
@Table(name = "activities")
public class ActivityEntity extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate uses to replace existing rows.
     */
    @Column(unique = true)
    @Expose
    public int activity_id;
}
