package it.fenletec.wmbus;

/**
 * A telegram that can't be parsed or decrypted.
 */
public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
