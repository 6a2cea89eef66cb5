package com.evrifen.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evrifen.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 90111;
  public static final String VERSION_NAME = "9.1.11";
}
