package com.valtedor.candybomb.free;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valtedor.candybomb.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "V1";
  public static final int VERSION_CODE = 965089;
  public static final String VERSION_NAME = "9.6.5089";
}
