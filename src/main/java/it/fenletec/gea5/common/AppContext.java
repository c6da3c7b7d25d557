package it.fenletec.gea5.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.fenletec.gea5.db.entities.Letturista;

/**
 * Variabili globali dell'app.
 */
public class AppContext {
    /** Il letturista corrente, null finché non è scaricato. */
    public static Letturista Letturista;
    /** La posizione del terminale, avviata alla prima lettura che la richiede. */
    public static GPSHelper gpsHelper;
    /** Le impostazioni dell'utente, caricate all'avvio da loadUserSettings. */
    public static UserSettings UserSettings = new UserSettings();

    /** Legge le impostazioni dell'utente dalle preferenze dell'app, con i valori predefiniti. */
    public static void loadUserSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        UserSettings settings = new UserSettings();
        settings.maddalenaRadio = preferences.getInt("maddalena_radio", 1);
        settings.volumeSettings.letturaSound = preferences.getBoolean("lettura_sound", true);
        settings.volumeSettings.disconnectedBluetoothSound = preferences.getBoolean("disconnected_bluetooth_sound", true);
        settings.pin = preferences.getString("pin", "0000");
        settings.serverUrl = preferences.getString("server_url", "http://127.0.0.1:8080/");
        UserSettings = settings;
    }
}
