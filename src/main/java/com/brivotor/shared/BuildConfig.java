package com.brivotor.shared;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.brivotor.shared";
  public static final String BUILD_TYPE = "release";
  public static final int BRIVOTOR_VERSION_CODE = 30;
  public static final String BRIVOTOR_VERSION_NAME = "17.3.0";
  public static final boolean DEBUG = false;
}
