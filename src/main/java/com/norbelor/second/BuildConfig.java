package com.norbelor.second;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norbelor.second.cstore365";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cstore365";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "2.58";
  // Fields from product flavor: cstore365
  public static final long AppType = 7;
  public static final String AppTypeName = "365CStore";
}
