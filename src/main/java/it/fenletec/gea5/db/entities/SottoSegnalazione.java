/*
 * Maps the sotto_segnalazioni table through ActiveAndroid; Gson sees only sotto_segnalazione_id,
 * which is unique per row.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Sotto-segnalazione di una segnalazione.
 */
@Table(name = "sotto_segnalazioni")
public class SottoSegnalazione extends Model {
    @Column(unique = true)
    @Expose
    public int sotto_segnalazione_id;
}
