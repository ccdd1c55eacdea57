package com.brivotor.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.brivotor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "17.3.0";
  public static final boolean DEBUG = false;
}
