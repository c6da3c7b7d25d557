/*
 * Non-final status marking a running task; TasksHandler does not advance on it.
 */
package it.fenletec.gea5.rest.tasks.status;

public class StartedStatus extends Status {

    @Override
    public String toString() {
        return "In corso...";
    }
}
