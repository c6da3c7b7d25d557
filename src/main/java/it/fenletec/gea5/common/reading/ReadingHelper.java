package it.fenletec.gea5.common.reading;

import android.location.Location;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Lettura;

public class ReadingHelper {

    /**
     * Puts the terminal's last position (AppContext.gpsHelper) on a reading about to be saved. A
     * reading keeps its position if none is known.
     */
    public static void prepareLetturaForSave(Lettura lettura) {
        Location location = AppContext.gpsHelper != null ? AppContext.gpsHelper.getLastLocation() : null;
        if (location != null) {
            lettura.gps_latitudine = location.getLatitude();
            lettura.gps_longitudine = location.getLongitude();
            lettura.gps_accuratezza = (double) location.getAccuracy();
        }
    }

    /** The same for a reading taken by radio. */
    public static void prepareLetturaForRadioSave(Lettura lettura) {
        prepareLetturaForSave(lettura);
    }
}
