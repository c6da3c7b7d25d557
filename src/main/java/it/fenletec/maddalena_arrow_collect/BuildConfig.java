package it.fenletec.maddalena_arrow_collect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "it.fenletec.maddalena_arrow_collect";
  public static final String BUILD_TYPE = "debug";
}
