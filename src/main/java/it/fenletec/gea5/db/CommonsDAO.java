/*
 * Runs ActiveAndroid operations on the local tables: clearing tables, saving lists that replace
 * rows with the same server id, and saving downloaded letture and punti presa together with their
 * children. Each bulk operation runs in a transaction on Cache.openDatabase(). Transactions nest:
 * createOrUpdateLetture and createOrUpdatePuntiPresa open one, and each createOrUpdate they call
 * opens another inside it. On Android's SQLiteDatabase nothing commits until the outer transaction
 * ends, and an exception anywhere rolls back the whole batch.
 */
package it.fenletec.gea5.db;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.util.Collections;
import java.util.List;

/**
 * Operazioni comuni sulle tabelle locali.
 */
public class CommonsDAO {

    /** Svuota le tabelle del lavoro di lettura: letture, rilevazioni, foto e attività. */
    public static void clearMainTables() {
        // The four deletes commit together; an exception in any of them leaves all four tables as
        // they were.
        SQLiteDatabase db = Cache.openDatabase();
        db.beginTransaction();
        try {
            clearTable(Lettura.class);
            clearTable(LetturaRilevazione.class);
            clearTable(LetturaFoto.class);
            clearTable(ActivityEntity.class);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * No where clause, so every row of the table is deleted.
     */
    public static void clearTable(Class<? extends Model> type) {
        new Delete().from(type).execute();
    }

    /**
     * Salva gli elementi. Con replace, un elemento con lo stesso id del server (la colonna unique
     * della tabella) di una riga già presente sostituisce quella riga invece di aggiungerne una.
     */
    public static <T extends Model> void createOrUpdate(List<T> items, boolean replace) {
        // A null or empty list returns before any transaction is opened.
        if (items == null || items.isEmpty()) return;
        SQLiteDatabase db = Cache.openDatabase();
        db.beginTransaction();
        try {
            for (T item : items) {
                if (replace) {
                    // The unique column comes from the model's @Column(unique = true), e.g.
                    // appalto_id for Appalto; tables without one skip the lookup.
                    TableInfo info = Cache.getTableInfo(item.getClass());
                    String unique = info.getUniqueColumn();
                    Object serverId = unique != null ? JavaHelper.get(item, info.getField(unique).getName()) : null;
                    if (serverId != null) {
                        Model existing = new Select().from(item.getClass()).where(unique + " = ?", serverId).executeSingle();
                        // Example: an item with appalto_id 7, where row Id 42 already has
                        // appalto_id 7, gets mId 42, so save() updates row 42 instead of inserting
                        // a duplicate.
                        if (existing != null) JavaHelper.set(item, "mId", existing.getId());
                    }
                }
                item.save();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The short forms always use replace.
     */
    public static <T extends Model> void createOrUpdate(List<T> items) {
        createOrUpdate(items, true);
    }

    public static void createOrUpdate(Model item) {
        createOrUpdate(Collections.singletonList(item), true);
    }

    /** Salva le letture scaricate con le loro rilevazioni, legate per lettura_id. */
    public static void createOrUpdateLetture(List<Lettura> letture) {
        if (letture == null) return;
        SQLiteDatabase db = Cache.openDatabase();
        db.beginTransaction();
        try {
            for (Lettura lettura : letture) {
                createOrUpdate(lettura);
                // A lettura without a rilevazioni list is saved on its own.
                if (lettura.Rilevazioni == null) continue;
                for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                    // Each rilevazione is tied to its lettura through let_lettura_id before
                    // saving, and ReadingsDAO reads them back by that column.
                    rilevazione.let_lettura_id = lettura.lettura_id;
                }
                createOrUpdate(lettura.Rilevazioni, true);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Salva i punti presa scaricati con i loro punti di erogazione. */
    public static void createOrUpdatePuntiPresa(List<PuntoPresa> puntiPresa) {
        if (puntiPresa == null) return;
        SQLiteDatabase db = Cache.openDatabase();
        db.beginTransaction();
        try {
            for (PuntoPresa presa : puntiPresa) {
                createOrUpdate(presa);
                // Punti erogazione are saved after their presa, but no link field is set here,
                // unlike the rilevazioni of letture.
                if (presa.puntiErogazione != null) createOrUpdate(presa.puntiErogazione, true);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void dropAppalti() {
        // Deletes all appalti.
        clearTable(Appalto.class);
    }

    public static void dropConfigurazioni() {
        clearTable(Configurazione.class);
    }

    public static Appalto getAppaltoById(int appaltoId) {
        // Returns null when no appalto has this id.
        return new Select().from(Appalto.class).where("appalto_id = ?", appaltoId).executeSingle();
    }

    /** I messaggi letti (o non più letti) dopo l'ultimo scaricamento, da notificare al server. */
    public static List<Messaggio> getMessaggiToSend() {
        // Compares two columns of the same row, so a message is selected whenever its read flag
        // differs from its sent flag.
        return new Select().from(Messaggio.class).where("flag_letto <> flag_inviato").orderBy("Id").execute();
    }

    public static void insertFascette(List<Fascetta> fascette) {
        // With replace off, fascette are saved as given, with no lookup of an existing row by
        // fascetta_id.
        createOrUpdate(fascette, false);
    }
}
