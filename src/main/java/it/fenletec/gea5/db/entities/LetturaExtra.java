/*
 * ActiveAndroid model of letture_extra, posted in lists to the letture_extra endpoint.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Lettura extra, non prevista dal carico.
 */
@Table(name = "letture_extra")
public class LetturaExtra extends Model {
    /**
     * Boxed Integer, so the id may be null; SQLite's UNIQUE still lets several rows hold null.
     */
    @Column(unique = true)
    @Expose
    public Integer lettura_extra_id;
    @Column
    @Expose
    public int ente_id;
    @Column
    @Expose
    public String matricola;
}
