package com.galreto.lt3.f2p;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.galreto.lt3.f2p";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.1.1597.2390";
  public static final int VERSION_CODE = 10057;
}
