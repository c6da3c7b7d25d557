/*
 * ActiveAndroid model of the locazioni table; only locazione_id, unique per row, is stored and
 * exposed.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Locazione del contatore.
 */
@Table(name = "locazioni")
public class Locazione extends Model {
    @Column(unique = true)
    @Expose
    public int locazione_id;
}
