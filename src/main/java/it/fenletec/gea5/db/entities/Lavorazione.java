/*
 * Maps the lavorazioni table through ActiveAndroid; Gson sees only lavorazione_id, which is unique
 * per row.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Lavorazione.
 */
@Table(name = "lavorazioni")
public class Lavorazione extends Model {
    @Column(unique = true)
    @Expose
    public int lavorazione_id;
}
