package it.fenletec.gea5.rest.tasks.status;

/**
 * Il server ha risposto 401: utente non autenticato.
 */
public class UnauthenticatedStatus extends Status {

    @Override
    public String toString() {
        return "Utente non autenticato.";
    }
}
