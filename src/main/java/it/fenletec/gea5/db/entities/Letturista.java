/*
 * ActiveAndroid model of letturisti; letturista_id fills the path when SyncDownService updates
 * numero_terminale or fcm_token, and each PUT sends every exposed field as body.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Il letturista che usa il terminale.
 */
@Table(name = "letturisti")
public class Letturista extends Model {
    @Column(unique = true)
    @Expose
    public int letturista_id;
    @Column
    @Expose
    public String nome;
    @Column
    @Expose
    public int letturista_numero;
    @Column
    @Expose
    public String fcm_token;
    @Column
    @Expose
    public int fine_lavorazione;
}
