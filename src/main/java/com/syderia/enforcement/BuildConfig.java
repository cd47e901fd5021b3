package com.syderia.enforcement;

/**
 * Automatic build configuration values.
 * 
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syderia.enforcement";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "env_release";
  public static final int VERSION_CODE = 124;
  public static final String VERSION_NAME = "3.5.12";
}
