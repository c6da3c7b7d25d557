/*
 * Maps the segnalazioni table through ActiveAndroid; Gson sees only segnalazione_id, which is
 * unique per row.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Segnalazione.
 */
@Table(name = "segnalazioni")
public class Segnalazione extends Model {
    @Column(unique = true)
    @Expose
    public int segnalazione_id;
}
