package com.galdetix.android.neosplugin.plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galdetix.android.neosplugin.plugin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "civ";
  public static final int VERSION_CODE = 1729481812;
  public static final String VERSION_NAME = "1.0 (a8a237aa) - [5.2.0]";
  // Fields from product flavor: civ
  public static final String ATAK_PACKAGE_NAME = "com.galdetix.app.civ";
}
