/*
 * Stores one delivery point (erogazione) in the ActiveAndroid table punti_erogazione, linked to
 * its parent PuntoPresa through the punto_presa_id string rather than a model reference. Fields
 * marked @Expose are the ones Gson exchanges; modificato, inviato and codice_utente are kept only
 * in the local table. The constructor binds a new point to its presa and, when the census
 * configuration asks for it, generates the id. setCampoCollegato copies into campo_collegato the
 * Lettura value that the configuration names, and getPhotosFolderName nests this point's photo
 * folder inside the presa's.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.PreseDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "punti_erogazione")
public class PuntoErogazione extends Model {

    /**
     * Unique and not null in the table, so when the configuration does not generate it, it must be
     * assigned before the row is saved.
     */
    @Column(notNull = true, unique = true)
    @Expose
    public String punto_erogazione_id;
    @Column(notNull = true)
    @Expose
    public String punto_presa_id;
    @Column
    @Expose
    public Integer tipo;
    @Column
    @Expose
    public Integer riga;
    @Column
    @Expose
    public Integer colonna;
    @Column
    @Expose
    public String posizione;

    @Column
    @Expose
    public String campo_collegato; // il valore del campo collegato
    @Column
    @Expose
    public String note;

    @Column
    @Expose
    public Date data_ora_cancellazione;

    @Column (notNull = true)
    @Expose
    public Date data_ora;

    @Column(notNull = true)
    public boolean modificato;
    @Column(notNull = true)
    public boolean inviato;

    @Column
    public Integer codice_utente;

    @Column(notNull = true)
    @Expose
    public boolean riapposizione;
    @Expose
    public List<String> photos = new ArrayList<String>();

    public PuntoErogazione() {
    }

    public PuntoErogazione(PuntoPresa punto_presa, ConfigurazioneCensimentoPrese config_ce) {
        super();
        if (config_ce.genera_punto_erogazione_id) {
            // The id is the reader number followed by the current epoch milliseconds, for example
            // "12" + "1700000000000" gives "121700000000000".
            this.punto_erogazione_id = AppContext.Letturista.letturista_numero + String.valueOf(System.currentTimeMillis());
        }
        this.punto_presa_id = punto_presa.punto_presa_id;
        this.inviato = false;
    }

    @Override
    public String toString() {

        return punto_erogazione_id;
    }

    public void setCampoCollegato(Lettura lettura){
        // The configuration for the reading's ente and fornitura gives the key of the linked
        // field, which is then read from the Lettura through JavaHelper.get.
        String key = PreseDAO.getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura).campo_collegamento;
        Object obj = JavaHelper.get(lettura, key);
        // A missing value is stored as null, and any other value is stored as its toString() text.
        this.campo_collegato = obj != null ? obj.toString() : null;
    }

    public String getPhotosFolderName() {
        // The path is STORAGE_PHOTOS_DIR/presaId/erogazioneId, and before an id exists the last
        // segment is "new_erogazione", for example ".../P1/new_erogazione".
        return String.format("%s/%s/%s",
                AppConsts.STORAGE_PHOTOS_DIR,
                punto_presa_id,
                punto_erogazione_id != null ? punto_erogazione_id : "new_erogazione");
    }
}
