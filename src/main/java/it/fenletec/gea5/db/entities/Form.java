/*
 * ActiveAndroid model of the form table, keyed by form_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Modulo da compilare.
 */
@Table(name = "form")
public class Form extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate uses to replace rows.
     */
    @Column(unique = true)
    @Expose
    public int form_id;
}
