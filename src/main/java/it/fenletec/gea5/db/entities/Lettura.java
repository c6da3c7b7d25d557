/*
 * ActiveAndroid model of the letture table, one row per reading with its meter identifiers, state,
 * notes and GPS fix, serialized by Gson through its @Expose fields. The Rilevazioni list has no
 * @Column, so ActiveAndroid stores nothing for it; it exists only in memory and in JSON, for
 * example in the register and check_register bodies.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Lettura da eseguire su un contatore, con le sue rilevazioni.
 */
@Table(name = "letture")
public class Lettura extends Model {
    /**
     * unique = true makes the table reject a second row with the same lettura_id.
     */
    @Column(unique = true)
    @Expose
    public int lettura_id;
    @Column
    @Expose
    public int ente_id;
    @Column
    @Expose
    public int appalto_id;
    @Column
    @Expose
    public String matricola;
    @Column
    @Expose
    public String matricola_radio;
    @Column
    @Expose
    public String fornitura;
    @Column
    @Expose
    public String stato;
    @Column
    @Expose
    public int guasto_metrologico;
    @Column
    @Expose
    public String acc;
    @Column
    @Expose
    public String ubicazione;
    @Column
    @Expose
    public String ubicazione_nuova;
    @Column
    @Expose
    public String data_lettura_precedente_ente;
    @Column
    @Expose
    public String data_lettura;
    @Column
    @Expose
    public String lettura_eseguita;
    @Column
    @Expose
    public int telelettura;
    @Column
    @Expose
    public String nota;
    @Column
    @Expose
    public String raw_message;
    /**
     * The GPS fields are boxed Doubles, so a reading without a fix holds null rather than 0.
     */
    @Column
    @Expose
    public Double gps_latitudine;
    @Column
    @Expose
    public Double gps_longitudine;
    @Column
    @Expose
    public Double gps_accuratezza;

    /** Le rilevazioni della lettura (let_lettura_id = lettura_id): caricate dai DAO, viaggiano con la lettura. */
    @Expose
    public List<LetturaRilevazione> Rilevazioni = new ArrayList<>();
}
