package it.fenletec.gea5.logger;

import com.google.gson.annotations.Expose;

/**
 * Azione eseguita, versione dell'app e terminale che la invia.
 */
public class LoggerVersionApp {

    @Expose
    public String action;

    @Expose
    public String version;

    @Expose
    public String terminale;

    public LoggerVersionApp(String action, String version, String terminale) {
        this.action = action;
        this.version = version;
        this.terminale = terminale;
    }
}
