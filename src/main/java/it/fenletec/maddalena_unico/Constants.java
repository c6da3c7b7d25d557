package it.fenletec.maddalena_unico;

import java.util.UUID;

public final class Constants {

    /**
     * The serial port profile, which the receiver's RFCOMM link uses.
     */
    public static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Constants() {
    }
}
