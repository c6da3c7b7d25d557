/*
 * Reads punto presa data for the censimento: the configuration for an ente and fornitura, and the
 * punti presa modified on the terminal, ready for upload. Each presa to upload gets its punti
 * erogazione from the database and, for both, the names of the files in their photo folders.
 */
package it.fenletec.gea5.db;

import android.content.Context;

import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.io.File;
import java.util.List;

/**
 * Punti presa, punti di erogazione e configurazioni del censimento.
 */
public class PreseDAO {

    public static ConfigurazioneCensimentoPrese getConfgurazioneByEnteAndFornitura(int enteId, String fornitura) {
        // Returns null when no configuration matches; if several match, executeSingle returns just
        // one.
        return new Select().from(ConfigurazioneCensimentoPrese.class)
                .where("ente_id = ? AND fornitura = ?", enteId, fornitura).executeSingle();
    }

    /**
     * I punti presa modificati sul terminale, ciascuno con i suoi punti di erogazione e i nomi
     * delle foto nelle rispettive cartelle (sotto i file dell'app).
     */
    public static List<PuntoPresa> getPreseToUpload(Context context) {
        List<PuntoPresa> prese = new Select().from(PuntoPresa.class).where("modificato = ?", true).orderBy("Id").execute();
        for (PuntoPresa presa : prese) {
            presa.puntiErogazione = new Select().from(PuntoErogazione.class)
                    .where("punto_presa_id = ?", presa.punto_presa_id).orderBy("Id").execute();
            // Each folder name comes from the entity and is resolved under context.getFilesDir().
            presa.photos = photos(context, presa.getPhotosFolderName());
            for (PuntoErogazione erogazione : presa.puntiErogazione) {
                erogazione.photos = photos(context, erogazione.getPhotosFolderName());
            }
        }
        return prese;
    }

    private static List<String> photos(Context context, String folder) {
        List<String> names = new java.util.ArrayList<>();
        // listFiles returns null when the folder does not exist, and that gives an empty list.
        File[] files = new File(context.getFilesDir(), folder).listFiles();
        if (files != null) {
            // Subfolders are skipped; only plain files are listed.
            for (File file : files) if (file.isFile()) names.add(file.getName());
        }
        // Sorting makes the order of names independent of how the file system lists them.
        java.util.Collections.sort(names);
        return names;
    }
}
