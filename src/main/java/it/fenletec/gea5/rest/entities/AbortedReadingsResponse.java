/*
 * Gson reply body listing aborted reading ids; toString prints null when the field is missing.
 */
package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Id delle letture annullate dal server.
 */
public class AbortedReadingsResponse {

    @Expose
    public List<Integer> ids;

    @Override
    public String toString() {
        return "AbortedReadingsResponse{ids=" + ids + "}";
    }
}
