/*
 * ActiveAndroid model of the configurazioni_censimento_prese table, one row per configuration_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Configurazione del censimento dei punti presa per ente e fornitura.
 */
@Table(name = "configurazioni_censimento_prese")
public class ConfigurazioneCensimentoPrese extends Model {
    @Column(unique = true)
    @Expose
    public int configurazione_id;
    /**
     * PreseDAO picks a configuration by ente_id together with fornitura, so the pair is expected
     * to select the configuration for one censimento.
     */
    @Column
    @Expose
    public int ente_id;
    @Column
    @Expose
    public String fornitura;
    @Column
    @Expose
    public boolean genera_punto_presa_id;
    @Column
    @Expose
    public boolean genera_punto_erogazione_id;
    @Column
    @Expose
    public String campo_collegamento;
}
