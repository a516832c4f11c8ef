package com.quabetix.printmate;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.quabetix.printmate";
  public static final String VERSION_NAME = "0.3.0";
  public static final int VERSION_CODE = 3;
  public static final String BUILD_TYPE = "debug";
  public static final String BUILD_DATE = "19/10/26";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
