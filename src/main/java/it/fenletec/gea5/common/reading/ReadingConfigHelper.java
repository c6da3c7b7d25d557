package it.fenletec.gea5.common.reading;

import com.activeandroid.query.Select;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.db.entities.Configurazione;

/**
 * Builds, from the downloaded configurations, how the reading screen shows each rilevazione.
 */
public class ReadingConfigHelper {

    /** Label of the reading field; "Lettura Contatore" (the default) is the meter value itself. */
    public static final String KEY_ETICHETTA_LETTURA = "VISTA_LETTURA_ETICHETTA";
    /** "1" (the default) shows the last reading line, "0" hides it. */
    public static final String KEY_ULTIMA_LETTURA = "VISTA_LETTURA_ULTIMA_LETTURA";
    public static final String LABEL_LETTURA_CONTATORE = "Lettura Contatore";

    private static ReadingConfigViewLettura configViewLettura;

    public static synchronized void initialize() {
        String label = getValore(KEY_ETICHETTA_LETTURA);
        String lastReading = getValore(KEY_ULTIMA_LETTURA);
        configViewLettura = new ReadingConfigViewLettura(
                JavaHelper.isNullOrEmpty(label) ? LABEL_LETTURA_CONTATORE : label,
                JavaHelper.isNullOrEmpty(lastReading) || !lastReading.trim().equals("0"));
    }

    /** The view configuration, built from the stored configurations on first use. */
    public static synchronized ReadingConfigViewLettura getConfigViewLettura() {
        if (configViewLettura == null) {
            initialize();
        }
        return configViewLettura;
    }

    private static String getValore(String chiave) {
        Configurazione configurazione = new Select().from(Configurazione.class)
                .where("chiave = ?", chiave)
                .executeSingle();
        return configurazione == null ? null : configurazione.valore;
    }
}
