package it.fenletec.gea5.common;

/**
 * Costanti dell'app.
 */
public class AppConsts {
    /** Cartella delle foto dei punti presa e di erogazione. */
    public static final String STORAGE_PHOTOS_DIR = "gea5/foto";
}
