/*
 * Handles remote-reading broadcasts whose action is it.gestsrl.amrgest.AMR_MESSAGE and whose
 * Status is "OK". It reads the meter values from the intent extras, finds the pending Lettura by
 * matricola, and writes a value into each of its rilevazioni, chosen by the lettura_map prefix and
 * the supply type. It then marks the reading as done (stato "LET", telelettura 1), saves it, and
 * sends a local BROADCAST_LETTURA_UPDATED carrying lettura_id. Readings not found, already LET or
 * SPE, or with a metrological fault are logged and left unchanged.
 */
package it.fenletec.gea5.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.services.LogService;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class GestReceiver extends BroadcastReceiver {
    private static final String TAG = GestReceiver.class.toString();

    /**
     * The shared static SimpleDateFormat instances are not thread-safe, so they must be used only
     * from one thread at a time.
     */
    private static final SimpleDateFormat PARSE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat PARSE_HOUR_FORMAT = new SimpleDateFormat("HHmmss");

    private static final SimpleDateFormat SAVE_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    private static final SimpleDateFormat SAVE_HOUR_FORMAT = new SimpleDateFormat("HH:mm:ss");

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("it.gestsrl.amrgest.AMR_MESSAGE".equals(intent.getAction()) && intent.getStringExtra("Status").equals("OK")) {
            String matricola = intent.getStringExtra("Matricola");

            LogService.geaLog(context, "LOG_RECEIVER", "GESTRECEIVER MATRICOLA:" + matricola);

            // -1 marks a value that is missing or could not be read; it stays in the log and can
            // still reach the saved rilevazioni.
            int lettura = -1,
                    tariffa1 = -1,
                    tariffa2 = -1,
                    letturaCalore = -1;
            long letturaLitri = -1;

            // The volumes and the tariffs are read in separate try blocks, so a failure in one
            // group does not reset the other to -1.
            try {
                lettura = intent.getIntExtra("Lettura", -1);
                letturaLitri = intent.getLongExtra("LetturaLitri", -1);
                // Campi per lettura calore.
                letturaCalore = intent.getIntExtra("LetturaCalore", -1);
            } catch (Exception ex) {
                LogService.geaLog(context, TAG, String.format("ERRORE Ricevuta telelettura, ECCEZIONE nella lettura dei dati: %s", matricola));
            }

            try {
                tariffa1 = intent.getIntExtra("tariffa1", -1);
                tariffa2 = intent.getIntExtra("tariffa2", -1);
            } catch (Exception ex) {
                LogService.geaLog(context, TAG, String.format("ERRORE Ricevuta telelettura, ECCEZIONE nella lettura delle TARIFFE , matricola: %s", matricola));
            }
            LogService.geaLog(context, TAG, String.format("Ricevuta telelettura con stato OK. Matricola: %s - " +
                            "Lettura: %d - " +
                            "LetturaLitri: %d - " +
                            "LetturaCalore: %d - " +
                            "Tariffa1: %d - " +
                            "Tariffa2: %d",
                    matricola,
                    lettura,
                    letturaLitri,
                    letturaCalore,
                    tariffa1,
                    tariffa2));

            Lettura daLeggere = ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe(matricola);

            if (daLeggere == null) {
                LogService.geaLog(context, TAG, "Telelettura ignorata per matricola non trovata.");
                return;
            }

            // The state is checked again after the lookup, so a reading already read (LET) or with
            // SPE state is never overwritten by a remote reading.
            if (daLeggere.stato.equals("LET") || daLeggere.stato.equals("SPE")) {
                LogService.geaLog(context, TAG, "Telelettura ignorata perché già eseguita.");
                return;
            }

            if (daLeggere.guasto_metrologico > 0) {
                LogService.geaLog(context, TAG, "Lettura ignorata perché GUASTO METROLOGICO");
                return;
            }

            try {
                // inizializzo il sistema GPS se non è ancora stato fatto
                if (AppContext.gpsHelper == null) {
                    AppContext.gpsHelper = new GPSHelper(context, null);
                }

                // valori ricevuti in millesimi
                String letturaString = "" + (letturaLitri / 1000.0);
                String tariffa1String = "" + (tariffa1 / 1000.0);
                String tariffa2String = "" + (tariffa2 / 1000.0);
                String letturaCalString = "" + (letturaCalore / 1000.0);

                // The Data extra is converted from yyyyMMdd to dd-MM-yyyy; an unparseable value
                // jumps to the catch before any row is saved.
                daLeggere.data_lettura = SAVE_DATE_FORMAT.format(PARSE_DATE_FORMAT.parse(intent.getStringExtra("Data")));
                daLeggere.stato = "LET";
                daLeggere.telelettura = 1;

                // An existing note "x" becomes "[TELELETTURA] - x", and an empty or null note
                // becomes "[TELELETTURA]".
                daLeggere.nota = "[TELELETTURA]" + (!JavaHelper.isNullOrEmpty(daLeggere.nota) ? " - " + daLeggere.nota : "");

                for (LetturaRilevazione rilevazione : daLeggere.Rilevazioni) {
                    // Ora is parsed again on every loop pass, before the save, so a malformed
                    // value fails on the first rilevazione and nothing is written.
                    rilevazione.ora_lettura = SAVE_HOUR_FORMAT.format(PARSE_HOUR_FORMAT.parse(intent.getStringExtra("Ora")));

                    // The lettura_map prefixes are tested in order: "13" gets the heat value, "80"
                    // tariff 1, "81" tariff 2, and anything else the main reading. For fornitura
                    // "T" the heat value is written scaled, so 5000 becomes "5.0"; for any other
                    // fornitura it is written raw, as "5000".
                    if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("13")) { // Valore letturaCalore
                        if (daLeggere.fornitura.equalsIgnoreCase("T")) {
                            rilevazione.lettura = letturaCalString; // from intent extras LetturaCalore (KEY: letturaCalore)
                        } else {
                            rilevazione.lettura = String.valueOf(letturaCalore); // from intent extras
                        }
                    } else if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("80")) { // Valore tariffa_1
                        rilevazione.lettura = tariffa1String; // from intent extras
                    } else if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("81")) { // Valore tariffa_2
                        rilevazione.lettura = tariffa2String; // from intent extras
                    } else if (daLeggere.fornitura.equalsIgnoreCase("T")) {
                        rilevazione.lettura = letturaString;
                    } else {
                        rilevazione.lettura = String.valueOf(lettura); // Valore normale
                    }

                    rilevazione.save();
                }


                // The rilevazioni are already saved at this point; the Lettura is prepared and
                // saved after them.
                ReadingHelper.prepareLetturaForSave(daLeggere);
                daLeggere.save();

                LogHelper.logLettura(daLeggere);

                // The update is sent through LocalBroadcastManager, so it reaches only receivers
                // registered inside this app's process.
                Intent updateIntent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
                updateIntent.putExtra("id", daLeggere.lettura_id);

                LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
            } catch (ParseException exception) {
                LogHelper.logException(exception);
            }
        }
    }
}
