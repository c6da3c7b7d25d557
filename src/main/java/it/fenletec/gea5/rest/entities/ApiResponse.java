package it.fenletec.gea5.rest.entities;

import com.google.gson.annotations.Expose;

/**
 * Involucro di ogni risposta del server: i dati richiesti e un messaggio.
 */
public class ApiResponse<T> {

    @Expose
    public T data;

    @Expose
    public String message;

    @Override
    public String toString() {
        return "ApiResponse{data=" + data + ", message='" + message + "'}";
    }
}
