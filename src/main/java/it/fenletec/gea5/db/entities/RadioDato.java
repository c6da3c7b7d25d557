/*
 * ActiveAndroid model of radio_dati, one key and value with description and maker received from a
 * meter, linked to a reading by lettura_id and posted in lists to the radio_dati endpoint.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Dato aggiuntivo ricevuto via radio da un contatore.
 */
@Table(name = "radio_dati")
public class RadioDato extends Model {
    @Column
    @Expose
    public String uuid;
    @Column
    @Expose
    public String matricola_radio;
    @Column
    @Expose
    public int ente_id;
    @Column
    @Expose
    public int lettura_id;
    @Column
    @Expose
    public String dataora_rilevazione;
    @Column
    @Expose
    public String chiave;
    @Column
    @Expose
    public String valore;
    @Column
    @Expose
    public String descrizione;
    @Column
    @Expose
    public String fabbricante;
    @Column
    public int inviato;
}
