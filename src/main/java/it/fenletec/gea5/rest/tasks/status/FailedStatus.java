/*
 * Final task status carrying an error text; toString prefixes it with Errore: and prints null for
 * a null message.
 */
package it.fenletec.gea5.rest.tasks.status;

public class FailedStatus extends Status {
    private final String errorMessage;

    public FailedStatus(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "Errore: " + errorMessage;
    }
}
