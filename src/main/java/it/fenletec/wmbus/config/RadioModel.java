package it.fenletec.wmbus.config;

/**
 * The Bluetooth receiver a build or a user setting selects. MADDALENA stands for the two Maddalena
 * receivers, between which the user setting chooses.
 */
public enum RadioModel {
    NO_RADIO,
    MADDALENA,
    MADDALENA_ARROW_COLLECT,
    MADDALENA_UNICO,
    MBWBLUE
}
