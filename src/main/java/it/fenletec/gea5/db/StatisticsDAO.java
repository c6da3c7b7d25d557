package it.fenletec.gea5.db;

import android.database.DatabaseUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;

/**
 * Conteggi per le sincronizzazioni.
 */
public class StatisticsDAO {

    private static int count(Class<? extends Model> type, String where, String... args) {
        return (int) DatabaseUtils.queryNumEntries(Cache.openDatabase(), Cache.getTableInfo(type).getTableName(), where, args);
    }

    /** Letture da inviare eseguite nei giorni precedenti. */
    public static int getCountOldReadings() {
        return count(Lettura.class, ReadingsDAO.TO_UPLOAD + " AND " + ReadingsDAO.OLD, ReadingsDAO.today());
    }

    /** Letture da inviare: tutte, o solo quelle con un valore letto. */
    public static int getLettureToUploadCount(boolean includeNonEseguite) {
        return count(Lettura.class, ReadingsDAO.TO_UPLOAD + (includeNonEseguite ? "" : " AND " + ReadingsDAO.ESEGUITE));
    }

    public static int getLettureExtraCount() {
        return count(LetturaExtra.class, null);
    }
}
