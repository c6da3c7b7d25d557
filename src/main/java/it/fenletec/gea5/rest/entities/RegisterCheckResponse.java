package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Esito del controllo di un blocco di letture inviate.
 */
public class RegisterCheckResponse {

    /** Letture che non è stato possibile controllare. */
    @Expose
    public int invalid;

    /** Id delle letture che il server non ha registrato: vanno ritrasmesse. */
    @Expose
    public List<Integer> errors;

    @Override
    public String toString() {
        return "RegisterCheckResponse{invalid=" + invalid + ", errors=" + errors + "}";
    }
}
