/*
 * ActiveAndroid model of letture_foto, tying a photo row to a reading by lettura_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Foto scattata per una lettura.
 */
@Table(name = "letture_foto")
public class LetturaFoto extends Model {
    @Column
    @Expose
    public int lettura_id;
    @Column
    public int inviato;
}
