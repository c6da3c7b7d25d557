package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Esito dell'invio di un blocco di letture.
 */
public class RegisterResponse {

    /** Id delle letture registrate. */
    @Expose
    public List<Integer> successful;

    /** Letture ignorate perché già registrate. */
    @Expose
    public int invalid;

    /** Letture rifiutate. */
    @Expose
    public int errors;
}
