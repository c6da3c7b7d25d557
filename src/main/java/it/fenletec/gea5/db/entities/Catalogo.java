/*
 * ActiveAndroid model of the cataloghi table, keyed by catalogo_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Voce di catalogo.
 */
@Table(name = "cataloghi")
public class Catalogo extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate uses to replace rows.
     */
    @Column(unique = true)
    @Expose
    public int catalogo_id;
}
