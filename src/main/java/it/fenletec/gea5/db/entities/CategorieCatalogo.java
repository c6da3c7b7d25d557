/*
 * ActiveAndroid model of the categorie_cataloghi table, keyed by categoria_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Categoria di catalogo.
 */
@Table(name = "categorie_cataloghi")
public class CategorieCatalogo extends Model {
    /**
     * Unique column that CommonsDAO.createOrUpdate matches when replacing existing rows.
     */
    @Column(unique = true)
    @Expose
    public int categoria_id;
}
