package it.fenletec.maddalena_unico;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "it.fenletec.maddalena_unico";
    public static final String BUILD_TYPE = "debug";
}
