/*
 * Stores one capture point (presa) in the ActiveAndroid table punti_presa, holding its supplier
 * context (ente, fornitura), two sets of coordinates and the flags used when syncing. Its
 * PuntoErogazione children and its photo names are carried only in the Gson payload, as
 * punti_erogazione and photos, and are not columns of this table. The configuring constructor
 * optionally generates the id and copies ente and fornitura from the census configuration.
 * getPhotosFolderName gives the directory whose child folders PuntoErogazione builds.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "punti_presa")
public class PuntoPresa extends Model {

    @Column(notNull = true, unique = true)
    @Expose
    public String punto_presa_id;

    @Column (notNull = true)
    @Expose
    public Date data_ora;

    @Column
    @Expose
    public Date data_ora_cancellazione;

    @Column (notNull = true)
    @Expose
    public int ente_id;

    @Column (notNull = true)
    @Expose
    public String fornitura;

    @Column
    @Expose
    public String dispositivo;

    /**
     * The coordinates are primitive doubles, so an unset value is 0.0 and still meets the not-null
     * rule.
     */
    @Column (notNull = true)
    @Expose
    public double latitudine;
    @Column (notNull = true)
    @Expose
    public double longitudine;

    @Column (notNull = true)
    @Expose
    public double gps_latitudine;
    @Column (notNull = true)
    @Expose
    public double gps_longitudine;
    @Column (notNull = true)
    @Expose
    public double gps_altitudine;

    @Column (notNull = true)
    @Expose
    public double gps_accuratezza;

    @Column(name="note")
    @Expose
    public String note;

    @Column(notNull = true)
    public boolean modificato;
    @Column(notNull = true)
    public boolean inviato;

    @Column(notNull = true)
    @Expose
    public boolean riapposizione;

    @Column
    @Expose
    public Integer catalogo_id;

    @Column
    @Expose
    public boolean dielettrico;

    /**
     * This list is not persisted with this row, and each child refers back through its own
     * punto_presa_id; Gson reads and writes it under the name "punti_erogazione".
     */
    @Expose
    @SerializedName(value = "punti_erogazione")
    public List<PuntoErogazione> puntiErogazione = new ArrayList<PuntoErogazione>();

    @Expose
    public List<String> photos = new ArrayList<String>();

    public PuntoPresa() {
    }

    public PuntoPresa(ConfigurazioneCensimentoPrese config_ce) {
        super();
        // The generated id uses the same scheme as PuntoErogazione: the reader number followed by
        // System.currentTimeMillis().
        if (config_ce.genera_punto_presa_id)
            this.punto_presa_id = AppContext.Letturista.letturista_numero + String.valueOf(System.currentTimeMillis());
        // Ente and fornitura come from the configuration that created this point, so they must
        // match the configuration later looked up by the same pair.
        this.ente_id = config_ce.ente_id;
        this.fornitura = config_ce.fornitura;
        this.dielettrico = false;
        this.inviato = false;
    }

    public String getPhotosFolderName() {
        // Before the id exists, the fallback text, including its leading slash, is placed after
        // the separator, so the result is STORAGE_PHOTOS_DIR followed by "//new_presa".
        return String.format("%s/%s",
                AppConsts.STORAGE_PHOTOS_DIR,
                punto_presa_id != null ? punto_presa_id : "/new_presa");
    }
}
