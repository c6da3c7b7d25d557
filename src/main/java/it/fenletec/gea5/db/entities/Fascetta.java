/*
 * ActiveAndroid model of the fascette table, keyed by fascetta_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Fascetta (sigillo) in carico al letturista.
 */
@Table(name = "fascette")
public class Fascetta extends Model {
    /**
     * Unique column, but CommonsDAO.insertFascette saves without looking it up.
     */
    @Column(unique = true)
    @Expose
    public int fascetta_id;
}
