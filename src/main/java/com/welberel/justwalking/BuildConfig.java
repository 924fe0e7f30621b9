package com.welberel.justwalking;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welberel.justwalking";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4002;
  public static final String VERSION_NAME = "0.4.2";
}
