/*
 * ActiveAndroid model of magazzino_consumabili; both quantities are plain ints, so Gson leaves 0
 * when the JSON omits them.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Materiale consumabile in carico al letturista.
 */
@Table(name = "magazzino_consumabili")
public class MagazzinoConsumabili extends Model {
    @Column
    @Expose
    public int quantita;
    @Column
    @Expose
    public int quantita_residua;
}
