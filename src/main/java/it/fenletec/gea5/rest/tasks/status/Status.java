package it.fenletec.gea5.rest.tasks.status;

/**
 * Stato di un task di sincronizzazione. Started e Partial indicano un lavoro in corso, gli altri
 * tipi sono stati finali.
 */
public abstract class Status {
}
