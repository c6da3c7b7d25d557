package it.fenletec.gea5.rest.tasks.status;

public class SuccessfulStatus extends Status {
    private final String message;

    /**
     * @param message Messaggio da mostrare; può essere null.
     */
    public SuccessfulStatus(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message != null ? message : "Completato.";
    }
}
