package com.evrano.shansong;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evrano.shansong";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23061201;
  public static final String VERSION_NAME = "1.2.23061201";
}
