package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Articolo di magazzino in carico al letturista; stato vuoto finché non è movimentato.
 */
@Table(name = "magazzino")
public class Magazzino extends Model {
    @Column
    @Expose
    public Integer magazzino_id;
    @Column
    @Expose
    public String stato;
}
