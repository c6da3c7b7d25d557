package it.fenletec.gea5.logger;

/**
 * Azioni dell'app comunicate al server insieme alla versione.
 */
public enum ActionType {
    DOWNLOAD, UPLOAD, DELETE
}
