package de.mivatro.sela;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.mivatro.sela";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String ORIGIN = "https://updates.example/";
  public static final String REVISION = "89ae8e695c9f460e442d152d2a4980198d5e5652";
}
