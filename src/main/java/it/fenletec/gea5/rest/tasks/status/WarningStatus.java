/*
 * Final status with a message; TasksHandler reports it and starts the next task.
 */
package it.fenletec.gea5.rest.tasks.status;

public class WarningStatus extends Status {
    private final String message;

    public WarningStatus(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Attenzione: " + message;
    }
}
