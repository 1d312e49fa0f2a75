package com.dradetra.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradetra.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "YingYongBao";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.3";
}
